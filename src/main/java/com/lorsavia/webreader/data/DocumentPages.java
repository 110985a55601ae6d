package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * Joins a page to a document, at its reading order (1-based page number) in that document.
 */
public class DocumentPages implements Serializable
{
    public DocumentPages()
    {
    }

    public Documents getDocument()
    {
        return this.document;
    }

    public void setDocument(Documents document)
    {
        this.document = document;
    }

    public int getReadingOrder()
    {
        return this.readingOrder;
    }

    public void setReadingOrder(int readingOrder)
    {
        this.readingOrder = readingOrder;
    }

    /**
     * Null until set; a page in several documents has one of these per document.
     */
    private Documents document;
    /**
     * 0 until set; the 1-based numbering is not checked here.
     */
    private int readingOrder;
}
