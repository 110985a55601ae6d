package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.auth.EncryptionHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.util.Map;

/**
 * Sends subscriber requests, carrying a timestamp, the device id and a hash of both.
 */
public class WSSubscriberOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "WSSubscriberOperation";

    private static final String SERVICE_FILE = "WSSubscriber.json";

    // The class that will be used to parse the response
    private static final Class RESPONSE_CLASS = SubscriberMetadata.class;

    /**
     *
     * The constructor constructs the Service Handler using the configured service delegate and the
     * response data object and pre-sets other basic options.
     *
     * @param context
     * @param delegate
     */
    public WSSubscriberOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, SUBSCRIBER_ID);
        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        // Subscriber calls never read from the cache.
        setReadFromCache(false);
    }

    /**
     * Constructs the appropriate URL for this service
     *
     * @param context
     * @param delegate
     */
    public static WSSubscriberOperation createClearDevicesOperation(Context context,
                                                                    LorsaviaService service,
                                                                    ServiceDelegate delegate) {
        WSSubscriberOperation subscriberOperation = new WSSubscriberOperation(context, service, delegate);

        // set the parameters needed to do the WS call
        Map<String, String> paramMap = subscriberOperation.getParamMap();
        // The same timestamp string goes both into the request and into the hash, so the two must
        // match exactly.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        paramMap.put("timeStamp", timeStamp);
        String phoneId = AuthenticationHelper.getDeviceId();
        paramMap.put("phoneId", phoneId);
        // The hash covers timestamp, then device id, then the fixed suffix, in that order;
        // changing the order changes the value.
        paramMap.put("cdfdi", EncryptionHelper.getSHAHash(timeStamp + phoneId + "DEVICE_HASH_SALT_PLACEHOLDER"));
        // Mode "dd" selects the clear-devices action on the subscriber service.
        paramMap.put("mode", "dd");

        // create the URL
        subscriberOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap);

        return subscriberOperation;
    }

    /**
     * Constructs the appropriate URL for this service
     *
     * @param context
     * @param delegate
     * @param emailAddress
     */
    public static WSSubscriberOperation createSubscriberOperation(Context context, LorsaviaService service,
                                                                  ServiceDelegate delegate, String emailAddress,
                                                                  String mode) {
        WSSubscriberOperation subscriberOperation = new WSSubscriberOperation(context, service, delegate);

        // set the parameters needed to do the WS call
        Map<String, String> paramMap = subscriberOperation.getParamMap();
        paramMap.put("emailAddress", emailAddress);
        String timeStamp = String.valueOf(System.currentTimeMillis());
        paramMap.put("timeStamp", timeStamp);
        String phoneId = AuthenticationHelper.getDeviceId();
        paramMap.put("phoneId", phoneId);
        // Same hash as the clear-devices request, built from this call's own timestamp and device
        // id.
        paramMap.put("cdfdi", EncryptionHelper.getSHAHash(timeStamp + phoneId + "DEVICE_HASH_SALT_PLACEHOLDER"));
        // A null mode leaves the key out and lets the server pick its default action.
        if (mode != null) {
            paramMap.put("mode", mode);
        }

        // create the URL
        subscriberOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap);

        return subscriberOperation;
    }

}
