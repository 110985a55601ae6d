/*
 * Forwards web page console output to LogWrapper under a chosen tag, and raises storage quotas
 * when the page's app cache or databases run out of room.
 */
package com.lorsavia.android.Whistler.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import com.lorsavia.android.Whistler.LorsaviaApplication;

/**
 * A Convenience class for WebChromeClients. This passes all console messages through
 * LogWrapper to the Android logging mechanism and doubles requested storage quotas.
 */
public class BrowserWebChromeClient extends WebChromeClient {
    private final String tag;

    public BrowserWebChromeClient(final String tag) {
        this.tag = tag;
    }

    public BrowserWebChromeClient() {
        this.tag = "BrowserWebChromeClient";
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogWrapper.d(tag, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " +
                consoleMessage.sourceId());
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // The debuggable check gates only this older three-argument callback, and it assumes the
        // application context is a LorsaviaApplication.
        if (((LorsaviaApplication)LorsaviaApplication.getAppContext()).isDebuggable()) {
            LogWrapper.d(tag, message + " -- From line " + lineNumber + " of " + sourceID);
        }
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
            WebStorage.QuotaUpdater quotaUpdater) {
        // The new quota is double what is needed, not the old quota: 5 MB required gives 10 MB.
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
            long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The new quota is based on the estimated size alone, ignoring quota and totalQuota: an
        // estimate of 3 MB gives 6 MB.
        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }
}
