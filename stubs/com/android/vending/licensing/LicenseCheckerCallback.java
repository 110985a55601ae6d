// Stand-in for the old licensing library's callback (com.android.vending.licensing
// .LicenseCheckerCallback), which Maven Central does not serve: the answer of LicenseChecker.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** Kinds of error the check can report instead of an answer; this stand-in reports none. */
    public enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
