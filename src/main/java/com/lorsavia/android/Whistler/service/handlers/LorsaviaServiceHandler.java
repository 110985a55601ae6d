/*
 * Shared base Handler that holds the status codes, Bundle keys and id which the image and JSON
 * handlers use to read responses.
 */
package com.lorsavia.android.Whistler.service.handlers;

import android.os.Handler;

public class LorsaviaServiceHandler extends Handler
{
	/**
	 * Compared with both Message.what and the status value read from the Bundle.
	 */
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;

	public static final String STATUS_MESSAGE_KEY = "com.lorsavia.status";
	public static final String PAYLOAD_MESSAGE_KEY = "com.lorsavia.payload";
	public static final String ERROR_MESSAGE_KEY = "com.lorsavia.error";
	public static final String URL_MESSAGE_KEY = "com.lorsavia.url";
	public static final String CACHE_FILE_MESSAGE_KEY = "com.lorsavia.cachefile";

	public static final String CACHE_DATA = "com.lorsavia.cacheData";
	public static final String ENCRYPT_DATA = "com.lorsavia.encryptData";
	
	/**
	 * Image handlers drop a response when this id and the view's id are both positive and differ;
	 * zero or negative skips that check.
	 */
	public long handlerId;
}
