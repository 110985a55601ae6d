package com.lorsavia.cms.data;

import java.io.Serializable;

/**
 * An advertisement placed among the articles; nothing reads its content.
 */
public class AdArticleData implements Serializable
{
    /**
     * No fields, so instances differ only by identity.
     */
    public AdArticleData()
    {
    }
}
