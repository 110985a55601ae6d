/*
 * Reports a failed in-app purchase to WSInAppPurchaseError.json as a secure POST whose request is
 * named PurchaseRequest, with caching off in both directions. The factory fills the parameter map
 * with device id, signed data, signature, product and transaction ids, store, user id, transaction
 * date and error message. It then builds the url, passing an extra false argument to
 * createServiceUrl. The reply is parsed into PurchaseMetadata. Product id, user id, error message
 * and device id are left out when unavailable, while signature and transactionId are put even when
 * null.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.PurchaseMetadata;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class WSInAppPurchaseErrorOperation extends JSONServiceOperation {
    private static final String TAG = "WSInAppPurchaseErrorOperation";

    private static final String PURCHASE_ERROR_PATH = "WSInAppPurchaseError.json";
    
    private static final String ERROR_MESSAGE_KEY = "errorMessage"; 
    private static final String USER_ID_KEY = "userId";
    private static final String STORE_KEY = "store";
    private static final String SIGNED_DATA_KEY = "signedData";
    private static final String SIGNATURE_KEY = "signature";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String TRANSACTION_ID_KEY = "transactionId";
    private static final String PURCHASE_REQUEST = "PurchaseRequest";
    private static final String TRANSACTION_DATE_KEY = "transactionDate";
    private static final String DEVICE_ID_KEY = "deviceId";
    
    private static final Class<PurchaseMetadata> METADATA_CLASS = PurchaseMetadata.class;


    public WSInAppPurchaseErrorOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, 14);
        handler = new JSONServiceHandler(delegate, METADATA_CLASS);
        setReadFromCache(false);
        // Neither reading nor writing the cache, so each error report reaches the service.
        setCacheData(false);
        setSecure(true);
        runAsPost = true;
        
    }
    
    public static WSInAppPurchaseErrorOperation createPurchaseErrorOperation (Context context, LorsaviaService service, ServiceDelegate delegate,            
            String signedData, String signature, String productId, String transactionId, String userId,
            Date transactionDate, String errorMessage) {
        
        WSInAppPurchaseErrorOperation operation = new WSInAppPurchaseErrorOperation(context, service, delegate);
        operation.jsonRequest = PURCHASE_REQUEST;   
        
        Map<String, String> mapParams = operation.getParamMap();
        // Device id is added only when the given context is a LorsaviaApplication instance; an
        // Activity or any other context leaves deviceId out.
        if (context != null && context instanceof LorsaviaApplication) {
        	LorsaviaApplication app = (LorsaviaApplication) context.getApplicationContext();
        	mapParams.put(DEVICE_ID_KEY, app.getStoredDeviceId());
        }

        // When isAmazonApp() is true, the signed data is sent as given. Otherwise only a value
        // starting with "{" and ending with "}" is sent: "{...}" passes, while "abc" or null is
        // logged and left out.
        if (LorsaviaApplication.isAmazonApp()) {
        	mapParams.put(SIGNED_DATA_KEY, signedData);
        } else {
        	//// checking to see if we have good json for signed data
        	if ((signedData != null) && signedData.startsWith("{") && signedData.endsWith("}") ) {
        		mapParams.put(SIGNED_DATA_KEY, signedData);
        	} else {
        		LogWrapper.e(TAG, "not valid json " + signedData);
        	}
        }
        LogWrapper.d(TAG, "signature: " + signature); 
        mapParams.put(SIGNATURE_KEY, signature);
        
        if (productId != null) {
        	mapParams.put(PRODUCT_ID_KEY, productId);
        }
        
        mapParams.put(TRANSACTION_ID_KEY, transactionId);
        
        // The store value follows the same isAmazonApp() choice as the signed-data check above.
        if (LorsaviaApplication.isAmazonApp()) {
            mapParams.put(STORE_KEY, "amazon");
        } else {
        	mapParams.put(STORE_KEY, "google");
        }
        
        if (userId != null) {
        	mapParams.put(USER_ID_KEY, userId);
        }
        
        // A missing date defaults to the current time, so transactionDate is always present.
        if (transactionDate == null) {
        	transactionDate = new Date();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The formatted date is URL-encoded before it goes into the map; for example, the space
        // between date and time becomes + and each colon becomes %3A.
        mapParams.put(TRANSACTION_DATE_KEY, URLEncoder.encode(sdf.format(transactionDate)));
        
        if (errorMessage != null) {
        	mapParams.put(ERROR_MESSAGE_KEY, errorMessage);
        }
        
        operation.url = createServiceUrl(context, PURCHASE_ERROR_PATH, null, mapParams, false);

        operation.runAsPost = true; //// sending this as a post rather than a get 
        return operation;
    }
    
    
    
}
