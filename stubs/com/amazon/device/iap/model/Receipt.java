// Stand-in for Amazon in-app purchasing's Receipt (com.amazon.device.iap.model.Receipt), which Maven Central
// does not serve; one item the user bought.
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    /**
     * Amazon's Receipt also keeps a cancel date, read with getCancelDate; this stub has only the
     * flag and no date.
     */
    private final boolean canceled;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "Receipt(" + receiptId + ", " + sku + ", " + productType + ", " + purchaseDate
                + (canceled ? ", canceled)" : ")");
    }
}
