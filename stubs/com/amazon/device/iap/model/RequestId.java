// Stand-in for Amazon in-app purchasing's RequestId (com.amazon.device.iap.model.RequestId), which Maven Central
// does not serve; made by the PurchasingService stand-in for each request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id;

    public RequestId() {
        id = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RequestId && ((RequestId) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
