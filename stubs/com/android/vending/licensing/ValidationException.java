// Stand-in for the old licensing library's ValidationException (com.android.vending.licensing
// .ValidationException), which Maven Central does not serve: an obfuscated value did not check out.
package com.android.vending.licensing;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
