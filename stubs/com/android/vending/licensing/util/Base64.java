// Stand-in for the old licensing library's Base64 helper (com.android.vending.licensing.util
// .Base64), which Maven Central does not serve: hands on to java.util.Base64.
package com.android.vending.licensing.util;

public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** Throws IllegalArgumentException if the text is not Base64. */
    public static byte[] decode(String source) {
        // Rejects line breaks, which the library's decoder skips.
        return java.util.Base64.getDecoder().decode(source);
    }
}
