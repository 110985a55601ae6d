package com.lorsavia.webreader.view.data;

import java.io.Serializable;

/**
 * A referrer site that grants access to a document: the login page to load, the page reached on
 * success ('*' at either end is a wildcard), and the days of access granted then.
 */
public class DocumentReferrer implements Serializable {

    private String url;
    /**
     * May have '*' at either end as a wildcard, so match it as a pattern rather than with equals.
     */
    private String successUrl;
    /**
     * 0 until set; not checked to be positive.
     */
    private int expirationDays;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public void setSuccessUrl(String successUrl) {
        this.successUrl = successUrl;
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
    }
}
