/*
 * Serializable record holding one authentication type name behind a getter and setter;
 * ConfigDocumentSubscribe refers to it for each subscription setting.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * An authentication type, named e.g. "cookie".
 */
public class AuthenticationTypes implements Serializable
{
    public AuthenticationTypes()
    {
    }

    public String getAuthenticationType()
    {
        return this.authenticationType;
    }

    public void setAuthenticationType(String authenticationType)
    {
        this.authenticationType = authenticationType;
    }

    private String authenticationType;
}
