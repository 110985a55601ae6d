package com.lorsavia.webreader.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page, with its place in each document that holds it.
 */
public class Pages implements Serializable
{
    public Pages()
    {
    }

    public List<DocumentPages> getDocumentPages()
    {
        return this.documentPages;
    }

    public void setDocumentPages(List<DocumentPages> documentPages)
    {
        this.documentPages = documentPages;
    }

    /**
     * Starts empty, not null, so it can be iterated at once; the setter can still store null.
     */
    private List<DocumentPages> documentPages = new ArrayList<DocumentPages>(0);
}
