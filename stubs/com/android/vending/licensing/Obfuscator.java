// Stand-in for the old licensing library's Obfuscator (com.android.vending.licensing.Obfuscator),
// which Maven Central does not serve: turns stored values into text only this app on this device
// can read back.
package com.android.vending.licensing;

public interface Obfuscator {

    String obfuscate(String original);

    /** Throws ValidationException if the text was not made by obfuscate with the same key. */
    String unobfuscate(String obfuscated) throws ValidationException;
}
