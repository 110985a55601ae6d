package com.lorsavia.android.Whistler.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import java.util.UUID;

/**
 * This class provides license checks via Google servers. The {@link LicenseChecker}
 * implementation is provided out-of-the-box by Google.
 * 
 *
 */
public class GoogleLicensingHandler {
    // The public key belonging to the publisher account
    private static final String PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
    // 20 random bytes used as salt for the obfuscator
    private static final byte[] OBFUSCATION_SALT = new byte[] { 0, 0,
    	    0, 0, 0, 0, 0, 0, 0, 0,
    	    0, 0, 0, 0, 0, 0, 0, 0,
    	    0, 0 };
    /** Name of the shared preferences that cache the license check. */
    public static final String PREFERENCES = "articleName";
    /** The data Google license check cache prefs storage key to store
     * the user ID. */
    public static final String ACCESS_KEY = "collectionName";
    /** The data Google license check cache prefs storage key to store
     * the obfuscated user ID. */
    public static final String OBFU_ACCESS_KEY = "issueIdentifier";
    /** This tag is used for logging. */
	private static final String LOG_TAG = "GLH";
    
    private Activity activity;
    private Obfuscator obfuscator;
    private LicenseCheckerCallback licenseCallback;
    private LicenseNotifier notifier;
    
    /**
     * Creates an instance to use in license checking.
     * @param activity The activity this uses in licence check.
     * @param notifier The instance to receive callbacks when allowed or
     * disallowed.
     */
    public GoogleLicensingHandler(Activity activity, LicenseNotifier notifier) {
    	this.activity = activity;
    	this.notifier = notifier;
    }
	
    /** Checks licensing, using the cached license when available. */
	public void checkLicensing(){
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), 
				Settings.Secure.ANDROID_ID);

		obfuscator = new AESObfuscator(OBFUSCATION_SALT, 
				activity.getPackageName(), deviceId);

		// A valid cached license skips the server check entirely.
		if (isCachedLicense()) {
			notifier.onAllowed();
		}
		else {
			/**
			 * Instantiate a new LicenseChecker and a ServerManagedPolicy and call checkAccess();
			 */
			licenseCallback = new LicenseCacheCallback();
			LicenseChecker licenseChecker = new LicenseChecker(activity, 
					new ServerManagedPolicy(activity, obfuscator), PUBLIC_KEY);
			licenseChecker.checkAccess(licenseCallback);
		}
	}
	
	public boolean isCachedLicense() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, 0);
		
		if (!prefs.contains(ACCESS_KEY) || !prefs.contains(OBFU_ACCESS_KEY))
			return false;
		
		String userId = prefs.getString(ACCESS_KEY, "");
		String encUserId = prefs.getString(OBFU_ACCESS_KEY, "");
		try {
			return userId.equals(obfuscator.unobfuscate(encUserId));
		}
		catch (ValidationException e) {
			e.printStackTrace();
		}
		
		return false;
	}

    /**
     * Callback for the license check result; caches the license when
     * allowed and falls back to the cached license otherwise.
     */
    private class LicenseCacheCallback implements LicenseCheckerCallback {
    	public void allow() {
    		SharedPreferences prefs = activity.getSharedPreferences(
    				PREFERENCES, 0);
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		// A fresh ID each time, but existing entries are never overwritten.
    		String userId = UUID.randomUUID().toString();
    		
    		// Write the user ID key to prefs, if its missing.
    		if (!prefs.contains(ACCESS_KEY)) {
    			editor.putString(ACCESS_KEY, userId);
    			editor.commit();
    		}
    		
    		// Write the encoded user ID key to prefs, if its missing.
    		if (!prefs.contains(OBFU_ACCESS_KEY)) {
    			editor.putString(OBFU_ACCESS_KEY, obfuscator.obfuscate(userId));
    			editor.commit();
    		}
    		
    		notifier.onAllowed();
    	}
    	
    	public void dontAllow() {
    		// A denial still allows access when a valid cached license exists.
    		if (isCachedLicense()) {
    			notifier.onAllowed();
    		}
    		else {
    			notifier.onDisallowed();
    		}
    	}
    	
    	public void applicationError(ApplicationErrorCode errorCode) {
    		// Try to see if there's a backup stored.
    		if (isCachedLicense()) {
    			notifier.onAllowed();
    		}
    		else {
    		    LogWrapper.d(LOG_TAG, "Error from server " + errorCode);
    			notifier.onDisallowed();
    		}
    	}
    }

    /**
     * An abstracted notifier that responds when licensing check is completed.
     */
    public static interface LicenseNotifier {
    	public void onAllowed();
    	public void onDisallowed();
    }
}
