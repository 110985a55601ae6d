/*
 * Requests document details for an issue from WSDocument.json and parses the reply into
 * DocumentDetails through a JSONServiceHandler. Unlike most sibling operations here, it reads from
 * cache and is marked secure. The factory passes the issue URL to createServiceUrl together with
 * the operation's parameter map.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.app.Activity;
import android.content.Context;

import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.Map;

public class WSDocumentOperation extends JSONServiceOperation {
    private static final String TAG = "DocumentOperation";

    private static final String DOCUMENT_PATH = "WSDocument.json";

	private static final Class<DocumentDetails> DETAILS_CLASS = DocumentDetails.class;
	
	public WSDocumentOperation(Context context, LorsaviaService service, ServiceDelegate delegate, String issueUrl) {
    	super(service, DOCUMENT_ID);
    	handler = new JSONServiceHandler(delegate, DETAILS_CLASS);
    	setReadFromCache(true);
		setSecure(true);
	}

	public static WSDocumentOperation createDocumentOperation(Context context,
            LorsaviaService service, ServiceDelegate delegate, String issueUrl, Activity activity) {
		WSDocumentOperation operation = new WSDocumentOperation(context, service, delegate, issueUrl);
		
		Map<String, String> mapParams = operation.getParamMap();
		// The issue URL is handed to createServiceUrl, so each issue gets its own request URL.
		operation.url = createServiceUrl(context, DOCUMENT_PATH, issueUrl, mapParams);
		return operation;
	}
	
}
