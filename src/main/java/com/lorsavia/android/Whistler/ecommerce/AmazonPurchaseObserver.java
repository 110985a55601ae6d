/*
 * Receives Amazon in-app purchasing callbacks and turns them into server operations on the app's
 * LorsaviaService. User-data responses go through an AsyncTask that stores the Amazon user ID and
 * then asks for purchase updates. Product-data responses are logged, and unavailable SKUs are
 * dropped from the shared PurchaseHelper. A purchase response queues a purchase operation at the
 * front of the service queue, or, for an item already owned, a restore or another update request.
 * Purchase updates restore items the collection does not yet authorize and page on, with a
 * per-user preference holding the flag passed to getPurchaseUpdates.
 */
package com.lorsavia.android.Whistler.ecommerce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.json.WSInAppPurchaseOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The activity passed in is cast to both ServiceDelegate and LorsaviaActivity in several paths, so
 * it must implement both or those paths throw ClassCastException.
 */
public class AmazonPurchaseObserver implements PurchasingListener {
    private static final String logTag = "AmazonPurchaseObserver";
    /**
     * Key of a boolean in a SharedPreferences file named after the current Amazon user ID; its
     * value is passed to PurchasingService.getPurchaseUpdates and defaults to true when absent.
     */
    private static final String offsetKey = "offset";
    private static final String startDateKey = "startDate";
    private static final String entitledType = "entitled";

    private final Activity activity;
    private final LorsaviaApplication application;
    /**
     * Shared singleton holding the product catalog, the map from request IDs to product IDs, and
     * the per-subscriber list of restored products.
     */
    private final PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();

    /**
     * May be null; operations are still built then, but none is queued.
     */
    public LorsaviaService lorsaviaService;

    public AmazonPurchaseObserver(Activity activity, LorsaviaService service) {
        this.activity = activity;
        // The cast fails unless the activity's application is a LorsaviaApplication.
        application = (LorsaviaApplication) activity.getApplication();
        lorsaviaService = service;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
        LogWrapper.v(logTag, "onSdkAvailable recieved: Response -" + isSandboxMode);
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        LogWrapper.v(logTag, "onGetUserIdResponse recieved: Response -" + userDataResponse);
        LogWrapper.v(logTag, "RequestId:" + userDataResponse.getRequestId());
        LogWrapper.v(logTag, "IdRequestStatus:" + userDataResponse.getRequestStatus());
        // The response is read on a background thread, and the follow-up update request is made on
        // the main thread once that finishes.
        new UserDataTask().execute(userDataResponse);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        LogWrapper.v(logTag, "onItemDataResponse recieved");
        LogWrapper.v(logTag, "ItemDataRequestStatus" + productDataResponse.getRequestStatus());
        LogWrapper.v(logTag, "ItemDataRequestId" + productDataResponse.getRequestId());
        new ProductDataTask().execute(productDataResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        LogWrapper.v(logTag, "onPurchaseResponse received");
        LogWrapper.v(logTag, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());

        // Unlike user and product data, purchase responses are handled directly on the callback
        // thread.
        handlePurchase(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        LogWrapper.v(logTag, "onPurchaseUpdatesResponse Response -" + purchaseUpdatesResponse);
        LogWrapper.v(logTag, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getRequestStatus());
        LogWrapper.v(logTag, "RequestID:" + purchaseUpdatesResponse.getRequestId());

        handlePurchaseUpdates(purchaseUpdatesResponse);
    }

    private void logReceipt(Receipt receipt) {
        LogWrapper.v(logTag, String.format("Receipt: ProductType: %s Sku: %s", receipt.getProductType(), receipt.getSku()));
    }

    /**
     * Returns true only for SUCCESSFUL and ALREADY_PURCHASED; FAILED, INVALID_SKU and any other
     * status return false.
     */
    private boolean handlePurchase(PurchaseResponse purchaseResponse) {
        boolean handled = false;
        String amazonUserId = application.getAmazonUserId();

        LogWrapper.d(logTag, "handlePurchase for userId: " + amazonUserId + " and status: " + purchaseResponse.getRequestStatus());

        // The response's user ID must be non-null since equals is called on it; a null stored ID
        // simply counts as a mismatch. For example, with nothing stored and a response for "u1",
        // "u1" is stored and an update is requested with u1's flag.
        if (!purchaseResponse.getUserData().getUserId().equals(amazonUserId)) {
            // ID doesn't match, update stored ID
            application.setAmazonUserId(purchaseResponse.getUserData().getUserId());

            // Stored offset is user-specific, need a new token with the current user
            SharedPreferences sharedPrefs = activity.getSharedPreferences(application.getAmazonUserId(), Context.MODE_PRIVATE);
            // The preferences file is looked up under the new user ID, so a flag saved for a
            // previous user is not reused; a user with no saved flag gets true.
            boolean userOffset = sharedPrefs.getBoolean(offsetKey, true);
            PurchasingService.getPurchaseUpdates(userOffset);
        }

        Receipt receipt = purchaseResponse.getReceipt();
        RequestId requestId = purchaseResponse.getRequestId();

        switch(purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // The only case is default, so every product type takes this same path.
                switch (receipt.getProductType()) {
                    default:
                        // create the auth operation for passing the data to services
                        WSInAppPurchaseOperation authOperation =
                                WSInAppPurchaseOperation.createPurchaseOperation(
                                        LorsaviaApplication.getAppContext(),
                                        lorsaviaService,
                                        (ServiceDelegate) activity,
                                        purchaseResponse.getReceipt().getReceiptId(),
                                        null,
                                        receipt.getSku(),
                                        requestId.toString(),
                                        application.getAmazonUserId(),
                                        new Date()
                                );

                        // Without a service the operation is discarded and the loading state is
                        // left alone, yet the receipt is still logged and the purchase counts as
                        // handled.
                        if (null != lorsaviaService) {
                            // process the request in the front of the queue
                            lorsaviaService.addOperationToFrontOfQueue(authOperation, this);
                            ((LorsaviaActivity) activity).setLoading(true);
                        }

                        logReceipt(purchaseResponse.getReceipt());
                        handled = true;
                        break;
                }
                break;

            case ALREADY_PURCHASED:
                // Works only if the product ID was stored in purchaseHelper.requestIds under this
                // request ID when the purchase was started.
                handleEntitled(requestId);
                handled = true;
                break;

            case FAILED:
                LogWrapper.v(logTag, "Failed purchase for request" + purchaseResponse.getRequestId());
                break;

            case INVALID_SKU:
                LogWrapper.v(logTag, "Invalid Sku for request " + purchaseResponse.getRequestId());
                showToastMsg(activity.getString(R.string.product_unavailable));
                break;
        }

        return handled;
    }

    /**
     * Maps the request back to a product ID; subscriptions trigger a fresh purchase update, other
     * products a restore. An unknown request ID does neither, but the loading state is still set
     * to true at the end.
     */
    private void handleEntitled(RequestId requestId) {
        LogWrapper.d(logTag, "handleEntitled");
        String productId = purchaseHelper.requestIds.get(requestId);
        LogWrapper.d(logTag, "product " + productId + "  for requestId " + requestId);
        if (null != productId) {
            InAppProductData productData = purchaseHelper.getProductForId(productId);
            // The type is compared with the literal "subscription", so a product with a null type
            // throws here.
            if (productData != null && productData.getProductType().equals("subscription")) {
                // subscriptions are restored through another purchase update instead of a restore operation
                ((LorsaviaActivity) activity).setLoading(true);
                initiatePurchaseUpdate();
            } else {
                // for non-subscription products, proceed with restore operation
                restoreProduct(requestId, productId, null);
            }
        }
        ((LorsaviaActivity) activity).setLoading(true);
    }

    /**
     * Queues at most one restore per product per subscriber for the lifetime of
     * purchaseHelper.restoredProductList. For example, with subscriber "s1" already holding ["a"],
     * restoring "a" only logs, while restoring "b" makes the list ["a", "b"] and queues one
     * operation for "b".
     */
    private void restoreProduct(RequestId requestId, String productId, Date purchaseDate) {
        LogWrapper.d(logTag, "createRestoreOperation");

        // restore scenario, support restoring multiple purchases, but don't allow duplicates
        Map<String, List<String>> restoredList = purchaseHelper.restoredProductList;

        // With no subscriber ID nothing is recorded and nothing is queued.
        String subscriberId = application.getSubscriberId();
        if (subscriberId != null) {
            List<String> restored = restoredList.get(subscriberId);
            if ((null != restored) && (restored.contains(productId))) {
                LogWrapper.v(logTag, "already restored " + productId);
            } else {
                if (restored == null) {
                    restored = new LinkedList<String>();
                }

                // The product is recorded as restored before the operation is queued, so a second
                // response for the same subscriber and product is skipped even if lorsaviaService
                // is null and nothing was sent.
                restored.add(productId);
                restoredList.put(subscriberId, restored);

                // create the auth operation for passing the data to services
                WSInAppPurchaseOperation authOperation =
                        WSInAppPurchaseOperation.createRestoreOperation(
                                LorsaviaApplication.getAppContext(),
                                lorsaviaService,
                                (ServiceDelegate) activity,
                                null,
                                null,
                                productId,
                                requestId.toString(),
                                purchaseDate
                        );

                if (null != lorsaviaService) {
                    // process the request in the front of the queue
                    lorsaviaService.addOperationToFrontOfQueue(authOperation, this);
                }
            }
        }
    }

    /**
     * Returns true whenever the collection exists and the status is SUCCESSFUL, even if some
     * receipt could not be matched to a product; in that case the offset flag is not saved and no
     * further page is requested.
     */
    private boolean handlePurchaseUpdates(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        boolean handled = false;
        LogWrapper.d(logTag, "handlePurchaseUpdate");

        // The editor is for the current user's preferences file and is only committed when every
        // receipt with a SKU was matched to a product.
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences(application.getAmazonUserId(), Context.MODE_PRIVATE).edit();
        application.getAmazonUserId();

        if (purchaseUpdatesResponse.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            LogWrapper.w(logTag, "purchaseUpdate not successful");
        } else {
            // Every receipt is logged with its canceled flag before any of them is processed.
            for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                LogWrapper.v(logTag, "Sku(revoked):" + receipt.getSku() + "(" + receipt.isCanceled() + ")");
            }

            CollectionMetadata collectionMetadata = application.getCollection();
            // Without a collection no receipt is restored, the flag is not saved, no further page
            // is requested and the method returns false.
            if (collectionMetadata == null) {
                LogWrapper.w(logTag, "missing collection");
            } else {
                switch(purchaseUpdatesResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        boolean succeeded = true;
                        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            String sku = receipt.getSku();
                            // Receipts without a SKU are skipped without marking the batch as
                            // failed.
                            if(sku == null) {
                                LogWrapper.d(logTag, "null sku value");
                                continue;
                            }

                            switch (receipt.getProductType()) {
                                // Entitlements are restored only when the collection does not
                                // already authorize the product's document URL; an unknown SKU
                                // marks the batch as failed.
                                case ENTITLED:
                                    // restore those that are NOT currently authorized
                                    InAppProductData productData = purchaseHelper.getProductForId(sku);
                                    if (productData != null) {
                                        if (!AuthenticationHelper.isAuthorized(collectionMetadata,
                                                productData.getDocumentUrl())) {
                                            restoreProduct(purchaseUpdatesResponse.getRequestId(), sku, null);
                                        }
                                    } else {
                                        LogWrapper.w(logTag, "Can't find product for sku: " + sku);
                                        succeeded = false;
                                        continue;
                                    }
                                    break;

                                case SUBSCRIPTION:
                                    InAppProductData subscriptionProduct = null;

                                    // getSubscriptionProduct takes no receipt, so it gives the
                                    // same result on each pass. When it returns a product, the
                                    // first receipt's purchase date is used and the break ends the
                                    // loop after that one restore; when it returns null, every
                                    // receipt logs a warning and marks the batch as failed.
                                    // Because restoreProduct skips duplicates, later subscription
                                    // receipts restore nothing new for the same subscriber.
                                    for (Receipt subscriptionReceipt : purchaseUpdatesResponse.getReceipts()) {
                                        Date purchaseDate = subscriptionReceipt.getPurchaseDate();
                                        subscriptionProduct = purchaseHelper.getSubscriptionProduct();
                                        if (subscriptionProduct != null) {
                                            restoreProduct(purchaseUpdatesResponse.getRequestId(),
                                                    subscriptionProduct.getProductId(),
                                                    subscriptionReceipt.getPurchaseDate());
                                        } else {
                                            LogWrapper.w(logTag, "Can't find product for sku: " + sku);
                                            succeeded = false;
                                            continue;
                                        }
                                        break;
                                    }

                                    break;
                            }
                            logReceipt(receipt);
                        }
                        // Only a fully matched batch saves true under offsetKey and, if the SDK
                        // reports more receipts, requests the next page with true.
                        if (succeeded) {
                            editor.putBoolean(offsetKey, true);
                            editor.commit();
                            if (purchaseUpdatesResponse.hasMore()) {
                                LogWrapper.v(logTag, "Initiating Another Purchase Updates with offset: true");
                                PurchasingService.getPurchaseUpdates(true);
                            }
                        }

                        LogWrapper.d(logTag, "restoreSuccessful: returning true");
                        handled = true;
                        break;

                    case FAILED:
                        LogWrapper.d(logTag, "FAILED: returning false");
                        break;

                    default:
                        // unexpected status
                        LogWrapper.d(logTag, "returning false (default)");
                        break;
                }
            }
        }

        return handled;
    }

    public LorsaviaService getLorsaviaService() {
        return lorsaviaService;
    }

    public void setLorsaviaService(LorsaviaService service) {
        lorsaviaService = service;
    }

    public void showToastMsg(String msg) {
        // The toast is built from the application's base context rather than the activity.
        Toast.makeText(application.getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the current user's flag, defaulting to true, and starts an update request; the result
     * arrives later in onPurchaseUpdatesResponse.
     */
    public void initiatePurchaseUpdate() {
        LogWrapper.d(logTag, "initiatePurchaseUpdate");

        SharedPreferences sharedPrefs = activity.getApplicationContext().getSharedPreferences(application.getAmazonUserId(), Context.MODE_PRIVATE);
        boolean userOffset = sharedPrefs.getBoolean(offsetKey, true);
        PurchasingService.getPurchaseUpdates(userOffset);
    }

    /**
     * doInBackground stores the user ID off the main thread; onPostExecute then runs on the main
     * thread and requests purchase updates only if the ID was obtained.
     */
    private class UserDataTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        protected Boolean doInBackground(UserDataResponse... params) {
            return processUserData(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleUserDataResult(result);
        }

        protected Boolean processUserData(UserDataResponse... params) {
            boolean result = false;
            // Only the first response passed to execute is used.
            UserDataResponse userDataResponse = params[0];
            switch (userDataResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    UserData userData = userDataResponse.getUserData();
                    String userId = userData.getUserId();
                    // Setting the ID here means the update request made after this task sees it
                    // when it picks the preferences file.
                    application.setAmazonUserId(userId);
                    result = true;
                    break;
                default:
                    LogWrapper.v(logTag, "onGetUserIdResponse: Unable to get user ID.");
                    break;
            }
            return result;
        }

        protected void handleUserDataResult(Boolean result) {
            super.onPostExecute(result);
            // processUserData never returns null, so unboxing here cannot throw.
            if (result) {
                initiatePurchaseUpdate();
            }
        }
    }

    /**
     * Only a NOT_SUPPORTED status removes products from purchaseHelper, and that removal runs on
     * the background thread; SUCCESSFUL only logs the product data, and any other status does
     * nothing.
     */
    private class ProductDataTask extends AsyncTask<ProductDataResponse, Void, Void> {
        protected Void doInBackground(ProductDataResponse... params) {
            return processProductData(params);
        }

        protected Void processProductData(ProductDataResponse... params) {
            ProductDataResponse productResponse = params[0];
            switch (productResponse.getRequestStatus()) {
                case NOT_SUPPORTED:
                    for (String skuNotAvailable : productResponse.getUnavailableSkus()) {
                        LogWrapper.v(logTag, "Unavailable SKU:" + skuNotAvailable);
                        purchaseHelper.removeProductForId(skuNotAvailable);
                    }
                    // falls through to log the product data
                case SUCCESSFUL:
                    Map<String, Product> products = productResponse.getProductData();
                    // Each product is looked up again by its key to log its title, type, SKU,
                    // price and description.
                    for (String key : products.keySet()) {
                        Product product = products.get(key);
                        LogWrapper.v(logTag, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));
                    }
                    break;
            }
            return null;
        }
    }
}
