/*
 * Declares the contract for a runnable service operation. An operation exposes its thread and URL,
 * takes an HTTP client and a requester object, and is started and stopped through startOperation
 * and stopOperation.
 */
package com.lorsavia.android.Whistler.service.operations;

import org.apache.http.impl.client.DefaultHttpClient;

public interface ServiceOperation extends Runnable {
    /**
     * Sixteen integer ids covering 0 through 15, one per kind of operation; no two constants share
     * a value.
     */
    public static final int ADVERTISEMENT_ID = 1;
    public static final int ARTICLE_ID = 5;
    public static final int AUDIT_ID = 10;
    public static final int COLLECTION_ID = 2;
    public static final int DOCUMENT_ID = 13;
    public static final int FEED_ID = 3;
    public static final int IMAGE_HANDLER_ID = 0;
    public static final int MESSAGES_ID = 9;
    public static final int PAGES_ID = 4;
    public static final int PAGE_LINKS_ID = 7;
    public static final int PRODUCT_LIST_ID = 11;
    public static final int PURCHASE_ERROR_ID = 14;
    public static final int PURCHASE_ID = 12;
    public static final int PUSH_TOKEN_ID = 15;
    public static final int SUBSCRIBER_ID = 8;
    public static final int SEARCH_ID = 6;

    Thread getThread();

    String getUrl();

    void setHttpClient(DefaultHttpClient defaultHttpClient);

    void setRequester(Object requester);

    void startOperation();

    boolean stopOperation();

    Object getRequester();
}
