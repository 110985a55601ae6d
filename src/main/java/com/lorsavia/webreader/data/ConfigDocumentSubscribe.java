/*
 * Serializable record pairing a composite ConfigDocumentSubscribeId key with the
 * AuthenticationTypes entity it refers to; both fields start null and are set through plain
 * setters.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * Subscription setting of a document for one authentication type.
 */
public class ConfigDocumentSubscribe implements Serializable
{
    public ConfigDocumentSubscribe()
    {
    }

    public ConfigDocumentSubscribeId getId()
    {
        return this.id;
    }

    public void setId(ConfigDocumentSubscribeId id)
    {
        this.id = id;
    }

    public AuthenticationTypes getAuthenticationType()
    {
        return this.authenticationType;
    }

    public void setAuthenticationType(AuthenticationTypes authenticationType)
    {
        this.authenticationType = authenticationType;
    }

    /**
     * The key supplies value equality and hashing, while this class itself keeps the default
     * identity equals.
     */
    private ConfigDocumentSubscribeId id;

    private AuthenticationTypes authenticationType;
}
