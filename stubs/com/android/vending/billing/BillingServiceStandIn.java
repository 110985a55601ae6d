// Stand-in for the Play Store's in-app billing service, the service the app's IabHelper binds with
// action "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending".
// It sells nothing: billing is supported, each SKU asked for gets made-up details (price $0.99),
// nothing is owned, and every purchase flow ends cancelled, unpaid. Only a test's own call to
// grantNextPurchase() makes the next purchase flow end with a purchase (empty signature), which
// is owned from then on; reset() forgets grants and purchases.
// A test binds it, as nothing in the manifest declares it:
//   shadowOf(app).setComponentNameAndServiceForBindService(
//       new ComponentName(app, BillingServiceStandIn.class),
//       Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
// The purchase flow's PendingIntent starts BillingServiceStandIn.BuyActivity, which finishes at
// once with the purchase result for the activity that launched the flow.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_DEVELOPER_ERROR = 5;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    private static boolean nextPurchaseGranted;
    private static int purchaseCount;
    /** Purchase JSON by SKU, by item type; filled only by granted purchase flows. */
    private static final Map<String, Map<String, String>> owned = new HashMap<String, Map<String, String>>();

    /** Makes the next purchase flow end with a purchase of the SKU asked for instead of cancelled. */
    public static synchronized void grantNextPurchase() {
        nextPurchaseGranted = true;
    }

    /** Back to the start: no grant pending, nothing owned. */
    public static synchronized void reset() {
        nextPurchaseGranted = false;
        owned.clear();
    }

    private static synchronized boolean isOwned(String type, String sku) {
        return owned.containsKey(type) && owned.get(type).containsKey(sku);
    }

    private static synchronized Map<String, String> ownedOfType(String type) {
        Map<String, String> purchases = owned.get(type);
        return purchases == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(purchases);
    }

    /** The result data of one purchase flow: cancelled unless a test granted it. */
    private static synchronized Intent finishPurchase(Intent buyIntent) {
        Intent data = new Intent();
        if (!nextPurchaseGranted) {
            data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
            return data;
        }
        nextPurchaseGranted = false;
        purchaseCount++;
        String type = buyIntent.getStringExtra("type");
        String sku = buyIntent.getStringExtra("sku");
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "standin." + purchaseCount);
            purchase.put("packageName", buyIntent.getStringExtra("packageName"));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
            purchase.put("purchaseToken", "standin-token-" + purchaseCount);
            purchase.put("autoRenewing", "subs".equals(type));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!owned.containsKey(type)) {
            owned.put(type, new LinkedHashMap<String, String>());
        }
        owned.get(type).put(sku, purchase.toString());
        data.putExtra("RESPONSE_CODE", RESPONSE_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // The Play Store signs the purchase data with the app's key; this stub leaves the
        // signature empty.
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && isKnownType(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle answer = new Bundle();
                ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (!isKnownType(type) || skus == null) {
                    answer.putInt("RESPONSE_CODE", RESPONSE_DEVELOPER_ERROR);
                    return answer;
                }
                ArrayList<String> details = new ArrayList<String>();
                try {
                    // Every SKU asked for gets details at one fixed price, where the Play Store
                    // lists only the SKUs it sells, at their set prices.
                    for (String sku : skus) {
                        JSONObject detail = new JSONObject();
                        detail.put("productId", sku);
                        detail.put("type", type);
                        detail.put("price", "$0.99");
                        detail.put("title", sku);
                        detail.put("description", "Made-up details from the billing stand-in");
                        details.add(detail.toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                answer.putInt("RESPONSE_CODE", RESPONSE_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle answer = new Bundle();
                if (!isKnownType(type) || sku == null) {
                    answer.putInt("RESPONSE_CODE", RESPONSE_DEVELOPER_ERROR);
                    return answer;
                }
                if (isOwned(type, sku)) {
                    answer.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
                    return answer;
                }
                Intent buy = new Intent(BillingServiceStandIn.this, BuyActivity.class);
                buy.putExtra("packageName", packageName);
                buy.putExtra("sku", sku);
                buy.putExtra("type", type);
                buy.putExtra("developerPayload", developerPayload);
                answer.putInt("RESPONSE_CODE", RESPONSE_OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = new Bundle();
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> purchases = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                // The continuation token is ignored, so every owned item comes back in one answer
                // and INAPP_CONTINUATION_TOKEN is never set, unlike the Play Store, which can page
                // a long list.
                for (Map.Entry<String, String> purchase : ownedOfType(type).entrySet()) {
                    skus.add(purchase.getKey());
                    purchases.add(purchase.getValue());
                    signatures.add("");
                }
                answer.putInt("RESPONSE_CODE", RESPONSE_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        };
    }

    /** The purchase screen: shows nothing and finishes at once with the flow's result. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = finishPurchase(getIntent());
            setResult(data.getIntExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED) == RESPONSE_OK
                    ? RESULT_OK : RESULT_CANCELED, data);
            finish();
        }
    }
}
