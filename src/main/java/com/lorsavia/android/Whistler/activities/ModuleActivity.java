/*
 * Shows a web module in a WebView, loading the URL from the intent extras with a platform
 * parameter added, and keeps the loading indicator up until the first picture is drawn. Links with
 * the custom module scheme are matched by a pattern. A link with nothing after the scheme prefix
 * is swallowed, and an "external" link opens in the browser only when the user tapped an anchor or
 * image anchor. Every other link loads in the WebView. loadModule stores the intent so
 * onConfigurationChanged can rebuild the layout and reload animation modules after rotation.
 * Slideshows and animations in landscape get an extra parameter that drops the ad.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleActivity extends LorsaviaActivity {
    private static final String TAG = "ModuleActivity";

    public static final String DOCUMENT = "DOCUMENT";
    public static final String PAGE = "PAGE";
    public static final String URL = "URL";
    public static final String MODULE_TITLE = "MODULE_TITLE";
    public static final String MODULE_TYPE = "MODULE_TYPE";

    /**
     * Matches the custom scheme at the start of a URL and captures the word after it as the link
     * type; a single optional slash after that word is part of the match.
     */
    public static final Pattern pattern=Pattern.compile("^texteritymodule://(\\w*)/?");

    /**
     * Intent last passed to loadModule, kept so onConfigurationChanged can reload the module from
     * the same extras.
     */
    private Intent intent;
    private WebView webView;
    /**
     * Page label from the extras, passed to both open and link tracking.
     */
    private String pageLabel;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.module);
        setLoading(true);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        
        pageLabel = b.getString(PAGE);
        String url = b.getString(URL);
        String moduleType = b.getString(MODULE_TYPE);
        String moduleTitle = b.getString(MODULE_TITLE);
        
        // Default title given to the tracker when the caller supplies none.
        if (moduleTitle == null)
            moduleTitle = "Untitled";

        Tracker.trackOpenedModule(getLorsaviaApp().getCurrentDocument(),
                                  pageLabel,
                                  moduleTitle,
                                  "",
                                  moduleType);

        // Loading is split into its own method so onConfigurationChanged can repeat it with the
        // stored intent.
        loadModule(getIntent());
    }
    
    private void loadModule(Intent intent)
    {
        this.intent = intent;
        
        Bundle b = this.intent.getExtras();
        
        String url = b.getString(URL);
        String moduleType = b.getString(MODULE_TYPE);

        // Looked up on every call because onConfigurationChanged sets the content view again
        // before reloading, which replaces the WebView.
        webView = (WebView) findViewById(R.id.module_web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSavePassword(true);
        // LOAD_NO_CACHE makes each load go to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        url = StringUtils.addParameterToURL(url, "platform", "android");

        // Applies only in landscape and only to the two module types named, compared ignoring
        // case; after a rotation the reload checks this again for the new orientation.
        if (!isPortraitOrientation() &&
            (moduleType.equalsIgnoreCase("slideshow") || moduleType.equalsIgnoreCase("animation")))
        {
            //remove ad for slideshows and animations in landscape mode
            url = StringUtils.addParameterToURL(url, "ad", "false");        
        }

        LogWrapper.i(TAG, "Loading " + url);

        // The first picture drawn clears the loading indicator; onConfigurationChanged removes
        // this listener before reloading.
        webView.setPictureListener(new WebView.PictureListener()
        {
            @Override
            public void onNewPicture(WebView view, Picture picture)
            {
                setLoading(false);
            }
        });
        
        webView.setWebChromeClient(new BrowserWebChromeClient()
        {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID)
            {
                LogWrapper.i(TAG, sourceID + ":" + lineNumber + " " + message);
            }
        });
        
        webView.setWebViewClient(new WebViewClient() 
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                LogWrapper.d(TAG, "ModuleActivity clicked " + url);

                boolean handledUrl=false;

                Matcher m=pattern.matcher(url);
                String urlType=m.find()?m.group(1):"";
                // Because the pattern is anchored with ^, only a leading prefix is removed, and
                // URLs without the prefix pass through unchanged.
                String processedUrl=m.replaceAll("");

                if(processedUrl.length()==0) 
                {
                    handledUrl=true;
                } 
                else if(urlType.equals("external")) 
                {
                    // The hit test shows whether the navigation came from tapping a link; any
                    // other kind of navigation gives a different type and is dropped.
                    WebView.HitTestResult result = view.getHitTestResult();

                    //open only if a link or an image link (ad) is clicked
                    //otherwise prevent the link from opening
                    if (result.getType()==WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                        result.getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                    {
                        Tracker.trackClickedLink(getLorsaviaApp().getCurrentDocument(), 
                                                 processedUrl, 
                                                 null, 
                                                 null, 
                                                 pageLabel);

                        openBrowser(processedUrl);
                    }
                    // External links are consumed here whether or not they were opened, so the
                    // WebView never loads them itself.
                    handledUrl=true;
                }

                // Returning false lets the WebView load the URL itself, which covers ordinary
                // links and module links of any type other than "external".
                return handledUrl;
            }
        });  

        webView.loadUrl(url);
    }
    
    @Override
    public boolean backPressedOnLoadingDialog()
    {
        // Leaving while the module is still loading stops the timer and closes the whole activity.
        Tracker.stopTimer();
        finish();
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        Tracker.stopTimer();
        
        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Reads the intent stored by loadModule, which onCreate always calls, so the intent is set
        // before any configuration change arrives.
        Bundle b = intent.getExtras();
        String moduleType = b.getString(MODULE_TYPE);
        
        //animations are reloaded after an orientation change
        if (moduleType != null && moduleType.equalsIgnoreCase("animation"))
        {
            // Detaching the old listener stops drawing from the previous page from clearing the
            // new loading indicator.
            webView.setPictureListener(null);
            setLoading(true);
            // Inflating the layout again gives a fresh WebView, which loadModule then looks up and
            // configures.
            setContentView(R.layout.module);
            loadModule(intent);
        }

    }

    @Override
    public void didFinishServiceOperation(WSBase result, int transactionId) 
    {}

    @Override
    public void didFailServiceOperation(WSBase result, int transactionId)
    {}

}
