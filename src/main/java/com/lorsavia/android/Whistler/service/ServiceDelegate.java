package com.lorsavia.android.Whistler.service;

import com.lorsavia.webreader.view.data.response.WSBase;

/** All activities that use the LorsaviaService to perform operations must
 * implement this interface. */
public interface ServiceDelegate {
	/**
	 * Callback method for when a ServiceOperation finishes successfully
	 * 
	 * @param response Parsed WS response object
	 * @param requestId ID of the request/response (not to be confused with
	 * WebService's returned requestID)
	 */
	public void didFinishServiceOperation(WSBase response, int requestId);
	
	/**
	 * Callback method for when a ServiceOperation fails
	 * 
	 * @param response Parsed WS response object
	 * @param requestId ID of the request/response (not to be confused with
	 * WebService's returned requestID)
	 */
	public void didFailServiceOperation(WSBase response, int requestId);
	
	/** Callback method for when the service is successfully bound */
	public void serviceConnected();

	/** Callback method for when the service is unbound */
	public void serviceDisconnected();
}
