package com.lorsavia.android.Whistler.ecommerce.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the details of the SKUs asked for and the purchases the user
 * owns, each by SKU.
 */
public class Inventory {
    /**
     * One entry per SKU; a later entry for the same SKU replaces the earlier one.
     */
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Whether Google Play returned details for this SKU, i.e. it sells it. */
    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so changes to the list do not reach the inventory.
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
