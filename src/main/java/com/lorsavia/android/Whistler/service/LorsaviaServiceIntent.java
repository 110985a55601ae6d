/*
 * Carries one service request's settings: an id, the delegate to call back, an operation type and
 * three caching flags, with request parameters kept as intent extras.
 */
package com.lorsavia.android.Whistler.service;

import android.content.Intent;
import android.os.Bundle;

public class LorsaviaServiceIntent extends Intent {
	/**
	 * operationType defaults to 0, the JSON value, unless the three-argument constructor or
	 * setOperationType sets it.
	 */
	public static final int							OPERATION_TYPE_JSON		= 0;
	public static final int							OPERATION_TYPE_IMAGE	= 1;
	public static final String						LORSAVIA_EXTRA_URL		= "lorsavia:url";
	private int										serviceId;
	private int										operationType;
	private ServiceDelegate							delegate;
	/**
	 * All three flags start true; only the six-argument constructor or the setters change them.
	 */
	private boolean									cacheData				= true;
	private boolean									readFromCache			= true;
	private boolean									returnData				= true;

	public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate) {
		super();
		this.serviceId = serviceId;
		this.delegate = delegate;
	}
	
	
	public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, Bundle savedInstanceState) {
		this(serviceId, delegate);
		this.putExtras(savedInstanceState);
	}
	

	/**
	 * Sets the type directly; the flags keep their true defaults and no extras are added.
	 */
	public LorsaviaServiceIntent(ServiceDelegate delegate, int serviceId, int operationType) {
		this.delegate = delegate;
		this.serviceId = serviceId;
		this.operationType = operationType;
	}
	
	
	public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, boolean cacheData, boolean readFromCache, boolean returnData, Bundle params) {
		// Chains through the bundle constructor, so params become extras before the flags are
		// overwritten.
		this(serviceId, delegate, params);
		this.cacheData = cacheData;
		this.readFromCache = readFromCache;
		this.returnData = returnData;
	}

	
	/**
	 * Merges into the existing extras; keys already present take the bundle's values.
	 */
	public void addData(Bundle data) {
		this.putExtras(data);
	}
	

	public ServiceDelegate getDelegate() {
		return delegate;
	}
	
	
	public void setDelegate(ServiceDelegate delegate) {
		this.delegate = delegate;
	}


	public boolean isCacheData() {
		return cacheData;
	}


	public void setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
	}


	public boolean isReadFromCache() {
		return readFromCache;
	}


	public void setReadFromCache(boolean readFromCache) {
		this.readFromCache = readFromCache;
	}


	public boolean isReturnData() {
		return returnData;
	}


	public void setReturnData(boolean returnData) {
		this.returnData = returnData;
	}


	public int getServiceId() {
		return serviceId;
	}


	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}


	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}


	public int getOperationType() {
		return operationType;
	}	
}
