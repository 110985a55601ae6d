/*
 * Serializable pair of pixel dimensions behind plain accessors; both ints default to 0, so an
 * unset size reads as 0 by 0.
 */
package com.lorsavia.webreader.util.data;

import java.io.Serializable;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize implements Serializable {

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
