/*
 * Shows a login page in a WebView with JavaScript enabled. The address comes from the
 * application's current document, with app, platform, version and subscriber parameters added. The
 * service is bound, but its callbacks only log.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.BrowserWebViewClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class UaeLoginActivity extends LorsaviaActivity
{
    private static final String TAG = "UaeLoginActivity";

    private CollectionMetadata collection;

    private WebView         webView;

    final LorsaviaActivity activity = this;

    private LorsaviaApplication application;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadingMessage = R.string.loading_wait_message;
        setContentView(R.layout.uae_login);

        webView = (WebView) findViewById(R.id.uae_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        application = (LorsaviaApplication) getApplication();
        collection = application.getCollection();

        loadLoginPage();
        doBindService();
    }


    @Override
    public void serviceConnected()
    {
    }

    @Override
    public void didFailServiceOperation(WSBase content, int operation)
    {
        LogWrapper.d(TAG, "didFailServiceOperation " + operation + content);
    }

    @Override
    public void didFinishServiceOperation(WSBase content, int operation)
    {
        LogWrapper.d(TAG, "didFinishServiceOperation" + operation + content);
    }

    private void loadLoginPage() {
        String url = application.getCurrentDocument().getUaeLoginUrl();

        // ...&app=true&platform=android&subscriberId=123...

        if (!url.contains("?")) {
            url = url + "?app=true&platform=android";
        } else {
            url = url + "&app=true&platform=android";
        }
        // The version is appended only when the URL has none; if the package lookup fails, the
        // page loads without it.
        if(url.indexOf("version=") < 0)
        {
            try {
                url = url + "&version=" + JSONServiceOperation.getVersion(getBaseContext());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The subscriber id is appended as is, and only when it is non-null.
        if (application.getSubscriberId() != null) {
            url = url + "&subscriberId="+application.getSubscriberId();
        }

        BrowserWebViewClient webViewClient = new BrowserWebViewClient(this);
        webViewClient.setOpenUrlsInBrowser(false); // UAE URL must load inside this page
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

        LogWrapper.i(TAG, "Load URL " + url);
        // The loading state is switched on before the request starts and the WebView is shown.
        setLoading(true);
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }
}
