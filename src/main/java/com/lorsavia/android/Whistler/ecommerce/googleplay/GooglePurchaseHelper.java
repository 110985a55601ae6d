/*
 * Turns Google Play billing callbacks into server operations, each added to the front of the
 * activity's LorsaviaService queue. A successful purchase queues a purchase operation. Failed
 * purchases or inventory queries queue an error operation, and the already-owned response starts a
 * product restore instead. A successful inventory query first drops known products that Google
 * Play has no details for. It then restores owned purchases now, or flags the app to restore
 * later. The caller sets restoreMode before a query to choose a restore-only pass, and every
 * queueing step is skipped when the service is null.
 */
package com.lorsavia.android.Whistler.ecommerce.googleplay;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.InAppPurchaseActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.json.WSInAppPurchaseErrorOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSInAppPurchaseOperation;
import com.lorsavia.android.Whistler.util.ExceptionHandler;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GooglePurchaseHelper implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabSetupFinishedListener {
    private static final String LOG_TAG = "GooglePurchaseHelper";
    private IabHelper billingHelper = null;
    private LorsaviaActivity activity = null;
    private String accountId = null;
    /**
     * When true, the next successful inventory query only restores purchases and hides the restore
     * dialog, then resets this to false; a failed query leaves it set.
     */
    private boolean restoreMode = false;

    public GooglePurchaseHelper(IabHelper billingHelper, LorsaviaActivity activity, String accountId) {
        this.billingHelper = billingHelper;
        this.activity = activity;
        this.accountId = accountId;
        LogWrapper.d(LOG_TAG, "GooglePlayListener created.");
    }

    public boolean isRestoreMode() {
        return restoreMode;
    }

    public void setRestoreMode(boolean restoreMode) {
        this.restoreMode = restoreMode;
    }

    /**
     * Only logs the outcome; nothing here blocks later purchase or inventory calls when setup
     * fails.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            LogWrapper.d(LOG_TAG, "In-app Billing set up" + result);
        } else {
            LogWrapper.d(LOG_TAG, "Problem setting up In-app Billing: " + result);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        LogWrapper.d(LOG_TAG, "finished purchasing ");
        LogWrapper.d(LOG_TAG, "result response: " + result.getResponse());
        LogWrapper.d(LOG_TAG, "result message: " + result.getMessage());
        LorsaviaService service = activity.getLorsaviaService();

        // Any non-zero response counts as a failure, so -1011 is excluded here to let it reach the
        // restore branch rather than be reported as an error.
        if (result.isFailure() && result.getResponse() != -1011) {
            LogWrapper.d(LOG_TAG, "failed purchasing ");
            LogWrapper.d(LOG_TAG, result.toString());
            LogWrapper.d(LOG_TAG, "onIabPurchaseFinished failed");
            // The error operation carries only the result message plus device info; all purchase
            // fields are null.
            WSInAppPurchaseErrorOperation operation = WSInAppPurchaseErrorOperation.createPurchaseErrorOperation(LorsaviaApplication.getAppContext(), service, activity,
                    null, null, null, null, null, null, result.getMessage() + " " + ExceptionHandler.getDeviceInfo());
            if (service != null) {
                service.addOperationToFrontOfQueue(operation, GooglePurchaseHelper.this);
            }
        } else if (result.getResponse() == -1011) {
            //if item already owned - call restore
            LogWrapper.d(LOG_TAG, "Item already owned - restoring google product - product id for this user");
            // Restoring is delegated to PurchaseHelper; this branch queues no operation itself.
            PurchaseHelper.getInstance().restoreGoogleProducts(activity);
        } else {
            // Only a zero response reaches this call, the one case where the purchase details are
            // used.
            queuePurchase(info, service);
        }
    }

    private void queuePurchase(Purchase info, LorsaviaService service) {
        LogWrapper.d(LOG_TAG, "Purchase succeeded:" + info.getSku());
        LogWrapper.d(LOG_TAG, "ownedItem.sku:" + info.getSku());
        LogWrapper.d(LOG_TAG, "ownedItem.developerpayload:" + info.getDeveloperPayload());
        LogWrapper.d(LOG_TAG, "ownedItem.orderid:" + info.getOrderId());
        LogWrapper.d(LOG_TAG, "ownedItem.originaljson:" + info.getOriginalJson());
        LogWrapper.d(LOG_TAG, "ownedItem.signature:" + info.getSignature());
        LogWrapper.d(LOG_TAG, "ownedItem.token:" + info.getToken());
        LogWrapper.d(LOG_TAG, "ownedItem.purchasestate:" + info.getPurchaseState());
        LogWrapper.d(LOG_TAG, "ownedItem.purchasetime:" + info.getPurchaseTime());
        // Sends the original JSON and signature along with the SKU, token, Google account (the
        // developer payload) and order id.
        WSInAppPurchaseOperation operation = WSInAppPurchaseOperation.createPurchaseOperation(activity.getApplicationContext(), activity.getLorsaviaService(), activity,
                info.getOriginalJson(), info.getSignature(), info.getSku(), info.getToken(), null, null,
                PurchaseHelper.getGoogleAccount(), info.getOrderId());
        // With no service the built operation is dropped, and nothing retries it.
        if (service != null) {
            service.addOperationToFrontOfQueue(operation, GooglePurchaseHelper.this);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        LorsaviaService service = activity.getLorsaviaService();

        if (result.isFailure()) {
            LogWrapper.d(LOG_TAG, "googlePlayInventoryFinishedListener failed");
            WSInAppPurchaseErrorOperation operation = WSInAppPurchaseErrorOperation.createPurchaseErrorOperation(LorsaviaApplication.getAppContext(), service, activity,
                    null, null, null, null, null, null, result.getMessage() + " " + ExceptionHandler.getDeviceInfo());
            if (service != null) {
                service.addOperationToFrontOfQueue(operation, GooglePurchaseHelper.this);
            }
        } else {
            if (restoreMode) {
                restorePurchases(inventory);
                restoreMode = false;

                // Only an InAppPurchaseActivity has a restore dialog to hide; other activities
                // skip this step.
                if (activity != null && activity instanceof InAppPurchaseActivity) {
                    ((InAppPurchaseActivity)activity).hideRestoreDialog();
                }
            } else {
                // drop known products that Google Play has no details for
                PurchaseHelper helper = PurchaseHelper.getInstance();
                // The loop walks a copy of the product ids, so removals made through
                // removeProductForId do not change the set being iterated.
                Set<String> products = new HashSet<String>();
                products.addAll(helper.getProductMap().keySet());

                for (String productId: products) {
                    if (!inventory.hasDetails(productId)) {
                        helper.removeProductForId(productId);
                        LogWrapper.d(LOG_TAG, "Removing product not found in googleplay : productid " + productId);
                    }
                }

                // A subscriber id must be known before restoring; otherwise the app records a
                // pending Google restore for later.
                if (activity.getLorsaviaApp().getSubscriberId() != null) {
                    LogWrapper.d(LOG_TAG, "found subscriberid - calling restore cancel");
                    restorePurchases(inventory);
                } else {
                    LogWrapper.d(LOG_TAG, "found subscriberid not found- restore later");
                    activity.getLorsaviaApp().setGoogleRestoreRequested(true);
                }
            }
        }
    }

    /**
     * Queues a restore operation for each owned purchase, with its SKU, token, purchase date,
     * payload and order id. Subscriptions are skipped while the user already has a current in-app
     * subscription. It then may cancel the subscription. Example: one one-time item plus one
     * non-renewing subscription, with a current subscription on record, queues one restore and
     * then a cancel.
     */
    private void restorePurchases(Inventory inventory) {
        List<Purchase> alldetails = inventory.getAllPurchases();
        LorsaviaService service = activity.getLorsaviaService();

        Purchase firstSub = null;
        for (Purchase ownedItem : alldetails) {
            // Any item type other than "subs" is treated as a one-time product.
            boolean isSub = ownedItem.getItemType().equals("subs");
            LogWrapper.d(LOG_TAG, "owneditem is subscription:" + isSub);

            // Only the first subscription found decides, through its auto-renew flag, whether
            // cancellation is attempted.
            if (firstSub == null && isSub) {
                firstSub = ownedItem;
            }

            LogWrapper.d(LOG_TAG, "ownedItem.sku:" + ownedItem.getSku());
            LogWrapper.d(LOG_TAG, "ownedItem.developerpayload:" + ownedItem.getDeveloperPayload());
            LogWrapper.d(LOG_TAG, "ownedItem.orderid:" + ownedItem.getOrderId());
            LogWrapper.d(LOG_TAG, "ownedItem.originaljson:" + ownedItem.getOriginalJson());
            LogWrapper.d(LOG_TAG, "ownedItem.signature:" + ownedItem.getSignature());
            LogWrapper.d(LOG_TAG, "ownedItem.token:" + ownedItem.getToken());
            LogWrapper.d(LOG_TAG, "ownedItem.purchasestate:" + ownedItem.getPurchaseState());
            LogWrapper.d(LOG_TAG, "ownedItem.purchasetime:" + ownedItem.getPurchaseTime());
            // Purchase time is in milliseconds since the epoch, which the Date constructor
            // expects.
            Date datetime = new Date(ownedItem.getPurchaseTime());
            // Equivalent to !isSub || !hasCurrentInAppSubscription(): one-time items are always
            // restored.
            if (!isSub || (isSub && !AuthenticationHelper.hasCurrentInAppSubscription())) {
                WSInAppPurchaseOperation operation = WSInAppPurchaseOperation.createRestoreOperation(LorsaviaApplication.getAppContext(), service, activity,
                        null, null, ownedItem.getSku(), ownedItem.getToken(), datetime,
                        ownedItem.getDeveloperPayload(), ownedItem.getOrderId());
                if (service != null) {
                    service.addOperationToFrontOfQueue(operation, GooglePurchaseHelper.this);
                }
            }
        }

        // A cancel is attempted when no subscription is owned or the first one no longer
        // auto-renews. cancelSubscription then checks that a current subscription exists.
        if (firstSub == null || (firstSub != null && !firstSub.getAutoRenewing())) {
            cancelSubscription(service);
        }
    }

    /**
     * Needs both a current in-app subscription and a known subscription product; the cancel
     * operation sends only that product's id.
     */
    private void cancelSubscription(LorsaviaService service) {
        // cancel subscription
        if (AuthenticationHelper.hasCurrentInAppSubscription()) {
            InAppProductData subscription = PurchaseHelper.getInstance().getSubscriptionProduct();
            if (subscription != null) {
                WSInAppPurchaseOperation subscriptionOperation = WSInAppPurchaseOperation.createCancelSubscriptionOperation(LorsaviaApplication.getAppContext(), service, activity,
                        null, null, subscription.getProductId(), null, null);
                if (service != null) {
                    service.addOperationToFrontOfQueue(subscriptionOperation, GooglePurchaseHelper.this);
                }
            }
        }
    }

}
