/*
 * Logs the user in through a referrer website by loading the current document's referrer URL in a
 * WebView and granting timed access once the browser reaches one of the document's success URLs.
 * The referrers come from full DocumentDetails. These are taken from the in-memory cache, or
 * requested from the service when absent: didFinishServiceOperation launches the browser when they
 * arrive, and didFailServiceOperation closes the activity. Each page start is checked against the
 * success URL patterns. A match stores an access end date, finishes any activity that requested
 * authorization, flags a login state change and closes this activity. setupBrowserView runs before
 * launchRefUrlBrowser, which relies on the WebView it looks up.
 */
package com.lorsavia.android.Whistler.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.DocumentReferrer;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Calendar;
import java.util.List;

public class RefUrlLoginActivity extends LoginActivity {
    private static final String TAG = "RefUrlLoginActivity";
    /**
     * URL of the first referrer, the only one loaded; success URLs and expiration days are taken
     * from every referrer.
     */
    private String referrerUrl;
    /**
     * Parallel with expirationDays: the success URL at index i pairs with the day count at the
     * same index, both filled in referrer order.
     */
    private String[] successUrls;
    private int[] expirationDays;

    private WebView webView;

    /**
     * Reference to this activity for the anonymous and inner clients below.
     */
    final LorsaviaActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingMessage = R.string.loading_wait_message;

        if (document == null) {
            document = getLorsaviaApp().getCurrentDocument();
        }

        // Only DocumentDetails carry referrers, so a plain metadata object is replaced by the
        // cached details when the application holds them.
        if (!(document instanceof DocumentDetails)) {
            // check if we have a full document details object in memory cache
            DocumentDetails documentDetails = getLorsaviaApp().getDocumentDetails(document);
            if (documentDetails != null) {
                document = documentDetails;
            }
        }
        // The browser view is set up on both branches, so the WebView already exists if the
        // details arrive later.
        this.setupBrowserView();

        if (prepareRefUrlBrowserLaunch()) {
            launchRefUrlBrowser();
        }
        else {
            LogWrapper.d(TAG, "need DocumentDetails");
            // Falls back to the service of the activity that requested authorization when this
            // activity has none yet.
            if (lorsaviaService == null && getLorsaviaApp().getRequestingAuthorizationActivity() != null) {
                lorsaviaService = getLorsaviaApp().getRequestingAuthorizationActivity().getLorsaviaService();
            }
            requestDocumentDetails(document, true);
            setLoading(true);
        }
        doBindService();
    }

    @Override
    public void serviceConnected() {
        // isLoading stays true until the details arrive or fail, so a service that connects while
        // they are outstanding triggers the request again.
        if (isLoading()) {
            requestDocumentDetails(document, true);
        }

    }
    
    /**
     * Returns true only when document is a DocumentDetails with at least one referrer, and then
     * fills referrerUrl and the parallel arrays; for example, two referrers give arrays of length
     * 2 and referrerUrl from the first. On false, the fields keep their earlier values.
     */
    private boolean prepareRefUrlBrowserLaunch() {
        boolean retVal = false;
        if (document != null && document instanceof DocumentDetails &&
                ((DocumentDetails) document).getReferrers() != null &&
                ((DocumentDetails) document).getReferrers().size() > 0) {
            List<DocumentReferrer> referrers = ((DocumentDetails) document)
                    .getReferrers();
            successUrls = new String[referrers.size()];
            expirationDays = new int[referrers.size()];
            int idx = 0;
            retVal = true;

            referrerUrl = referrers.get(0).getUrl();
            for (DocumentReferrer referrer : referrers) {
                successUrls[idx] = referrer.getSuccessUrl();
                expirationDays[idx++] = referrer.getExpirationDays();
            }
        }
        else {
            Log.e(TAG,
                    "prepareRefUrlBrowserLaunch returning false");
        }
        return retVal;
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int transactionId) {
        LogWrapper.d(TAG, "didFinishServiceOperation" + transactionId + result);
        switch (transactionId) {

        // document details request
        case ServiceOperation.DOCUMENT_ID:

            this.setLoading(false);
            // The result is cast to DocumentDetails; when it carries no referrers, loading is
            // cleared but no page is loaded.
            document = (DocumentDetails) result;
            if (prepareRefUrlBrowserLaunch()) {
                launchRefUrlBrowser();
            }
            break;

        default:
            break;
        }

    }

    @Override
    public void didFailServiceOperation(WSBase result, int transactionId) {
        LogWrapper.d(TAG, "didFailServiceOperation " + transactionId + result);
        // still waiting for the details: without them there is no referrer page to load
        if (isLoading()) {
            this.setLoading(false);
            showToast(R.string.login_unavailable, Toast.LENGTH_LONG);
            finish();
        }
    }

    private void setupBrowserView() {
        // The progress feature is requested before setContentView, because Android rejects window
        // features requested after content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);
        setContentView(R.layout.browser);
        setProgressBarVisibility(true);

        ((ImageButton) this.findViewById(R.id.back_button))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

        ((ImageButton) this.findViewById(R.id.forward_button))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                    }
                });

        ((ImageButton) this.findViewById(R.id.reload_button))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reloads by loading the current URL again, which passes through the
                        // client's success check once more.
                        webView.loadUrl(webView.getUrl());
                    }
                });

        ((Button) this.findViewById(R.id.close_button))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        RefUrlLoginActivity.this.finish();
                    }
                });
        
        //remove browser button for referrer urls
        ((Button) this.findViewById(R.id.browser_button)).setVisibility(View.GONE);

        webView = (WebView) this.findViewById(R.id.browser_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport makes wide referrer pages start zoomed out
        // to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);


    }

    private void launchRefUrlBrowser() {

        // Clients are attached here rather than in setupBrowserView, so the progress title and
        // success checks run only once a referrer URL is known.
        webView.setWebChromeClient(new BrowserWebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress) 
            {
                // Activities and WebViews measure progress with different scales.
                activity.setTitle(referrerUrl);
                // WebView progress runs from 0 to 100, while Activity.setProgress expects 0 to
                // 10000, so 45 becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new RefUrlWebViewClient());
        LogWrapper.d(TAG, " loading url: " + referrerUrl);
        webView.loadUrl(referrerUrl);
        webView.requestFocus();
    }
    
    private boolean isSuccessUrl(String url) {
        boolean retVal = false;
        String finalUrl = url.toLowerCase();
        if (successUrls != null && successUrls.length > 0) {
            int index = 0;
            for (String successUrl : successUrls ){
                successUrl = successUrl.toLowerCase();
                // The trailing star is checked first, so a pattern starred at both ends is treated
                // as a prefix test that keeps its leading "*".
                if (successUrl.endsWith("*")) {
                    retVal = finalUrl.startsWith(successUrl.substring(0, successUrl.length() - 1));
                }
                else if (successUrl.startsWith("*")) {
                    retVal = finalUrl.endsWith(successUrl.substring(1));
                }
                else {
                    retVal = finalUrl.equals(successUrl);
                }
                if (retVal) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.add rolls the month and year over as needed, so 30 days from the
                    // 20th lands in the following month.
                    cal.add(Calendar.DAY_OF_MONTH, expirationDays[index]);
                    getLorsaviaApp().setRefUrlAccessEndDate(cal.getTime());
                    if (getLorsaviaApp().getRequestingAuthorizationActivity() != null) {
                        openArticleList(document);
                    }
                    break;
                }
                index++;
            }
        }
        return retVal;
    }

    /**
     * Builds a long toast from the login_toast layout, centered vertically, with the referrer
     * login title and message.
     */
    public void showSuccessfulLogin() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_toast,
                (ViewGroup) findViewById(R.id.login_toast_root));

        TextView text = (TextView) layout.findViewById(R.id.toast_title);
        text.setText(R.string.login_refurl_successful);

        TextView refText = (TextView) layout.findViewById(R.id.toast_message);
        refText.setText(R.string.subscription_refurl_available);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }


    private class RefUrlWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The check runs when a page starts, so reaching a success URL closes the flow before
            // that page is shown.
            if (isSuccessUrl(url)) {
                showSuccessfulLogin();
                if (getLorsaviaApp().getRequestingAuthorizationActivity() != null) {
                    // Closes the activity that requested authorization and clears the reference,
                    // so later checks find no requester.
                    getLorsaviaApp().getRequestingAuthorizationActivity().finish();
                    getLorsaviaApp().setRequestingAuthorizationActivity(null);
                }
                getLorsaviaApp().setLoginStateChange(true);
                activity.finish();
            }
            else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clears the loading state after every page finishes, including the first referrer
            // page.
            activity.setLoading(false);
        }
    }



}
