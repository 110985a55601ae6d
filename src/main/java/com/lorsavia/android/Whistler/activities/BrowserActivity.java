/*
 * Shows a web page in an in-app browser screen, taking its URL from the intent data when present
 * and otherwise from the application's stored browser URL. Intent URLs are decoded and stripped of
 * the app-browser scheme prefix. They are accepted only for http, https or mailto, or get http
 * added when they have no scheme, and mailto links go to the mail client and end the screen. A
 * custom web view client routes app URLs, audio and video links and tapped anchors, while
 * buildAnchor produces the app-browser links this screen later decodes. Toolbar buttons drive
 * history, reload, close and handing the current page to the system browser.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class BrowserActivity extends LorsaviaActivity {
    private static final String mailtoScheme = "mailto:";
    private static final String logTag = "BrowserActivity";
    private WebView browserView;
    LorsaviaApplication app = null;
    public String currentUrl;

    private Pattern appBrowserPattern;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the progress feature is set
        // up first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        setContentView(R.layout.browser);
        setProgressBarVisibility(true);
        app = (LorsaviaApplication) getApplicationContext();
        String url = app.getBrowserUrl();

        Uri data = getIntent().getData();
        if (data != null) {

            if (appBrowserPattern == null) {
                // Compiled once per activity; it matches the app-browser scheme and '://' only at
                // the very start of the string.
                appBrowserPattern = Pattern.compile("^" + getString(R.string.app_browser) + "://");
            }

            String dataStr = data.toString();

            LogWrapper.d(logTag, "Raw url: " + dataStr);

            // Any '%' triggers a decode of the whole string, undoing the encoding buildAnchor
            // applies; if decoding fails, the raw string is kept.
            if (dataStr.contains("%")) {
                // Appears to be url encoded.
                try {
                    dataStr = URLDecoder.decode(dataStr, "UTF-8");
                    LogWrapper.d(logTag, "Unencoded url: " + dataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A rejected scheme gives null, and the screen closes without loading anything.
            url = toBrowsableUrl(appBrowserPattern.matcher(dataStr).replaceAll(""));
            if (url == null) {
                finish();
                return;
            }
        }
        Tracker.trackPushNotificationEngaged(app.getAndClearNotificationMsg(getIntent()));
        // redirect to native mail client if applicable
        if (url != null && url.startsWith(mailtoScheme)) {
            // if mailto:, redirect to native mail client and kill this activity
            openEmailClient(url);
            finish();
            return;
        }

        // Back button
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browserView.canGoBack()) {
                    browserView.goBack();
                }
            }
        });

        // Forward button
        ImageButton forwardButton = (ImageButton) findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browserView.canGoForward()) {
                    browserView.goForward();
                }
            }
        });
        ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload requests the view's current URL again.
                browserView.loadUrl(browserView.getUrl());
            }
        });

        // Close button
        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button systemBrowserBtn = (Button) findViewById(R.id.browser_button);
        systemBrowserBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUrl != null) {
                    if ((!currentUrl.startsWith("http://")) && (!currentUrl.startsWith("https://"))) {
                        currentUrl = "http://" + currentUrl;
                    }
                    app.setBrowserUrl(currentUrl);
                    app.savePrefs();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                    startActivity(i);
                }
            }
        });

        browserView = (WebView) findViewById(R.id.browser_view);
        browserView.getSettings().setJavaScriptEnabled(true);
        browserView.getSettings().setLoadWithOverviewMode(true);
        browserView.getSettings().setUseWideViewPort(true);
        browserView.getSettings().setBuiltInZoomControls(true);
        browserView.setWebChromeClient(new BrowserWebChromeClient(logTag) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                String browserUrl = app.getBrowserUrl();
                setTitle(browserUrl);
                // WebView reports progress from 0 to 100 while window progress runs from 0 to
                // 10000, so 50 becomes 5000. The title shows the stored browser URL, which changes
                // only when an anchor is followed.
                setProgress(newProgress * 100);
            }
        });
        browserView.setWebViewClient(new BrowserViewClient());

        // Now load up page
        browserView.loadUrl(url);
        browserView.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // WebView's onPause is called by reflection, and any failure, such as the method being
            // absent, is ignored.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(browserView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The same reflective call as in onPause, for onResume, with failures likewise
            // ignored.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(browserView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web view's history first and leaves the screen only when there is no
        // history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browserView.canGoBack()) {
            browserView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static String buildAnchor(String url, String linkText) {
        String build = android.os.Build.VERSION.RELEASE;
        String dest;
        try {
            dest = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e1) {
            dest = url;
        }

        // on 2.1 the encoded url is used without the app browser scheme
        if (build == null || !build.startsWith("2.1")) {
            dest = LorsaviaApplication.getAppContext().getString(R.string.app_browser) + "://" + dest;
        }

        return "<a href=\"" + dest + "\">" + linkText + "</a>";
    }

    private static String toBrowsableUrl(String url) {
        if (url == null) {
            return null;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return "http://" + url;
        }
        scheme = scheme.toLowerCase(Locale.US);
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto")) {
            return url;
        }
        return null;
    }

    private boolean isAppUrl(String url) {
        String appUrl = getString(R.string.app_url);
        // Underscores are removed from the app URL string before the prefix match.
        return (url != null && appUrl != null && url.startsWith(appUrl.replaceAll("_", "")));
    }

    private class BrowserViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;

            WebView.HitTestResult result = view.getHitTestResult();
            // An app URL closes the browser and returns false, leaving the load to the view.
            if (isAppUrl(url)) {
                finish();
                override = false;
            } else if (url.endsWith(".mp3")) {
                // handle mp3 streaming audio
                override = true;
                // Suffix matches are case-sensitive; matching media is handed to an external
                // player and this view does not load it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                view.getContext().startActivity(intent);
            } else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
                // handle mp4 streaming
                override = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                view.getContext().startActivity(intent);
            } else {
                // Only taps on links or linked images are handled here: they are recorded as the
                // browser URL and loaded in this view, while other navigations fall to the default
                // handling.
                if ((result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
                        || (result != null && result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    if (url.startsWith(mailtoScheme)) {
                        // is the link a mailto: url?
                        // if mailto:, redirect to native mail client and kill this activity
                        override = true;
                        openEmailClient(url);
                        finish();
                    } else {
                        app.setBrowserUrl(url);
                        override = true;
                        view.loadUrl(url);
                    }
                } else {
                    override = super.shouldOverrideUrlLoading(view, url);
                }
            }
            return override;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start updates the URL that the system-browser button hands on.
            currentUrl = url;
        }
    }

    @Override
    public void didFailServiceOperation(WSBase responseData, int operationType) {
    }

    @Override
    public void didFinishServiceOperation(WSBase responseData, int operationType) {
    }
}
