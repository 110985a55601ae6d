/*
 * Sends a bug report to WSBugReport.json as a fire-and-forget GET on a new background thread.
 * createBugReportOperation collects app, OS and report fields into a fresh map with addArgument.
 * It builds the request URL from createServiceUrl plus getParamString over that same map, then
 * starts the thread. The returned object carries no state, and the response is only logged. Any
 * exception, timeouts included, is caught and logged inside the thread, so the caller never learns
 * whether the report arrived.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WSBugReportOperation {
    private static final String TAG = "BugReportOperation";

    private static final String BUG_REPORT_PATH = "WSBugReport.json";

	/**
	 * The constant's name is what gets sent: eType.toString() puts, for example, DEV_REPORT into
	 * bugReportType.
	 */
	public static enum BugType {
		EXCEPTION,
		DEV_REPORT
	}
	
	
	private static final Class<PagesMetadata> METADATA_CLASS = PagesMetadata.class;

	public static WSBugReportOperation createBugReportOperation(
					Context context, final String appName, String appVersion, 
					String osVersion, String shortDescription, String bugReport,
					BugType eType) {
		WSBugReportOperation operation = new WSBugReportOperation();
		Map<String, String> mapParams = new HashMap<String, String>();
		
		addArgument(mapParams, "appName", appName);
		addArgument(mapParams, "appVersion", appVersion);
		// The os value is fixed, not taken from the caller.
		addArgument(mapParams, "os", "Android");
		addArgument(mapParams, "osVersion", osVersion);
		addArgument(mapParams, "bugReportType", eType.toString());
		addArgument(mapParams, "shortName", shortDescription);
		addArgument(mapParams, "bugReport", bugReport);
		

		// createServiceUrl adds the standard arguments to the map; getParamString appends them all
		// to the URL.
		final String requestUrl = JSONServiceOperation.createServiceUrl(context, BUG_REPORT_PATH, null, mapParams) + getParamString(mapParams);
		LogWrapper.e(TAG, requestUrl);
		final HttpClient httpClient = LorsaviaService.getThreadSafeHttpClient();
		// The request runs on its own thread, so the calling thread is not blocked by the network
		// call.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(requestUrl);
					HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();
					if (httpEntity != null) {
						// closing the content releases the connection
						httpEntity.getContent().close();
						LogWrapper.d(TAG, "Response from exception handler " + httpEntity.getContentLength());
					}
				} catch (SocketTimeoutException sce) {
					LogWrapper.e(TAG, LogWrapper.getStackTraceString(sce));
				} catch (Exception e) {
					LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
				}
			}
		};
		// The method returns right after starting the thread, while the request may still be in
		// flight.
		t.start();
		
		return operation;
	}
	
	/**
	 * Returns the same map it was given, so calls can be chained.
	 */
	public static Map<String, String> addArgument(Map<String, String> params, String key, String value) {
		// escape the string
		params.put(key, Uri.encode(value));
		return params;
	}
	
	/**
	 * Builds "?k1=v1&k2=v2" in the map's iteration order, which for a HashMap is not fixed.
	 * Example: {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1". A null map gives "". An empty map gives
	 * "" as well, because deleteCharAt then removes the "?" itself.
	 */
	public static String getParamString (Map<String, String> params) {
		String paramString = "";
		if (params != null) {
			StringBuilder sb = new StringBuilder ("?");
			
			for (String key : params.keySet()) {
				sb.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
			}
			//// delete the last "&" symbol and return the string
			sb.deleteCharAt(sb.length()-1);							 
			LogWrapper.d(TAG, "getParamString: "+ sb.toString());
			paramString  = sb.toString();
		}
		
		return paramString;
	}
}
