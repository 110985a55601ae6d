/*
 * Builds requests for the advertisement JSON service at WSAdvertisement.json. The constructor
 * wires a JSONServiceHandler that maps replies to AdvertisementMetadata and turns cache reading
 * off. Each static factory then fills the map from getParamMap() and sets url through
 * createServiceUrl, so parameters must be in the map before that call. The sponsored variant adds
 * type=sponsored, reading from cache with background updating. The plain variant sends no extra
 * parameters, and the all variant adds returntype=all.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

import java.util.Map;

public class WSAdvertisementOperation extends JSONServiceOperation {
    private static final String TAG = "AdvertisementOperation";

    private static final String SERVICE_PATH = "WSAdvertisement.json";

	private static final Class<AdvertisementMetadata> METADATA_CLASS = AdvertisementMetadata.class;
	
	public WSAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
    	super(service, ADVERTISEMENT_ID);
    	// The handler carries the delegate, so replies go to whoever created the operation.
    	handler = new JSONServiceHandler(delegate, METADATA_CLASS);
    	setReadFromCache(false);
	}

	public static WSAdvertisementOperation createSponsoredAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
		WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
		Map<String, String> mapParams = operation.getParamMap();
		mapParams.put("type", "sponsored");
		operation.url = createServiceUrl(context, SERVICE_PATH, null, mapParams);
		operation.setUpdateInBackground(true);
		// Overrides the false set in the constructor, so of the three factories only the sponsored
		// one reads from cache.
		operation.setReadFromCache(true);
		return operation;
	}
	public static WSAdvertisementOperation createAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
		WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
		// Passes null instead of the parameter map, so no entries from getParamMap() reach
		// createServiceUrl here.
		operation.url = createServiceUrl(context, SERVICE_PATH, null, null);
		return operation;
	}
	public static WSAdvertisementOperation createAllAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
		WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
		Map<String, String> mapParams = operation.getParamMap();
		mapParams.put("returntype", "all");
		operation.url = createServiceUrl(context, SERVICE_PATH, null, mapParams);
		return operation;
	}
}
