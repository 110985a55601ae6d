package com.lorsavia.android.Whistler.ecommerce.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: the fields are read from the purchase JSON, which is
 * kept as it came, with its signature, for the server to check.
 */
public class Purchase {
    String itemType;
    String orderId;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    boolean autoRenewing;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // The JSON is kept exactly as received, since the signature covers these exact characters.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Only JSON that is not an object throws. A missing field reads as "", 0 or false.
        JSONObject o = new JSONObject(originalJson);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Play names the token "purchaseToken"; "token" is taken when it is there.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    /** "inapp" or "subs". */
    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public boolean getAutoRenewing() {
        return autoRenewing;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
