package com.lorsavia.android.Whistler.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers for turning stack traces into text.
 */
public class StackTracePrinter {

    private StackTracePrinter() {
    }

    /**
     * Return as a String the stacktrace from a throwable.
     * 
     * @param t the throwable
     * @return String stacktrace
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * Dump the current stack to the log
     */
    public static void dumpStack() {
        try {
        	// Throwing and catching captures the current call stack without stopping the caller.
        	throw new RuntimeException("Dump Stack");
        } catch (RuntimeException e) {
            LogWrapper.e("DUMP STACK", LogWrapper.getStackTraceString(e));
        }
    }
}
