/*
 * Encrypts and decrypts strings and streams with one AES key per process, derived from a built-in
 * password, the device id from AuthenticationHelper and a salt kept in the application's
 * preferences. getSecret builds and caches that key, and getEncryptCipher and getDecryptCipher
 * wrap it in AES ciphers. encryptString, decryptString, encryptFile and decryptFile use those
 * ciphers. Strings travel as Base64 text of the cipher bytes: they are padded with zero bytes
 * before encryption and stripped of them after decryption. getSHAHash and xor are shared helpers
 * that AuthenticationHelper also uses to build its request hash and combined key.
 */
package com.lorsavia.android.Whistler.auth;

import com.android.vending.licensing.util.Base64;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.util.LogWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {

    private static final String TAG = "EncryptionHelper";

    public static boolean ENCRYPT_FILES = true;

    static final byte[] keyPartOne = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
			'D', 'E', 'R', '_', 'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', 'O', 'N', 'E' };
	static final byte[] keyPartTwo = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };
	/**
	 * Combined once when the class loads; getSecret appends the device id to it before hashing.
	 */
	public static final String pwd = xor(keyPartOne, keyPartTwo);
	
	/**
	 * A ThreadLocal returns only what the same thread stored, so both ciphers are filled for the
	 * thread that runs the constructor, and other threads get null from get().
	 */
	private final ThreadLocal<Cipher> encryptCipher = new ThreadLocal<Cipher>();

	private final ThreadLocal<Cipher> decryptCipher;
	
	private static SecretKeySpec cachedSecretKey = null;

    public EncryptionHelper() {
	    encryptCipher.set(getEncryptCipher());

	    // The field must be assigned before getDecryptCipher runs because that method reads it;
	    // its get() is still null at this point, so a new cipher is built.
	    decryptCipher = new ThreadLocal<Cipher>();
	    decryptCipher.set(getDecryptCipher());
    }
    
    /**
     * Builds a new encrypt-mode cipher on every call. Any failure, including a key that cannot be
     * built, is printed and yields null, which sends callers such as encryptString into their
     * catch block.
     */
    public static Cipher getEncryptCipher() {
    	Cipher c = null;
    	try {
			SecretKey sk = getSecret();
			c = createAesCipher();
    		c.init(Cipher.ENCRYPT_MODE, sk);    		
    	} catch (Exception e) {
			e.printStackTrace();
			c = null;
    	}
    	return c;
    }
    
    public Cipher getDecryptCipher() {
    	Cipher c = null;
		try {
	    	// Reuses the cipher this thread stored, if any; otherwise builds a new one without
	    	// storing it.
	    	if ((decryptCipher != null) && (decryptCipher.get() != null)) {
	    		c = decryptCipher.get();
	    	} else {
				SecretKey sk = getSecret();
				c = createAesCipher();
	    		c.init(Cipher.DECRYPT_MODE, sk);    		
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
    	return c;
    }
    
    private static Cipher createAesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    	return Cipher.getInstance("AES");
    }
    
    /**
     * After the first successful build the cached key is returned, so later changes to the device
     * id or the stored salt do not change the key while the process lives.
     */
    public static SecretKey getSecret() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException {
    	SecretKeySpec sk;
    	if (cachedSecretKey != null) {
    		sk = cachedSecretKey;
    	} else {
			byte[] key = null;
	    	byte[] salt = null;
	    	String pwdhash = pwd+AuthenticationHelper.getDeviceId();
	    	String st = "";
	    	try {
	    		LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
	        	st = app.getSalt();
	    		// The salt is created only once, as 4 random bytes stored Base64-encoded in the
	    		// preferences, so the same key can be rebuilt after a restart.
	    		if (st == null) {
	        	    LogWrapper.d(TAG, "generating new salt ");
	    	        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	    			byte[] newSalt = new byte[4]; // 32 bit salt
	    			sr.nextBytes(newSalt);
					st = Base64.encode(newSalt);
					app.setSalt(st);
					app.savePrefs();
					salt = newSalt;
				} else {
					salt = Base64.decode(st);
				}
	    		LogWrapper.d(TAG, "salt: "+st);

			} catch (Exception e) {
				// If reading or storing the salt throws before it is assigned, salt stays null and
				// the digest below covers only the password and device id.
				e.printStackTrace();
			} 
	    	boolean ok = false;
			MessageDigest md = null;
	    	try {
	    		md = MessageDigest.getInstance("SHA256");
	    	} catch (Exception noSha256) {
	    		try {
		    		md = MessageDigest.getInstance("SHA128");		    			
	    		} catch (Exception noSha128) {
	    		}
	    	}
	    	// The salt is hashed first, then the password plus device id.
	    	if (md != null) {
	    		try {
	    			md.reset();
	    			if (salt != null) {
	    				md.update(salt);
	    			}
	    			md.update(pwdhash.getBytes("UTF-8"), 0, pwdhash.length());
					key = md.digest();
					ok = true;
	    		} catch (Exception digestFailed) {
	    		}
    		}
			// If no digest could be created or hashing threw, the raw UTF-8 bytes of the salt text
			// followed by the password and device id are used as the key material.
			if (!ok) {
				String s = st+pwdhash;
				key = s.getBytes("UTF-8");
			}
			// create 32 byte key (256 bits)
			byte[] k = new byte[32]; 
			// A key that isn't 32 bytes is cut or padded to 32. For example, a 20-byte key keeps
			// its 20 bytes and bytes 20 to 31 are set to 1, while a 40-byte key keeps only its
			// first 32.
			if (key.length != 32) {
				for (int i=0; i<k.length; i++) {
					if (key.length > i)
						k[i] = key[i];
					else
						k[i] = 1; // fill out to 32 bytes
				}
				// key is now 32 bytes
				key = k;
			}
			cachedSecretKey = new SecretKeySpec(key, "AES");
			sk = cachedSecretKey;
    	}
    	return sk;    	
    }

	/**
	 * Synchronized on this helper. On any failure the original text is returned unchanged, so the
	 * result alone doesn't show whether encryption happened.
	 */
	public synchronized String encryptString(String unencrypted) {
    	String result = unencrypted;
    	try {
    		// short strings are padded to 128 bytes with zeros, which decryptString strips again
    		byte[] unenc = unencrypted.getBytes("UTF-8");
    		// For example, "abc" becomes 3 bytes followed by 125 zero bytes; input of 128 bytes or
    		// more is encrypted as is.
    		if (unenc.length < 128) {
    			byte[] t = new byte[128];
    			for (int i=0; i<t.length; i++) {
    				if (i < unenc.length) {
    					t[i] = unenc[i];
    				} else {
    					t[i] = '\0';
    				}
    			}
    			unenc = t;
    		}

    		Cipher cipher = getEncryptCipher();
			byte[] encrypted = cipher.doFinal(unenc);
			result = Base64.encode(encrypted);
    	} catch (Exception e ) {
			LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
    	}
    	return result;
    }

	/**
	 * Returns the input unchanged on any failure, such as text that isn't Base64 or wasn't
	 * encrypted with this key.
	 */
	public synchronized String decryptString(String encrypted) {
    	String result = encrypted;
    	try {
    		byte[] encbytes = Base64.decode(encrypted);

    		Cipher cipher = getDecryptCipher();
			byte[] bytes = cipher.doFinal(encbytes);
			int length = bytes.length;
			// Drops every trailing zero byte. This removes the padding added by encryptString, but
			// it also removes any zero bytes the original text ended with.
			while (length > 0 && bytes[length - 1] == '\0') {
				length--;
			}
			result = new String(bytes, 0, length, "UTF-8");
    	} catch (Exception e ) {
			LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
    	}
    	return result;
    }

    /**
     * Produce a string of randomly chosen characters.
     * 
     * @param sr an initialized secureRandom 
     * @param count number of characters in the result
     * 
     * @return a new string
     */
    public static String generateRandomString(SecureRandom sr, int count) {
    	// 62 characters, each picked with equal chance by nextInt; a count of 0 gives an empty
    	// string.
    	String alphanumeric = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[] chars = new char[count];

        for (int i = 0; i < count; ++i)
            chars[i] = alphanumeric.charAt(sr.nextInt(alphanumeric.length()));

        return new String(chars);
    }

    /**
     * Copies the input through the cipher in 1024-byte chunks. Errors are only logged as warnings,
     * so the output may be left partial.
     */
    public static void encryptFile(InputStream input, OutputStream output, 
    		Cipher cipher) {
    	CipherOutputStream encrypted = null;
    	try {
			LogWrapper.d(TAG, "Encrypting "+output.toString());

	        byte[] buffer = new byte[1024];
	        int bytesRead;
        	encrypted = new CipherOutputStream(output, cipher);
			while ((bytesRead = input.read(buffer)) >= 0) {
				encrypted.write(buffer, 0, bytesRead);
			}
			LogWrapper.d(TAG, "Encrypted "+encrypted.toString());
		} catch (Exception ex) {
			LogWrapper.w(TAG, ex.getMessage());
		} finally {
			try {
				// closing the cipher stream writes the final block
				if (encrypted != null) {
					encrypted.close();
				} else {
					// Without a cipher stream the raw output is closed directly. The input is
					// closed in both cases, and errors on close are ignored.
					output.close();
				}
				input.close();
			} catch (IOException ex) {}
		}
    }
    
    
    /**
     * Streams the input through the cipher in 1024-byte chunks. The output is closed only when
     * copying finishes, and an IOException is ignored without logging.
     */
    public static void decryptFile(InputStream input, OutputStream output, 
    		Cipher cipher) {
    	try {
    		byte[] buffer = new byte[1024];
    		InputStream is = new CipherInputStream(input, cipher);
    		int len;
    		while((len = is.read(buffer)) >= 0) {
    			output.write(buffer, 0, len);
    		}
    		output.close();
    	} catch(IOException ioe) {
    		
    	}
    }
    
    /**
     * Writes two lowercase hex digits per byte, high nibble first. For example, byte 0xA5 is
     * shifted right by 4 and masked to give 'a', then masked unshifted to give '5'.
     */
    private static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) { // For each byte
                // Get each 4-bit nibble (high first), convert to hex, and append
                for (int j = 4;; j -= 4) {
                        // The mask also drops the sign bits that a negative byte gains when it is
                        // widened to int before the shift.
                        int nibble = (bytes[i] >>> j) & 0x0f;
                        if (nibble >= 0 && nibble <= 9)
                                sb.append((char) ('0' + nibble));
                        else
                                sb.append((char) ('a' + (nibble - 10)));
                        if (j == 0)
                                break;
                }
        }
        return sb.toString();
    }


	/**
     * Create a hexadecimal SHA hash of the provided string.
     * 
     * @param s
     * @return
     */
    public static String getSHAHash(String s) {
		// Uses SHA-1, so a successful result is 40 hex characters; any failure is logged and
		// returns null.
		String result = null;
    	try {
    		MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(s.getBytes("UTF-8"), 0, s.length());
			result = toHexString(md.digest());
		} catch (Exception e) {  
			LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
			result = null;
		} 
		return result;
    }
    
    public static String xor(byte[] b1, byte[] b2) {
    	// The result has b1's length, so b2 must be at least as long. The combined bytes are read
    	// back as UTF-8, and null is returned only if that encoding is unsupported.
    	byte[] result = new byte[b1.length];
    	for (int i=0; i<b1.length; i++ ) {
    		result[i] = (byte)(b1[i] ^ b2[i]);
    	}
    	String s = null;
    	try {
    		s = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return s;
    }
    
    public static String xor(String s1, String s2) {
    	// Falls back to s1 unchanged if UTF-8 encoding fails.
    	String result = s1;
    	try {
			result = xor(s1.getBytes("UTF-8"), s2.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    public static void printBytes(byte[] b) {
    	StringBuilder sb = new StringBuilder();
    	for (int i=0; i<b.length; i++) {
    		// Each byte is logged as a signed decimal, so 0xFF prints as -1.
    		sb.append((int)b[i]+" ");
    	}
		LogWrapper.d(TAG, "BYTES: "+sb.toString());
    }
}
