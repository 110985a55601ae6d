// Stand-in for the old licensing library's LicenseChecker (com.android.vending.licensing
// .LicenseChecker), which Maven Central does not serve. There is no licence server here, so every
// check is refused: callback.dontAllow() on the main thread, never allow().
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** Nothing is kept: with no server to ask, the policy and the key have no part to play. */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Never reports allow() or applicationError(), whatever the policy.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
