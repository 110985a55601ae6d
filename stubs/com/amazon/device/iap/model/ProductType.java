// Stand-in for Amazon in-app purchasing's ProductType (com.amazon.device.iap.model.ProductType), which Maven Central
// does not serve; the kinds of item the store sells.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
