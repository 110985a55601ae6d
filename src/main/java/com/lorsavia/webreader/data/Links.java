/*
 * Serializable record of one link hotspot on a page: an id, an optional external URL, alt, style
 * and colour strings, an optional destination page and its box as four ints. Every field is a
 * plain property with no checks, so any relation between them is kept by the code that fills it.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * A link hotspot on a page. x, y is the first corner of its box and w, h the second corner, at a
 * zoom of one. destinationPage is null for a link that leaves the document.
 */
public class Links implements Serializable
{
    public Links()
    {
    }

    public int getLinkId()
    {
        return this.linkId;
    }

    public void setLinkId(int linkId)
    {
        this.linkId = linkId;
    }

    public String getExternalUrl()
    {
        return this.externalUrl;
    }

    public void setExternalUrl(String externalUrl)
    {
        this.externalUrl = externalUrl;
    }

    public String getAlt()
    {
        return this.alt;
    }

    public void setAlt(String alt)
    {
        this.alt = alt;
    }

    public String getStyle()
    {
        return this.style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public String getColor()
    {
        return this.color;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    /**
     * Returns the Pages entity the link jumps to, or null when none is set.
     */
    public Pages getDestinationPage()
    {
        return this.destinationPage;
    }

    public void setDestinationPage(Pages destinationPage)
    {
        this.destinationPage = destinationPage;
    }

    /**
     * Box values are whole pixels at zoom one; to place them on a zoomed page they are multiplied
     * by the zoom as ScaleUtils does, so x 120 at zoom 3 gives 360.
     */
    public int getX()
    {
        return this.x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return this.y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    /**
     * w and h are corner coordinates rather than sizes, so the width is w - x: with x 40 and w 160
     * the box spans 120 pixels.
     */
    public int getW()
    {
        return this.w;
    }

    public void setW(int w)
    {
        this.w = w;
    }

    public int getH()
    {
        return this.h;
    }

    public void setH(int h)
    {
        this.h = h;
    }

    private int linkId;
    private String externalUrl;
    private String alt;
    private String style;
    private String color;
    private Pages destinationPage;
    private int x;
    private int y;
    private int w;
    private int h;
}
