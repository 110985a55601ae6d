// Stand-in for Amazon in-app purchasing's UserData (com.amazon.device.iap.model.UserData), which Maven Central
// does not serve; the store's user.
package com.amazon.device.iap.model;

public final class UserData {

    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserData(" + userId + ")";
    }
}
