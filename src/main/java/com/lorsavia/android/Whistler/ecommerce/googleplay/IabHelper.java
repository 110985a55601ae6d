/*
 * Wraps Play's in-app billing service, version 3, behind callbacks. startSetup binds the service,
 * and on connection finishSetup asks whether in-app and subscription billing are supported, stores
 * the service and flags, and releases setupFinished, which queryInventory waits on from its worker
 * thread. The purchase flows get a buy intent and start it, remembering listener, request code and
 * item type so handleActivityResult can match the later activity result and build a Purchase.
 * queryInventoryAsync pages through owned purchases and batches SKU detail requests into an
 * Inventory, posting the result back through mainHandler; dispose unbinds and drops pending
 * callbacks.
 */
package com.lorsavia.android.Whistler.ecommerce.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.lorsavia.android.Whistler.util.LogWrapper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Google Play in-app billing, API version 3: binds Play's billing service, launches purchase flows
 * and hands their results to the listener, and queries the user's purchases. Signatures are checked
 * here only when a public key is given; without one the server checks them.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Sent with every service call; finishSetup's isBillingSupported checks that Play accepts this
     * version.
     */
    private static final int API_VERSION = 3;
    /**
     * Item type strings go to the service as they are and are also stored in each Purchase and
     * SkuDetails built from the answer.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /** Play answers details for at most this many SKUs per call. */
    private static final int SKU_DETAILS_BATCH = 20;
    /**
     * queryInventory waits at most this long for setup; after a timeout it goes on and throws
     * ERROR_NOT_SET_UP if setupDone is still false.
     */
    private static final long SETUP_WAIT_SECONDS = 30;

    /** Response codes of the Play billing service. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** Result codes of this helper. */
    public static final int ERROR_REMOTE_CALL = -1001;
    /**
     * The helper's own codes are all -1000 or lower, so getResponseDesc's default names any
     * unlisted one as a helper error, while non-negative codes are Play's and are passed through
     * unchanged.
     */
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_UNKNOWN_PURCHASE_RESULT = -1006;
    public static final int ERROR_NOT_SET_UP = -1008;
    public static final int ERROR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    /** The callers restore the purchases on this code instead of reporting an error. */
    public static final int ERROR_ITEM_ALREADY_OWNED = -1011;

    public interface OnIabSetupFinishedListener {
        /** Called once, on the UI thread, when setup has succeeded or failed. */
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** info is null unless the result is a success. */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        /** Called on the UI thread; inv is null unless the result is a success. */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so the inventory result, computed on a worker thread, reaches its
     * listener on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Counted down once setup has finished either way, or on dispose. */
    private final CountDownLatch setupFinished = new CountDownLatch(1);

    /**
     * These flags are volatile because the service connection callbacks and purchase flows set
     * them on the UI thread while queryInventory reads them on its own thread.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection connection;
    private volatile boolean setupDone;
    private volatile boolean subscriptionsSupported;
    private volatile boolean disposed;

    /** The purchase flow waiting for its activity result. */
    private OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Only one purchase flow is pending at a time: launching another replaces the stored listener
     * and request code.
     */
    private int purchaseRequestCode;
    /**
     * Item type of the pending flow, given to the Purchase built from its result.
     */
    private String purchaseItemType;

    /**
     * @param base64PublicKey the app's Play licence key, or null to leave signature checks to the
     *            server
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context, when there is one, holds the service binding instead of the
        // calling activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.base64PublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose can unbind exactly this connection.
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) {
                    return;
                }
                // A count of zero means setup was already reported, failed or disposed; a later
                // connect only refreshes service, so the setup listener is called at most once per
                // helper.
                if (setupFinished.getCount() == 0) {
                    // connected again after a disconnect; setup has been reported already
                    service = IInAppBillingService.Stub.asInterface(binder);
                    return;
                }
                finishSetup(IInAppBillingService.Stub.asInterface(binder), listener);
            }

            public void onServiceDisconnected(ComponentName name) {
                LogWrapper.d(TAG, "Billing service disconnected");
                // With service null, launchFlow and queryInventory report ERROR_NOT_SET_UP until
                // the service connects again, although setupDone stays true.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind intent to the Play Store package, so no other app's service can answer
        // it.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogWrapper.w(TAG, "Not allowed to bind the billing service", e);
        }
        // When binding is refused or throws, setup fails at once with code 3, which
        // getResponseDesc calls "Billing unavailable", and the latch is released so a waiting
        // query does not sit out the full timeout.
        if (!bound) {
            setupFinished.countDown();
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device"));
        }
    }

    /**
     * Publishes service and sets setupDone only when in-app billing is supported; a failed
     * subscription check does not fail setup, it only leaves subscriptionsSupported false.
     */
    private void finishSetup(IInAppBillingService billing, OnIabSetupFinishedListener listener) {
        IabResult result;
        try {
            if (billing == null) {
                result = new IabResult(3, "Billing service not reachable");
            } else {
                String packageName = context.getPackageName();
                int response = billing.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "In-app billing version 3 not supported");
                } else {
                    subscriptionsSupported = billing.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    service = billing;
                    setupDone = true;
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful");
                }
            }
        } catch (RemoteException e) {
            result = new IabResult(ERROR_REMOTE_CALL, "Could not ask for billing support");
        }
        // Released whatever the result, so queries waiting in queryInventory go on and, on
        // failure, find setupDone false.
        setupFinished.countDown();
        listener.onIabSetupFinished(result);
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /** Unbinds the billing service; the helper is of no further use, and pending callbacks are dropped. */
    public void dispose() {
        // Set first: onServiceConnected and the posted inventory results check it and then do
        // nothing.
        disposed = true;
        setupDone = false;
        if (connection != null) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, as after a refused bind.
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // it was never bound
            }
            connection = null;
        }
        service = null;
        purchaseListener = null;
        // Frees any query thread still waiting on setup; it then finds setupDone false and fails
        // with ERROR_NOT_SET_UP.
        setupFinished.countDown();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts Play's purchase screen; its result comes back through the activity's
     * onActivityResult, which hands it to handleActivityResult. extraData is the developer payload.
     */
    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Read once into a local, since onServiceDisconnected may clear the field while the flow
        // runs.
        IInAppBillingService billing = service;
        if (!setupDone || billing == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_NOT_SET_UP, "Cannot buy " + sku), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_SUBSCRIPTIONS_NOT_AVAILABLE, "Cannot buy " + sku), null);
            return;
        }
        try {
            Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            // Play's already-owned code becomes the helper's ERROR_ITEM_ALREADY_OWNED, which the
            // callers handle by restoring purchases.
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_ITEM_ALREADY_OWNED, "Already owned: " + sku), null);
                return;
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (buyIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No purchase screen for " + sku), null);
                return;
            }
            // The flow's state is stored only once a valid intent exists, just before starting it,
            // because handleActivityResult matches the result by it.
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener so a later activity result with the same request code is not
            // taken for this failed flow.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT_FAILED, "Cannot buy " + sku), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE_CALL, "Cannot buy " + sku), null);
        }
    }

    /**
     * Hands the result of the purchase screen to the flow's listener.
     *
     * @return false when the result is not that of a pending purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching result clears the pending flow first. Order matters: already owned is checked
        // before cancellation, so an owned item reports ERROR_ITEM_ALREADY_OWNED even when the
        // screen returned RESULT_CANCELED.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (listener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        purchaseListener = null;
        // With no data the response counts as OK: RESULT_CANCELED then gives ERROR_USER_CANCELLED,
        // and RESULT_OK falls through to the missing purchase data and gives ERROR_BAD_RESPONSE.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_ITEM_ALREADY_OWNED, "Item already owned"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_USER_CANCELLED, "Purchase cancelled"), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_UNKNOWN_PURCHASE_RESULT,
                    "Purchase screen result " + resultCode), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        } else {
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No purchase data"), null);
            } else if (!isSignatureValid(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Purchase not verified"), null);
            } else {
                try {
                    Purchase purchase = new Purchase(purchaseItemType, purchaseData, signature);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data"), null);
                }
            }
        }
        // True even when the listener got an error, since the result belonged to the pending flow
        // and the caller need not handle it further.
        return true;
    }

    /**
     * Queries the purchases of both item types, and with querySkuDetails the details of moreSkus,
     * on a thread of its own; the listener is called on the UI thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so two concurrent queries may finish in either order.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Checked on the UI thread when the result is delivered, so a helper
                        // disposed while the query ran calls no listener.
                        if (!disposed) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /** Waits for setup when it is still running, as a query may come right after startSetup. */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        try {
            // The timeout's return value is not needed, as the setupDone check below covers it; on
            // interrupt the flag is set again so the thread stays marked interrupted.
            setupFinished.await(SETUP_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        IInAppBillingService billing = service;
        if (!setupDone || billing == null) {
            throw new IabException(ERROR_NOT_SET_UP, "Cannot query the inventory");
        }
        Inventory inventory = new Inventory();
        try {
            // In-app purchases and details come first, subscriptions only when setup found them
            // supported; the same moreSkus list is sent for both item types.
            queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, moreSkus);
            }
            if (subscriptionsSupported) {
                queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, moreSkus);
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures become IabExceptions with helper codes, while an
            // IabException thrown below with Play's own code passes through unchanged.
            throw new IabException(ERROR_REMOTE_CALL, "Cannot query the inventory", e);
        } catch (JSONException e) {
            throw new IabException(ERROR_BAD_RESPONSE, "Bad inventory data", e);
        }
        return inventory;
    }

    private void queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        // A null token asks for the first page; the loop follows each continuation token until
        // Play returns none or an empty one.
        String continuationToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Cannot get the owned " + itemType + " items");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Purchases and signatures are read by the same index, so there must be at least as
            // many signatures as purchases; extra signatures are ignored.
            if (purchases == null || signatures == null || signatures.size() < purchases.size()) {
                throw new IabException(ERROR_BAD_RESPONSE, "Incomplete list of owned " + itemType + " items");
            }
            for (int i = 0; i < purchases.size(); i++) {
                // An item that fails its check is logged and left out rather than failing the
                // whole query.
                if (isSignatureValid(purchases.get(i), signatures.get(i))) {
                    // Inventory keys purchases by SKU, so a later entry for the same SKU replaces
                    // an earlier one.
                    inventory.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
                } else {
                    LogWrapper.w(TAG, "Skipping owned item that fails its signature check: " + purchases.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
    }

    private void querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType,
            List<String> skus) throws RemoteException, JSONException, IabException {
        if (skus == null) {
            return;
        }
        // SKUs go in batches of SKU_DETAILS_BATCH: for 45 SKUs the calls ask for 0 to 19, 20 to 39
        // and 40 to 44.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle request = new Bundle();
            request.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle answer = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, request);
            int response = getResponseCode(answer);
            // A failing batch aborts the whole query, and details from earlier batches are lost
            // with the unreturned inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Cannot get " + itemType + " details");
            }
            ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
            if (details == null) {
                throw new IabException(ERROR_BAD_RESPONSE, "No " + itemType + " details");
            }
            for (String json : details) {
                inventory.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
    }

    /** A missing code means OK; one that is not a number is a bad response. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle and a missing code both count as OK. Any Number is accepted, so an Integer
        // 7 gives 7, while a String "7" gives ERROR_BAD_RESPONSE.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        LogWrapper.e(TAG, "Unexpected response code type: " + code.getClass().getName());
        return ERROR_BAD_RESPONSE;
    }

    /** Checks an RSA SHA-1 signature against the public key; with no key the server checks it. */
    private boolean isSignatureValid(String signedData, String signature) {
        if (base64PublicKey == null) {
            return true;
        }
        try {
            // The key is decoded and parsed on each call, once per purchase checked.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // Verifies the UTF-8 bytes of the JSON exactly as received, which is why Purchase
            // keeps the original string.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogWrapper.w(TAG, "Signature check failed", e);
            return false;
        }
    }

    /**
     * Names both Play's codes and the helper's; code 1 and ERROR_USER_CANCELLED share one text, as
     * do 7 and ERROR_ITEM_ALREADY_OWNED.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
        case 0: return "OK";
        case 1: return "User cancelled";
        case 2: return "Service unavailable";
        case 3: return "Billing unavailable";
        case 4: return "Item unavailable";
        case 5: return "Developer error";
        case 6: return "Error";
        case 7: return "Item already owned";
        case 8: return "Item not owned";
        case ERROR_REMOTE_CALL: return "Call to the billing service failed";
        case ERROR_BAD_RESPONSE: return "Bad answer from the billing service";
        case ERROR_VERIFICATION_FAILED: return "Signature check failed";
        case ERROR_SEND_INTENT_FAILED: return "Could not open the purchase screen";
        case ERROR_USER_CANCELLED: return "User cancelled";
        case ERROR_UNKNOWN_PURCHASE_RESULT: return "Unknown purchase result";
        case ERROR_NOT_SET_UP: return "Billing is not set up";
        case ERROR_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions are not available";
        case ERROR_ITEM_ALREADY_OWNED: return "Item already owned";
        default:
            // Unlisted codes: -1007 gives "Billing helper error -1007", and 12 gives "Unknown
            // response 12".
            return (code <= -1000 ? "Billing helper error " : "Unknown response ") + code;
        }
    }
}
