// Stand-in for Amazon in-app purchasing's UserDataResponse (com.amazon.device.iap.model.UserDataResponse), which Maven Central
// does not serve; the answer to PurchasingService.getUserData().
package com.amazon.device.iap.model;

public final class UserDataResponse {

    /**
     * Amazon's enum also has FAILED and NOT_SUPPORTED; here only SUCCESSFUL can be expressed.
     */
    public enum RequestStatus {
        SUCCESSFUL
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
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

    @Override
    public String toString() {
        return "UserDataResponse(" + requestId + ", " + requestStatus + ", " + userData + ")";
    }
}
