/*
 * Composite key made of a document id and a name, with value-based equals and hashCode, so two
 * instances built from the same pair match each other in hash-based collections.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

public class DocumentExtId implements Serializable
{
    public DocumentExtId()
    {
    }

    public DocumentExtId(int documentId, String name)
    {
        this.documentId = documentId;
        this.name = name;
    }

    public int getDocumentId()
    {
        return this.documentId;
    }

    public void setDocumentId(int documentId)
    {
        this.documentId = documentId;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Ids are compared as ints. Names match when both are null or when String.equals holds, so a
     * null name never matches a non-null one.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if ((other == null))
            return false;
        if (!(other instanceof DocumentExtId))
            return false;
        DocumentExtId castOther = (DocumentExtId) other;

        return (this.getDocumentId() == castOther.getDocumentId())
                && ((this.getName() == castOther.getName()) || (this.getName() != null
                        && castOther.getName() != null && this.getName().equals(
                        castOther.getName())));
    }

    /**
     * Combines both fields with the 17/37 scheme: documentId 5 with a null name gives 37*17+5 =
     * 634, then 37*634+0 = 23458. It uses the same two fields as equals, which keeps the two
     * methods consistent.
     */
    @Override
    public int hashCode()
    {
        int result = 17;

        result = 37 * result + this.getDocumentId();
        result = 37 * result + (getName() == null ? 0 : this.getName().hashCode());
        return result;
    }

    public static final String MOBILE_APP_CONTENT_TYPE = "mobile_app_content_type";
    public static final String DESKTOP_CONTENT_TYPE = "desktop_content_type";
    public static final String MOBILE_APP_SPECIAL_ISSUE = "mobile_app_special_issue";
    private int documentId;
    private String name;

}
