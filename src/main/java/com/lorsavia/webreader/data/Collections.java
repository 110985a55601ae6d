/*
 * Serializable record holding only the numeric id of a collection; the int reads 0 until
 * setCollectionId is called.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * A collection (publication) a document belongs to.
 */
public class Collections implements Serializable
{
    public Collections()
    {
    }

    public int getCollectionId()
    {
        return this.collectionId;
    }

    public void setCollectionId(int collectionId)
    {
        this.collectionId = collectionId;
    }

    private int collectionId;
}
