/*
 * Serializable record of one store product tied to a document, carried inside DocumentProductData
 * groups; every field is a plain property with no checks.
 */
package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * One store product (SKU); productType is "subscription" or "single_issue".
 */
public class InAppProductData implements Serializable {

    private String productId;
    /**
     * A plain string rather than an enum, so a type name outside the two listed still loads here
     * unchanged.
     */
    private String productType;
    private String basename;
    private String documentUrl;
    /**
     * Defaults to 0 when not set, so a product without an id reads as document 0.
     */
    private int documentId;

    /**
     * Explicit no-argument constructor that leaves every string null and documentId at 0.
     */
    public InAppProductData() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getBasename() {
        return basename;
    }

    public void setBasename(String basename) {
        this.basename = basename;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }
}
