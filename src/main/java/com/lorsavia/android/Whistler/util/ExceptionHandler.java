package com.lorsavia.android.Whistler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.operations.json.WSBugReportOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSBugReportOperation.BugType;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class implements an uncaught exception handler that sends a bug report
 * for the crash, limited by time restrictions, and then passes the exception on
 * to the previously registered handler.
 * The exception handler should be registered per-process, so for each process and this class 
 * should therefore only be registered once.
 *
 */
public class ExceptionHandler implements UncaughtExceptionHandler {
	/** This tag is used for logging. */
	public static final String TAG = "ExceptionHandler";
	
	/** keys used for the shared prefs */
	private static final String VERSION_KEY = "VERSION";
	/**
	 * The frame index is appended to these keys, e.g. "timeFrameStart0" and "actionsTaken1".
	 */
	private static final String TIME_FRAME_START_KEY = "timeFrameStart";
	private static final String ACTIONS_TAKEN_KEY = "actionsTaken";
	
	/**
	 * When this changes, restoreRestrictions clears the stored counters instead of reading them
	 * under the wrong layout.
	 */
	private static final int RESTRICTION_VERSION = 1;
	private static String PREFS_NAME = "timeRestrictions";
	
	/** Previous exception handler. */
	private static UncaughtExceptionHandler defaultHandler;
	/** The package name of the application. */
	private static String packageName;
	/** The version name of the application. */
	private static String versionName;
	/** The version name of the Android OS. */
	private static String osVersion;
	/** device information */
	private static Map<String, String> deviceInfo = new HashMap<String, String>();
	
	private static TimeRestriction timeRestriction;
	
	static{
		// 86400 seconds is one day and 604800 one week: at most 2 reports a day and 4 a week.
		timeRestriction = new TimeRestriction(new RestrictionFrame[]{
				new RestrictionFrame(86400, 2, "Max 2 bugs a day."),
				new RestrictionFrame(604800, 4, "Max 4 bugs a week")
		});
	};

	/**
	 * Registers the default uncaught exception handler.
	 * @param context The Context instance used to read the package information. 
	 * @return <code>true</code> if handler was registered, otherwise <code>false</code>
	 */
	public static boolean register(Context context) {
		boolean registered = false; 
    	// Only the first call installs the handler. Otherwise this handler would be saved as its
    	// own previous handler.
    	if (defaultHandler == null) {
    		LogWrapper.d(TAG, "Register exception handler");
    		// Saved before the replacement so every crash still reaches the previous handler.
    		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    		
    		// Load up any previous date if there is any in sharedPrefs
    		restoreRestrictions();
    		
    		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

    		/** Create report parameters. */
    		PackageManager pm = context.getPackageManager();
    		try {
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				
    			packageName = packageInfo.packageName;
    			versionName = packageInfo.versionName;
    			osVersion = Build.VERSION.RELEASE;
    			
    			deviceInfo.put("pVersion", packageInfo.versionName);
    			deviceInfo.put("pName", packageInfo.packageName);
    			deviceInfo.put("model", Build.MODEL);
    			deviceInfo.put("manufacturer", Build.MANUFACTURER);
    			deviceInfo.put("osVersion", Build.VERSION.RELEASE);
    			deviceInfo.put("board", Build.BOARD);
    			deviceInfo.put("brand", Build.BRAND);
    			deviceInfo.put("device", Build.DEVICE);
    			deviceInfo.put("display", Build.DISPLAY);
    			deviceInfo.put("fingerprint", Build.FINGERPRINT);
    			deviceInfo.put("host", Build.HOST);
    			deviceInfo.put("id", Build.ID);
    			deviceInfo.put("model", Build.MODEL);
    			deviceInfo.put("product", Build.PRODUCT);
    			deviceInfo.put("tags", Build.TAGS);
    			deviceInfo.put("time", ""+Build.TIME);
    			deviceInfo.put("type", Build.TYPE);
    			deviceInfo.put("user", Build.USER);
			} catch (NameNotFoundException e) {
				// The handler stays registered with null names and partial device info when the
				// package lookup fails.
				e.printStackTrace();
			}
    		
    		LogWrapper.d(TAG, deviceInfo.toString());
    		
    		registered = true;
    	}
    	
    	return registered;
	}
	
	/**
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			
			LogWrapper.i(TAG, "Unhandled exception on " + thread);
			LogWrapper.i(TAG, deviceInfo.toString());
	    	
			Context context = LorsaviaApplication.getAppContext();
			/*If we are using the dev profile we don't send exceptions*/
			if(!context.getString(R.string.profile).equalsIgnoreCase("dev")){
				//Check to see if any restrictions have come into play
				//to stop us from sending bug reports.
				RestrictionFrame restrictionFrame = timeRestriction.checkRestriction();
				
				if(restrictionFrame == null){
					
					String stackTrace = StackTracePrinter.getStackTrace(e);
					
					/** Gather some human readable data */
					String shortError = e.getClass().toString();
					if (e.getCause() !=  null) {
						shortError += " caused by " + e.getCause().getClass().toString();
					}
					
					WSBugReportOperation.createBugReportOperation(context, packageName, versionName, 
	    					osVersion, shortError, ExceptionHandler.getDeviceInfo() + " -> " + stackTrace, BugType.EXCEPTION);
					
	                //Save the time of the present bug report in restriction TimeFrames.
	                timeRestriction.doAction();
	                saveRestrictions();
				}else{
					LogWrapper.i(TAG, "Cannot send anymore crashes: " + restrictionFrame.getNote());
				}
			}else{
				LogWrapper.d(TAG, "Not sending exception to bug log because we are using the dev profile");
			}
    	}
    	catch (Exception exception) {
    		// A failure while reporting is only logged, so it cannot replace the original crash.
    		LogWrapper.e(TAG, LogWrapper.getStackTraceString(exception));
    	}
    	finally {
			// Runs on every path, including the dev profile and rate-limited paths.
			defaultHandler.uncaughtException(thread, e);
    	}
	}
	
	public static void saveRestrictions(){
		Context context = LorsaviaApplication.getAppContext();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(VERSION_KEY, RESTRICTION_VERSION);
		
		RestrictionFrame[] timeFrames = timeRestriction.getTimeFrames();
		for(int i = 0; i < timeFrames.length; i++){
			editor.putLong(TIME_FRAME_START_KEY + i, timeFrames[i].timeFrameStart);
			editor.putInt(ACTIONS_TAKEN_KEY + i, timeFrames[i].actionsTaken);
		}
		
		// commit writes synchronously, which matters because the process may end right after the
		// crash is handled.
		editor.commit();
	}
	
	public static void restoreRestrictions(){
		Context context = LorsaviaApplication.getAppContext();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		RestrictionFrame[] timeFrames = timeRestriction.getTimeFrames();

		//if we have an old version of the restrictions they are cleared
		int oldVersion = settings.getInt(VERSION_KEY, 0);
		// A first run reads version 0 and also takes this path; the frames keep their initial
		// values.
		if(oldVersion != RESTRICTION_VERSION){
			LogWrapper.d(TAG, "Old restriction version, removing old time restrictions");
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
		}
		else{
			//Else load the restrictions from prefs
			for(int i = 0; i < timeFrames.length; i++){
				timeFrames[i].timeFrameStart = settings.getLong(TIME_FRAME_START_KEY + i, 0);
				timeFrames[i].actionsTaken = settings.getInt(ACTIONS_TAKEN_KEY + i, 0);
			}
		}
	}
	
	/**
	 * @return a JSONObject holding the deviceInfo.
	 */
	public static JSONObject getDeviceInfo(){
		Context context = LorsaviaApplication.getAppContext();
		if(context != null && context instanceof LorsaviaApplication){
			// Added at report time, not at registration, because it is read from the application
			// context on each call.
			deviceInfo.put("deviceId", ((LorsaviaApplication)context).getStoredDeviceId());
		}
		return new JSONObject(deviceInfo);
	}
}
