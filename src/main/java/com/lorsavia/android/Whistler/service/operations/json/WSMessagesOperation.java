package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

import java.util.Map;

/**
 * Fetches messages for this device, identified by app type and device id.
 */
public class WSMessagesOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "MessagesOperation";
    private static final String SERVICE_FILE = "WSMessages.json";

    // The class that will be used to parse the response
    private static final Class<MessageMetadata> RESPONSE_CLASS = MessageMetadata.class;

    /**
     * The constructor constructs the Service Handler using the configured service delegate and the
     * response data object and pre-sets other basic options.
     *
     * @param context
     * @param service
     * @param delegate Service delegate
     */
    public WSMessagesOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        // Messages are never read from the cache, so every fetch asks the server for the current
        // list.
        super(service, MESSAGES_ID);

        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        setReadFromCache(false);
    }


    /**
     * Creates the operation with all the request variables set to the correct values
     *
     * @param context
     * @param delegate
     * @return The new operation
     */
    public static WSMessagesOperation createMessagesOperation(Context context, LorsaviaService service,
                                                              ServiceDelegate delegate) {
        WSMessagesOperation messagesOp = new WSMessagesOperation(context, service, delegate);

        // Add the WS parameters
        Map<String, String> paramMap = messagesOp.getParamMap();
        paramMap.put("appType", "android");
        // The device id ties the message list to this phone.
        paramMap.put("phoneId", AuthenticationHelper.getDeviceId());

        messagesOp.url = JSONServiceOperation.createServiceUrl(context, SERVICE_FILE, null, paramMap);

        return messagesOp;
    }
}
