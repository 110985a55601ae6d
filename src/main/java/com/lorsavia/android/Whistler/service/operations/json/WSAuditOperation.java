/*
 * Sends one stored audit record to WSAudit.json and, when the reply reports success, asks
 * AuditsHelper to update or delete that record. createAuditOperation puts the access time and the
 * device id into the parameter map and builds the url from the given service URL. AuditHandler
 * keeps the helper and the row id and acts on them in handleMessage after the base handler has
 * processed the message.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.AuditsHelper;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSAuditOperation extends JSONServiceOperation {
	private static final String TAG = "WSAuditOperation";

	private static final String AUDIT_PATH = "WSAudit.json";
	private static final Class<WSBase> METADATA_CLASS = WSBase.class;

	public WSAuditOperation(Context context, LorsaviaService service, 
			ServiceDelegate delegate, AuditsHelper auditsHelper, long audit_id) {
    	super(service, AUDIT_ID);
    	// The row id travels with the handler, so the reply can be matched back to the stored
    	// audit it came from.
    	handler = new AuditHandler(delegate, METADATA_CLASS, auditsHelper, audit_id);
		LogWrapper.d(TAG, "Creating handler");
    	setReadFromCache(false);
	}

	public static WSAuditOperation createAuditOperation(Context context,
            LorsaviaService service, String serviceUrl, String accessedTime, ServiceDelegate delegate, 
            AuditsHelper auditsHelper, long audit_id) {
		LogWrapper.d(TAG, "createAuditOperation: row_id: " + audit_id + " doc_url: " + serviceUrl);
		WSAuditOperation operation = new WSAuditOperation(context, service, delegate, auditsHelper, audit_id);
		Map<String, String> mapParams = operation.getParamMap();
		mapParams.put("accessedTime", accessedTime);
		mapParams.put("phoneId", AuthenticationHelper.getDeviceId());
		operation.url = createServiceUrl(context, AUDIT_PATH, serviceUrl, mapParams);
		return operation;
	}
	
	static class AuditHandler extends JSONServiceHandler {

		private AuditsHelper auditsHelper;
		private long audit_id;
		
		public AuditHandler(ServiceDelegate delegate, Class<WSBase> metaclass, 
				AuditsHelper auditsHelper, long audit_id) {
			super(delegate, metaclass);
			
			LogWrapper.d(TAG, "AuditServiceHandler" + " delegate=" + delegate + " row_id=" + audit_id);
			
			this.audit_id = audit_id;
			this.auditsHelper = auditsHelper;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The base handling runs first; only afterwards are status and payload read from the
			// message's bundle.
			super.handleMessage(msg);

			LogWrapper.d(TAG, "AuditServiceHandler.handleMessage" + " " + msg + " row_id=" + audit_id);

			// status 0 means success; treated as failure when no data bundle is present
			int status = ERROR;
			String payload = null;
			Bundle dataBundle = msg.getData();
			if (dataBundle != null) {
				// getInt returns 0 when the key is missing, so a bundle without a status key
				// counts as success.
				status = dataBundle.getInt(STATUS_MESSAGE_KEY);
				payload = dataBundle.getString(PAYLOAD_MESSAGE_KEY);
				if (payload != null)
					payload = payload.trim();
			}
			
			// Both conditions are needed: a negative audit_id such as -1 skips the helper call
			// even on success.
			if ((status == SUCCESS) && (audit_id > -1))  {
				auditsHelper.updateOrDeleteAudit(audit_id);
			}
			// Drops the helper reference once the reply has been handled, so the handler no longer
			// holds it.
			auditsHelper = null;
		}
	}
}
