/*
 * Serializable composite key of a document id and an authentication type id, with value equality
 * over both ints, so two keys built from the same pair match in hash-based collections.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * Composite key of a subscription setting: document id plus authentication type id. Equality and
 * hashing use both parts, so it works as a map or set key.
 */
public class ConfigDocumentSubscribeId implements Serializable
{
    public ConfigDocumentSubscribeId()
    {
    }

    /**
     * Sets both parts at once; the no-argument constructor leaves both at 0.
     */
    public ConfigDocumentSubscribeId(int documentId, int authenticationTypeId)
    {
        this.documentId = documentId;
        this.authenticationTypeId = authenticationTypeId;
    }

    public int getDocumentId()
    {
        return this.documentId;
    }

    public void setDocumentId(int documentId)
    {
        this.documentId = documentId;
    }

    public int getAuthenticationTypeId()
    {
        return this.authenticationTypeId;
    }

    public void setAuthenticationTypeId(int authenticationTypeId)
    {
        this.authenticationTypeId = authenticationTypeId;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        // instanceof also rejects null and accepts subclasses.
        if (!(other instanceof ConfigDocumentSubscribeId))
            return false;
        ConfigDocumentSubscribeId castOther = (ConfigDocumentSubscribeId) other;

        return (this.getDocumentId() == castOther.getDocumentId())
                && (this.getAuthenticationTypeId() == castOther.getAuthenticationTypeId());
    }

    @Override
    public int hashCode()
    {
        // Mixes with 17 and 37: for document 5 and type 2 the result is 37 * (37 * 17 + 5) + 2 =
        // 23460; overflow on large ids wraps silently, which is harmless for hashing.
        int result = 17;

        result = 37 * result + this.getDocumentId();
        result = 37 * result + this.getAuthenticationTypeId();
        return result;
    }

    /**
     * Both ids are mutable, so changing one while the key sits in a HashMap or HashSet changes its
     * hash and strands the entry.
     */
    private int documentId;
    private int authenticationTypeId;
}
