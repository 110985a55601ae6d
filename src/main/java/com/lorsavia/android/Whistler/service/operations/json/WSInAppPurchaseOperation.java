/*
 * Builds the secured JSON web-service requests that report, restore, cancel or validate in-app
 * store purchases, and routes each response through a JSONServiceHandler that parses it into
 * PurchaseMetadata for the caller's delegate. Each static factory creates a fresh operation and
 * takes its parameter map. It passes that map through AuthenticationHelper.getVerificationArgs,
 * adds the purchase fields and a store name chosen by LorsaviaApplication.isAmazonApp, and only
 * then builds the url from WSInAppPurchase.json with createServiceUrl. The restore, cancel and
 * validate factories add a mode parameter that the purchase factories leave out.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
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
import java.util.Random;

public class WSInAppPurchaseOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "WSInAppPurchaseOperation";

    /**
     * Every factory in this class builds its url from this one service file, so the purchase,
     * restore, cancel and validate requests differ only in their parameters.
     */
    private static final String SERVICE_FILE = "WSInAppPurchase.json";

    // Parameter names used in the request
    private static final String SIGNED_DATA_KEY = "signedData";
    private static final String SIGNATURE_KEY = "signature";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String TRANSACTION_ID_KEY = "transactionId";
    private static final String STORE_KEY = "store";
    private static final String USER_ID_KEY = "userId";
    private static final String TRANSACTION_DATE_KEY = "transactionDate";

    // The JSON request name used for purchase requests
    private static final String JSON_REQUEST_NAME = "PurchaseRequest";

    // The class that will be used to parse the response
    private static final Class RESPONSE_CLASS = PurchaseMetadata.class;

    /**
     *
     * The constructor constructs the Service Handler using the configured service delegate and the
     * response data object and pre-sets other basic options.
     *
     * @param context
     * @param service
     * @param delegate
     */
    public WSInAppPurchaseOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        // The constructor only sets up response handling and cache flags; the url and parameters
        // stay unset until one of the static factories below fills them in.
        super(service, 12);
        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        // Both reading and writing the cache are turned off, so every purchase request reaches the
        // server and no purchase response is stored for later reads.
        setReadFromCache(false);
        setCacheData(false);
        setSecure(true);
    }

    /**
     * Constructs the appropriate URL for this service
     *
     * @param context
     * @param delegate
     * @param signedData The signed purchase data, expected to be a json object
     * @param signature
     */
    public static WSInAppPurchaseOperation createPurchaseOperation(Context context, LorsaviaService service,
                                                                   ServiceDelegate delegate, String signedData,
                                                                   String signature, String productId,
                                                                   String transactionId, String userId,
                                                                   Date transactionDate,
                                                                   String developerPayload,
                                                                   String orderId) {
        WSInAppPurchaseOperation inAppPurchaseOperation = new WSInAppPurchaseOperation(context, service, delegate);
        // Only this full purchase factory sets the JSON request name; the other factories leave
        // jsonRequest at whatever the superclass holds.
        inAppPurchaseOperation.jsonRequest = JSON_REQUEST_NAME;

        // set the parameter map with the basic authentication credentials
        Map<String, String> paramMap = inAppPurchaseOperation.getParamMap();
        // The map returned here is the one the rest of the method fills and hands to
        // createServiceUrl, so the authentication arguments and the purchase fields end up in the
        // same request.
        paramMap = AuthenticationHelper.getVerificationArgs(paramMap);

        // add the signed data
        if (LorsaviaApplication.isAmazonApp() ||
                signedData != null
                        && signedData.startsWith("{")
                        && signedData.endsWith("}")) {
            paramMap.put(SIGNED_DATA_KEY, signedData);
        } else {
            // Rejected signed data is only logged; the request is still built and sent without the
            // signedData parameter.
            LogWrapper.e(LOG_TAG, "not valid json " + signedData);
        }

        LogWrapper.d(LOG_TAG, "signature: " + signature);
        // The signature is stored with no null check, unlike productId and userId below.
        paramMap.put(SIGNATURE_KEY, signature);

        if (productId != null) {
            paramMap.put(PRODUCT_ID_KEY, productId);
        }

        // A missing transaction id is replaced by a random one, so the transactionId parameter is
        // always present in this request.
        if (transactionId == null) {
            transactionId = generateTransactionId();
        }
        paramMap.put(TRANSACTION_ID_KEY, transactionId);


        // The store name follows the build flavour reported by LorsaviaApplication, and that
        // choice decides which receipt format the two signed parameters above carry.
        if (LorsaviaApplication.isAmazonApp()) {
            paramMap.put(STORE_KEY, "amazon");
        } else {
            paramMap.put(STORE_KEY, "google");
        }

        if (userId != null) {
            paramMap.put(USER_ID_KEY, userId);
        }

        // A missing purchase date defaults to the current time, so this factory always sends a
        // transactionDate.
        if (transactionDate == null) {
            transactionDate = new Date();
        }

        // The pattern gives a four-digit year, month and day, then 24-hour hours, minutes and
        // seconds. The formatter uses the device's default time zone and is created fresh on each
        // call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // URLEncoder form-encodes the formatted date, so the space becomes + and each colon
        // becomes %3A before the value goes into the map.
        paramMap.put(TRANSACTION_DATE_KEY,
                URLEncoder.encode(formatter.format(transactionDate)));

        if (developerPayload != null) {
            paramMap.put("developerPayload", developerPayload);
        }

        if (orderId != null) {
            paramMap.put("orderId", orderId);
        }

        // create the URL
        inAppPurchaseOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap, false);

        // This is the only factory that sets runAsPost; every other factory keeps the superclass
        // default request method.
        inAppPurchaseOperation.runAsPost = true;

        return inAppPurchaseOperation;
    }

    /**
     * Short form of the full purchase factory, passing null for developerPayload and orderId, so
     * those two keys are left out of the request.
     */
    public static WSInAppPurchaseOperation createPurchaseOperation(Context context, LorsaviaService service,
                                                                   ServiceDelegate delegate, String signedData,
                                                                   String signature, String productId,
                                                                   String transactionId,
                                                                   String userId, Date transactionDate) {
        return createPurchaseOperation(context, service, delegate, signedData,
                signature, productId, transactionId, userId, transactionDate, null, null);
    }

    /**
     * Minimal purchase request: it sends only the authentication arguments, signedData, signature
     * and store. It has no null checks, no transaction id or date, no mode, and does not set
     * jsonRequest or runAsPost.
     */
    public static WSInAppPurchaseOperation createPurchaseOperation(Context context, LorsaviaService service,
                                                                   ServiceDelegate delegate, String signedData,
                                                                   String signature) {
        WSInAppPurchaseOperation inAppPurchaseOperation = new WSInAppPurchaseOperation(context, service, delegate);

        // set the parameter map with the basic authentication credentials
        Map<String, String> paramMap = inAppPurchaseOperation.getParamMap();
        paramMap = AuthenticationHelper.getVerificationArgs(paramMap);

        // add the signedData and signature
        LogWrapper.d(LOG_TAG, "signedData: " + signedData);
        // Unlike the full factory, the signed data is not checked for a JSON shape here and is
        // stored as given.
        paramMap.put(SIGNED_DATA_KEY, signedData);
        LogWrapper.d(LOG_TAG, "signature: " + signature);
        paramMap.put(SIGNATURE_KEY, signature);
        if (LorsaviaApplication.isAmazonApp()) {
            paramMap.put(STORE_KEY, "amazon");
        } else {
            paramMap.put(STORE_KEY, "google");
        }

        // create the URL
        inAppPurchaseOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap, false);

        return inAppPurchaseOperation;
    }

    /**
     * Shared builder for the moded requests. Signed data, signature, product id, payload and order
     * id are each added only when non-null, and a transaction id is always present.
     */
    public static WSInAppPurchaseOperation createOperationWithMode(Context context, LorsaviaService service,
                                                                   ServiceDelegate delegate,
                                                                   String signedData,
                                                                   String signature,
                                                                   String productId,
                                                                   String transactionId,
                                                                   Date transactionDate,
                                                                   String developerPayload,
                                                                   String orderId,
                                                                   String mode) {
        WSInAppPurchaseOperation inAppPurchaseOperation = new WSInAppPurchaseOperation(context, service, delegate);

        // set the parameter map with the basic authentication credentials
        Map<String, String> paramMap = inAppPurchaseOperation.getParamMap();

        // add the signedData and signature
        LogWrapper.d(LOG_TAG, "signedData: " + signedData);
        // Authentication arguments are added after the debug log of the signed data but before any
        // purchase field, so the returned map receives all the fields that follow.
        paramMap = AuthenticationHelper.getVerificationArgs(paramMap);
        if (signedData != null) {
            paramMap.put(SIGNED_DATA_KEY, signedData);
        }

        // add the signature
        if (signature != null) {
            LogWrapper.d(LOG_TAG, "signature: " + signature);
            paramMap.put(SIGNATURE_KEY, signature);
        }

        if (productId != null) {
            paramMap.put(PRODUCT_ID_KEY, productId);
        }

        // As in the purchase factory, a null transaction id is replaced with a generated random
        // one.
        if (transactionId == null) {
            transactionId = generateTransactionId();
        }
        paramMap.put(TRANSACTION_ID_KEY, transactionId);

        if (developerPayload != null) {
            paramMap.put("developerPayload", developerPayload);
        }

        if (orderId != null) {
            paramMap.put("orderId", orderId);
        }

        if (LorsaviaApplication.isAmazonApp()) {
            paramMap.put(STORE_KEY, "amazon");
        } else {
            paramMap.put(STORE_KEY, "google");
        }

        // Unlike the purchase factory, a null date is not replaced with the current time here; the
        // transactionDate key is simply left out.
        if (transactionDate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            paramMap.put(TRANSACTION_DATE_KEY,
                    URLEncoder.encode(formatter.format(transactionDate)));
        }

        // the mode is passed in by the caller
        paramMap.put("mode", mode);

        // create the URL
        inAppPurchaseOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap, false);

        return inAppPurchaseOperation;
    }


    /**
     * Restore request with payload and order id, delegating to createOperationWithMode with mode
     * "restore".
     */
    public static WSInAppPurchaseOperation createRestoreOperation(Context context, LorsaviaService service,
                                                                  ServiceDelegate delegate, String signedData,
                                                                  String signature, String productId,
                                                                  String transactionId,
                                                                  Date transactionDate,
                                                                  String developerPayload,
                                                                  String orderId) {
        return createOperationWithMode(context, service, delegate, signedData, signature,
                productId, transactionId, transactionDate, developerPayload, orderId,  "restore");
    }

    /**
     * Restore request without payload or order id; both are passed as null, so neither key is
     * sent.
     */
    public static WSInAppPurchaseOperation createRestoreOperation(Context context, LorsaviaService service,
                                                                  ServiceDelegate delegate, String signedData,
                                                                    String signature, String productId,
                                                                    String transactionId,
                                                                    Date transactionDate) {
        return createOperationWithMode(context, service, delegate, signedData, signature,
                productId, transactionId, transactionDate, null, null, "restore");
    }

    /**
     * Cancel request; it has no payload or order id and uses mode "cancel".
     */
    public static WSInAppPurchaseOperation createCancelSubscriptionOperation(Context context, LorsaviaService service,
                                                                             ServiceDelegate delegate,
                                                                             String signedData,
                                                                             String signature,
                                                                             String productId,
                                                                             String transactionId,
                                                                             Date transactionDate) {
        return createOperationWithMode(context, service, delegate, signedData, signature,
                productId, transactionId, transactionDate, null, null, "cancel");
    }

    /**
     * Validation request built by hand rather than through createOperationWithMode, because it
     * treats a missing transaction id differently.
     */
    public static WSInAppPurchaseOperation createValidationOperation(Context context, LorsaviaService service,
                                                                     ServiceDelegate delegate, String signedData,
                                                                     String signature, String productId,
                                                                     String transactionId,
                                                                     Date transactionDate) {
        WSInAppPurchaseOperation inAppPurchaseOperation = new WSInAppPurchaseOperation(context, service, delegate);

        // set the parameter map with the basic authentication credentials
        Map<String, String> paramMap = inAppPurchaseOperation.getParamMap();

        // add the signedData and signature
        LogWrapper.d(LOG_TAG, "signedData: " + signedData);
        paramMap = AuthenticationHelper.getVerificationArgs(paramMap);
        if (signedData != null) {
            paramMap.put(SIGNED_DATA_KEY, signedData);
        }

        // add the signature
        if (signature != null) {
            LogWrapper.d(LOG_TAG, "signature: " + signature);
            paramMap.put(SIGNATURE_KEY, signature);
        }

        if (productId != null) {
            paramMap.put(PRODUCT_ID_KEY, productId);
        }

        // Here a null transaction id is left out instead of being generated, so a validation
        // request can go out without a transactionId.
        if (transactionId != null) {
            paramMap.put(TRANSACTION_ID_KEY, transactionId);
        }

        if (LorsaviaApplication.isAmazonApp()) {
            paramMap.put(STORE_KEY, "amazon");
        } else {
            paramMap.put(STORE_KEY, "google");
        }

        if (transactionDate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            paramMap.put(TRANSACTION_DATE_KEY,
                    URLEncoder.encode(formatter.format(transactionDate)));
        }

        // The mode is fixed to "validate", and the date is added only when non-null, as in
        // createOperationWithMode.
        paramMap.put("mode", "validate");

        // create the URL
        inAppPurchaseOperation.url = createServiceUrl(context, SERVICE_FILE, null, paramMap, false);

        return inAppPurchaseOperation;
    }

    /**
     * Builds a fallback transaction id from "rnd" and a value from nextInt, which can be negative,
     * for example "rnd1843712" or "rnd-42". A new Random is created on each call.
     */
    private static String generateTransactionId() {
        Random random = new Random();
        String randomTransactionId = "rnd" + random.nextInt();
        // The id is capped at 255 characters by cutting off any characters after the first 255.
        if (randomTransactionId.length() > 255) {
            randomTransactionId = randomTransactionId.substring(0, 255);
        }
        LogWrapper.d(LOG_TAG, "randomTransactionId: " + randomTransactionId);
        return randomTransactionId;
    }
}
