// Stand-in for Amazon in-app purchasing's PurchaseResponse (com.amazon.device.iap.model.PurchaseResponse), which Maven Central
// does not serve; the answer to PurchasingService.purchase(sku).
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    /**
     * Amazon's enum also has NOT_SUPPORTED, which this stub cannot report.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        ALREADY_PURCHASED,
        FAILED,
        INVALID_SKU
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    /** The bought item; null unless the status is SUCCESSFUL. */
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(" + requestId + ", " + requestStatus + ", " + userData + ", " + receipt + ")";
    }
}
