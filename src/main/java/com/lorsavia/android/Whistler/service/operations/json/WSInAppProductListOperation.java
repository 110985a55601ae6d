/*
 * Requests the list of in-app products from WSInAppProductList.json over a secure request with
 * cache reading off. The factory passes the operation's parameter map through
 * AuthenticationHelper.getVerificationArgs. It then adds a store parameter chosen by
 * LorsaviaApplication.isAmazonApp() and builds the url from the result. The reply is parsed into
 * InAppProductsMetadata.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.util.Map;

public class WSInAppProductListOperation extends JSONServiceOperation {
    private static final String TAG = "WSInAppProductListOperation";
    
    private static final String PRODUCT_LIST_PATH = "WSInAppProductList.json";
    private static final Class<InAppProductsMetadata> METADATA_CLASS = InAppProductsMetadata.class;

    
    public WSInAppProductListOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, PRODUCT_LIST_ID);
        handler = new JSONServiceHandler(delegate, METADATA_CLASS);
        setReadFromCache(false);
        setSecure(true);
    }

    public static WSInAppProductListOperation createProductListOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSInAppProductListOperation operation = new WSInAppProductListOperation(context, service, delegate);
        
        // The store entry is put into the map that getVerificationArgs returns, and that same map
        // is the one handed to createServiceUrl.
        Map<String, String> mapParams = AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        if (LorsaviaApplication.isAmazonApp()) {
        	mapParams.put("store", "amazon");
        } else {
        	mapParams.put("store", "google");
        }
        operation.url = createServiceUrl(context, PRODUCT_LIST_PATH, null, mapParams);
        return operation;
    }
}
