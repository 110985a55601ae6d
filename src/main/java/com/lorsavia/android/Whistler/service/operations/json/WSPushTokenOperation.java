package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

/**
 * Registers a push token for a subscriber on this device and store.
 */
public class WSPushTokenOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "WSPushTokenOperation";

    private static final String SERVICE_FILE = "WSPushToken.json";

    // The class that will be used to parse the response
    private static final Class<WSBase> RESPONSE_CLASS = WSBase.class;

    /**
     *
     * The constructor constructs the Service Handler using the configured service delegate and the
     * response data object and pre-sets other basic options.
     *
     * @param context
     * @param delegate
     */
    public WSPushTokenOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, PUSH_TOKEN_ID);
        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        // Token registration is neither read from nor written to the cache, so each call reaches
        // the server.
        setReadFromCache(false);
        setCacheData(false);
    }

    /**
     * Constructs the appropriate URL for this service
     *
     * @param context
     * @param delegate
     */
    public static WSPushTokenOperation createPushTokenOperation(Context context, LorsaviaService service,
                                                                ServiceDelegate delegate,
                                                                String subscriberId, String pushTokenId) {
        WSPushTokenOperation pushTokenOperation = new WSPushTokenOperation(context, service, delegate);

        // set the parameters needed to do the WS call
        Map<String, String> paramMap = pushTokenOperation.getParamMap();
        // subscriberId and pushTokenId are put in as given, including null.
        paramMap.put("subscriberId", subscriberId);
        paramMap.put("phoneId", AuthenticationHelper.getDeviceId());
        paramMap.put("pushTokenId", pushTokenId);
        // The store name follows the build flavour, so the same code serves both storefronts.
        if (LorsaviaApplication.isAmazonApp()) {
            paramMap.put("store", "amazon");
        } else {
            paramMap.put("store", "google");
        }

        // create the URL
        pushTokenOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap);

        return pushTokenOperation;
    }
}
