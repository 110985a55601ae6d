/*
 * Tests an in-app subscription purchase from its start to the server report. The test resets
 * PurchaseHelper's restored products and the purchasing service, sets a subscriber and an earlier
 * user id, and builds the tab host. It then registers an AmazonPurchaseObserver, queues a test
 * receipt and starts the purchase. One POST to WSInAppPurchase must name the new current user, the
 * product and the request id. The user change must lead to a restore request and an offset flag
 * stored in preferences named by the user id, not in the app's own preferences.
 */
package com.lorsavia.android.Whistler.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

public class AmazonPurchaseObserverTest extends AppHost {

    private static final String SUBSCRIPTION = "com.lorsavia.weekly.subscription.monthly";

    /**
     * Both kinds of match filter on HTTP method; with a null mode, requests are matched by having
     * a userId, otherwise by their mode parameter.
     */
    private static List<ContentServer.Request> purchases(String method, String mode) {
        return ContentServer.requests("WSInAppPurchase").stream()
                .filter(r -> r.method.equals(method) && (mode == null ? r.param("userId") != null : mode.equals(r.param("mode"))))
                .collect(Collectors.toList());
    }

    @Test
    public void aPurchaseIsReportedForTheCurrentUserAndRestoredFromTheUpdates() {
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        PurchaseHelper helper = PurchaseHelper.getInstance();
        helper.restoredProductList.clear(); // the helper lives as long as the process
        // Resets the purchasing service's test state before this test queues its own receipt.
        PurchasingService.resetForTest();
        lorsavia.setSubscriberId("S1001");
        // A different earlier id lets the test see the purchase replace it.
        lorsavia.setAmazonUserId("an-earlier-user");
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null && helper.getSubscriptionProduct() != null));

        // as LibraryActivity.onStart does on Amazon builds
        LibraryActivity library = (LibraryActivity) tabs.getLocalActivityManager().getActivity("library");
        AmazonPurchaseObserver observer = new AmazonPurchaseObserver(library, library.getLorsaviaService());
        PurchasingService.registerListener(library.getApplicationContext(), observer);
        Receipt receipt = PurchasingService.newTestReceipt(SUBSCRIPTION, ProductType.SUBSCRIPTION);
        PurchasingService.queueTestReceipt(receipt);
        helper.initiateAmazonPurchase(SUBSCRIPTION);

        assertTrue(waitFor(() -> purchases("POST", null).size() == 1));
        ContentServer.Request purchase = purchases("POST", null).get(0);
        String userId = lorsavia.getAmazonUserId();
        assertNotNull(userId);
        assertNotEquals("an-earlier-user", userId);
        assertEquals(userId, purchase.param("userId"));
        assertEquals(SUBSCRIPTION, purchase.param("productId"));
        // The transaction id sent is the first request id the helper recorded.
        assertEquals(helper.requestIds.keySet().iterator().next().toString(), purchase.param("transactionId"));

        // the changed user asks for the purchase updates, which restore the subscription
        assertTrue(waitFor(() -> purchases("GET", "restore").size() == 1));
        assertEquals(SUBSCRIPTION, purchases("GET", "restore").get(0).param("productId"));
        // The flag is read from preferences named by the new user id; the wait shows only that the
        // key exists, and the next line checks its value.
        assertTrue(waitFor(() -> app.getSharedPreferences(userId, Context.MODE_PRIVATE).contains("offset")));
        assertTrue(app.getSharedPreferences(userId, Context.MODE_PRIVATE).getBoolean("offset", false));
        assertFalse(app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).contains("offset"));
    }
}
