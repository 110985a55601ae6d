/*
 * Holds one named string value for a document; the DocumentExtId key carries both the document id
 * and the name, and value holds the text.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

public class DocumentExt implements Serializable
{
    public static final String NON_REPLICA = "non_replica";
    public static final String HYBRID = "hybrid";
    
    public DocumentExt()
    {
    }

    /**
     * Sets only the key; value stays null until setValue is called.
     */
    public DocumentExt(DocumentExtId id)
    {
        this.id = id;
    }

    public DocumentExtId getId()
    {
        return this.id;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setId(DocumentExtId id)
    {
        this.id = id;
    }

    private DocumentExtId id;

    private String value;

}
