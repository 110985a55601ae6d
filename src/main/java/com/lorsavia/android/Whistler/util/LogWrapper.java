package com.lorsavia.android.Whistler.util;

import android.util.Log;

/**
 * A wrapper around {@link Log} that allows execution of log statements
 * to be controlled from a central location and globally on or off.
 *
 */
public class LogWrapper {

    /** Globally on/off switch for log output. */
    public static boolean isDebug = false;

    /**
     * Creating an instance switches log output off.
     */
    public LogWrapper() {
        // isDebug is static, so creating any instance turns off output for all callers.
        isDebug = false;
    }

    /**
     * Keeps the first 23 characters of tags longer than 23 characters.
     */
    private static String truncateTag(String tag) {
        // Log.isLoggable rejects tags longer than 23 characters on older Android versions.
        int maxLen = 23;
        if (tag.length() > maxLen) {
            tag = tag.substring(0, maxLen);
        }
        return tag;
    }
    
    /**
     * Sends a debug log message.
     * @param tag Used to identify the source of a debug message.
     * @param msg The message you would like logged.
     * @see Log#d(String, String)
     */
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(truncateTag(tag), msg);
        }
    }
    
    /**
     * Sends an information log message.
     * @param tag Used to identify the source of a information message.
     * @param msg The message you would like logged.
     * @see Log#i(String, String)
     */
    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(truncateTag(tag), msg);
        }
    }
    
    /**
     * Sends an error log message.
     * @param tag Used to identify the source of an error message.
     * @param msg The message you would like logged.
     * @see Log#e(String, String)
     */
    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(truncateTag(tag), msg);
        }
    }
    
    /**
     * Sends a verbose log message.
     * @param tag Used to identify the source of an verbose message.
     * @param msg The message you would like logged.
     * @see Log#v(String, String)
     */
    public static void v(String tag, String msg) {
    	// Needs both the global switch and a per-tag verbose level enabled on the device.
    	if (isDebug && Log.isLoggable(truncateTag(tag), Log.VERBOSE)) {
            Log.v(truncateTag(tag), msg);
        }
    }

    /**
     * Sends a warning log message.
     * @param tag Used to identify the source of a warning message.
     * @param msg The message you would like logged.
     * @see Log#w(String, String)
     */
    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(truncateTag(tag), msg);
        }
    }

    /**
     * Handy function to get a loggable stack trace from an Exception.
     * @param tr An exception to log.
     * @see Log#getStackTraceString(Throwable)
     */
    public static String getStackTraceString(Exception tr) {
    	return Log.getStackTraceString(tr);
    }

    /**
     * Sends an error log message and logs the exception.
     * @param tag Used to identify the source of an error message.
     * @param msg The message you would like logged.
     * @param ex an exception to log
     * @see Log#e(String, String, Throwable)
     */
    public static void e(String tag, String msg, Exception ex) {
        // Unlike e(tag, msg), this and w(tag, msg, ex) log even when isDebug is false.
        Log.e(truncateTag(tag), msg, ex);
    }

    /**
     * Sends a warning log message and logs the exception.
     * @param msg The message you would like logged.
     * @param ex An exception to log
     */
    public static void w(String tag, String msg, Exception ex) {
        Log.w(truncateTag(tag), msg, ex);
    }

    /**
     * Handy function to get a loggable stack trace from a Throwable
     * @param tr An exception to log
     */
    public static String getStackTraceString(Throwable tr) {
    	return Log.getStackTraceString(tr);
    }
}
