// Stand-in for Amazon in-app purchasing (com.amazon.device.iap.PurchasingService), which Maven
// Central does not serve. A store that answers unpaid: the user is an id made on this machine,
// purchase updates are empty and a purchase FAILS. Only a test, through queueTestReceipt, can make
// it sell something. Answers reach the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public final class PurchasingService {

    private static final String PREFERENCES = "com.amazon.device.iap";
    private static final String KEY_USER_ID = "userId";

    private static Context context;
    private static PurchasingListener listener;
    private static String userId;
    /** Receipts a test queued; the next purchase() or getPurchaseUpdates() takes them. */
    private static final LinkedList<Receipt> queuedReceipts = new LinkedList<Receipt>();
    /** Everything the user owns, in the order bought. */
    private static final List<Receipt> ownedReceipts = new ArrayList<Receipt>();
    /** How many of ownedReceipts an earlier getPurchaseUpdates has already reported. */
    private static int reportedReceipts;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PurchasingService.listener = listener;
    }

    public static synchronized RequestId getUserData() {
        final UserDataResponse response = new UserDataResponse(new RequestId(),
                UserDataResponse.RequestStatus.SUCCESSFUL, currentUser());
        deliver(new Runnable() {
            public void run() {
                PurchasingListener target = currentListener();
                if (target != null) {
                    target.onUserDataResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    /** FAILED, unless a test queued a receipt (SUCCESSFUL) or the sku is already owned. */
    public static synchronized RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (sku == null || sku.length() == 0) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!queuedReceipts.isEmpty()) {
            receipt = queuedReceipts.removeFirst();
            ownedReceipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        } else if (owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, currentUser(), receipt);
        deliver(new Runnable() {
            public void run() {
                PurchasingListener target = currentListener();
                if (target != null) {
                    target.onPurchaseResponse(response);
                }
            }
        });
        return requestId;
    }

    /** All owned receipts when reset is true, else only those not reported before. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        ownedReceipts.addAll(queuedReceipts);
        queuedReceipts.clear();
        List<Receipt> receipts = new ArrayList<Receipt>(
                ownedReceipts.subList(reset ? 0 : reportedReceipts, ownedReceipts.size()));
        reportedReceipts = ownedReceipts.size();
        // hasMore is always false, so one answer carries every receipt. Amazon's service can page
        // them and set it to true.
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false);
        deliver(new Runnable() {
            public void run() {
                PurchasingListener target = currentListener();
                if (target != null) {
                    target.onPurchaseUpdatesResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    // ---- for tests ----

    /**
     * Makes the store sell: the receipt is the answer to the next purchase() (SUCCESSFUL, whatever
     * the sku asked for), or is reported by the next getPurchaseUpdates(), whichever comes first.
     * It is owned from then on.
     */
    public static synchronized void queueTestReceipt(Receipt receipt) {
        queuedReceipts.add(receipt);
    }

    /** Builds a receipt with an id made here, bought now, for queueTestReceipt. */
    public static Receipt newTestReceipt(String sku, ProductType productType) {
        return new Receipt(UUID.randomUUID().toString(), sku, productType, new Date(), false);
    }

    /** Forgets the queued and owned receipts and the listener (the user id stays). */
    public static synchronized void resetForTest() {
        queuedReceipts.clear();
        ownedReceipts.clear();
        reportedReceipts = 0;
        listener = null;
    }

    // ----

    private static synchronized PurchasingListener currentListener() {
        return listener;
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : ownedReceipts) {
            if (sku.equals(receipt.getSku()) && !receipt.isCanceled()
                    && receipt.getProductType() != ProductType.CONSUMABLE) {
                return true;
            }
        }
        return false;
    }

    /** The user id is made once on this machine and kept in the app's preferences. */
    private static UserData currentUser() {
        if (userId == null) {
            if (context != null) {
                userId = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_USER_ID, null);
            }
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                if (context != null) {
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                            .putString(KEY_USER_ID, userId).commit();
                }
            }
        }
        return new UserData(userId);
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
