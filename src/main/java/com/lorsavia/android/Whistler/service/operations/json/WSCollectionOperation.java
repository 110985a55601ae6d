/*
 * Fetches the user's collection from WSCollection.json with the device id as phoneId and stores
 * the parsed CollectionMetadata in the application. CollectionHandler lets the base handler parse
 * the reply, then hands the result to LorsaviaApplication. The application sets the collection,
 * takes the subscriber id when one is present and saves preferences. getDataFromCache runs the
 * same handler over a cached payload, so reading the cache also updates that application state.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSCollectionOperation extends JSONServiceOperation {
    private static final String TAG = "CollectionOperation";

    private static final String COLLECTION_PATH = "WSCollection.json";

	private static final Class<CollectionMetadata> METADATA_CLASS = CollectionMetadata.class;
	
	public WSCollectionOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
    	super(service, COLLECTION_ID);
    	handler = new CollectionHandler(delegate, METADATA_CLASS);
    	setReadFromCache(false);
	}

	public static WSCollectionOperation createCollectionOperation(Context context, LorsaviaService service,  ServiceDelegate delegate) {
		WSCollectionOperation operation = new WSCollectionOperation(context, service, delegate);
		Map<String, String> mapParams = operation.getParamMap();
		mapParams.put("phoneId", AuthenticationHelper.getDeviceId());
		operation.url = createServiceUrl(context, COLLECTION_PATH, null, mapParams);
		return operation;
	}
	/**
	 * Works out cacheFile from url and getParamString on first use, so url must already be set by
	 * the factory. Returns null when nothing is cached or on any exception. Because it parses
	 * through CollectionHandler, a hit also replaces the application's collection with the cached
	 * one.
	 */
	public CollectionMetadata getDataFromCache() {
		try {
			if (cacheFile == null)
				cacheFile = getCacheFileName(url, getParamString());
			String payload = getCachedData();
			if (payload != null) {
				return (CollectionMetadata) ((JSONServiceHandler)handler).populatePayload(payload, JSONServiceHandler.mapper);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
    /**
     * A non-static inner class, so each handler keeps a reference to its enclosing operation.
     */
    class CollectionHandler extends JSONServiceHandler {
		public CollectionHandler(ServiceDelegate delegate, Class<CollectionMetadata> metadataClass) {
			super(delegate, metadataClass);
		}
		@Override
		public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception {
	        WSBase message = super.populatePayload(payload, mapper);
	        // Any other result, null included, is returned without touching the application.
	        if (message != null && (message instanceof CollectionMetadata)) {
		        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
		        app.setCollection((CollectionMetadata)message);
		        // also update subscriber id
		        
		        String subscriberId = ((CollectionMetadata)message).getSubscriberId();
		        // A null subscriber id keeps whatever id the application already holds.
		        if (subscriberId != null) {
		        	app.setSubscriberId(subscriberId);
		        }
		        app.savePrefs();
	        }
	        return message;
		}
    }

}
