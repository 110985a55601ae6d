// Stand-in for the old licensing library's AESObfuscator (com.android.vending.licensing
// .AESObfuscator), which Maven Central does not serve. AES-CBC with a key derived (PBKDF2) from the
// salt, the package name and the device id; each text carries a random IV and a marker that
// unobfuscate checks, so a value made with another key or altered is refused.
package com.android.vending.licensing;

import com.android.vending.licensing.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1024;
    private static final int KEY_BITS = 256;
    private static final int IV_LENGTH = 16;
    private static final String MARKER = "obfuscated:";

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION);
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, ITERATIONS, KEY_BITS);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Cannot derive the obfuscation key", e);
        }
    }

    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal((MARKER + original).getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encode(out);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Cannot obfuscate", e);
        }
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(obfuscated);
            if (in.length <= IV_LENGTH) {
                throw new ValidationException("Obfuscated text too short");
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            String plain = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
            if (!plain.startsWith(MARKER)) {
                throw new ValidationException("Obfuscated text does not check out");
            }
            return plain.substring(MARKER.length());
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Obfuscated text is not Base64", e);
        } catch (GeneralSecurityException e) {
            throw new ValidationException("Obfuscated text does not decrypt", e);
        }
    }
}
