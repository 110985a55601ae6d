/*
 * Shows search results by loading the collection's search page in a WebView, using the query from
 * a search intent. A query arrives by one of three routes: the intent in place when the service
 * connects, a new intent delivered to the running activity, or the static currentQuery kept from
 * an earlier instance. Each route stores the query and calls doSearch, which builds the final URL
 * in loadSearchUrl. Service results are only logged.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.BrowserWebViewClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SearchData;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class                            SearchActivity 
                                        extends     LorsaviaActivity 
                                        implements  ServiceDelegate {

                                        
    private static final String         TAG = "SearchActivity";
    
    private static List<SearchData> searchResults;
    /**
     * Static, so the query outlives this activity and a later instance starts with the previous
     * query.
     */
    private static String               currentQuery;
    
    private static final int            thumbWidth = 89;
    private static final int            thumbHeight = 67;
    

    private ListView                    resultsList = null;
    
    @Override
    public void                         onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        LogWrapper.d(TAG, "onCreate");  
        
        doBindService();   
        
        setContentView(R.layout.search);
        
        // webView is inherited and must be set here, before doSearch loads into it.
        webView = (WebView) findViewById(R.id.webview_search);
        webView.setVisibility(View.VISIBLE);
        
       
        // Runs before the service connects, so the first search may be traced with a null query;
        // serviceConnected searches again once it has stored the query of a search request.
        doSearch();

        
    }

    @Override
    protected void                      onStart() {
        super.onStart();
        
        Tracker.trackSearchScreen();
    }
    
    @Override
    protected void                      onResume() {
        
        super.onResume();

    }


    @Override
    public void                         serviceConnected() {
        
        LogWrapper.d(TAG, "serviceConnected");        
        
        Intent intent = getIntent();
        
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A stored query is replaced only when none exists yet or the app flags a new search
            // request; otherwise the search made in onCreate with the previous query stands.
            if (currentQuery == null || getLorsaviaApp().isSearchRequested()) {
                currentQuery = intent.getStringExtra(SearchManager.QUERY); 
                doSearch();
            }
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        LogWrapper.d(TAG, "onNewIntent");
        
        // setIntent comes first, so a later serviceConnected reads this intent and not the one
        // that started the activity.
        setIntent(intent);
        handleIntent(intent);
        
    }
    
    private void                        handleIntent(Intent intent) {

        LogWrapper.d(TAG, "handleIntent");        
    
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Unlike serviceConnected, a search intent arriving here always replaces the query.
            currentQuery = intent.getStringExtra(SearchManager.QUERY);
            doSearch();
        }        
    }
    
    /**
     * Runs the search: it tracks the query and loads the collection's
     * search page. Nothing loads if the collection or its search URL is null.
     */
    private void                        doSearch() {

        // Tracked on every call, including calls with a null query.
        Tracker.trackSearchPerformed(currentQuery, -1);

        LogWrapper.d(TAG, "doSearch " + currentQuery);

        setLoading(true);
        
        CollectionMetadata collection = ((LorsaviaApplication) getApplication()).getCollection();

        if (collection != null) {
            String searchUrl = collection.getSearchUrl();
            if (searchUrl != null) {
                loadSearchUrl(searchUrl);
            }
        }
    }

    @Override
    public void                         didFailServiceOperation(WSBase response,
                                                                int id) {
        
        // response is dereferenced here, so a failure callback needs a non-null response.
        LogWrapper.e(TAG, response.getMessage() + " : " + id);
        
    }

    @Override
    public void                         didFinishServiceOperation(WSBase response,
            int id) {

        LogWrapper.d(TAG, "didFinishServiceOperation: " + response);
        
        if (response != null) {
            switch (id) {
                default:
                    break;
            }
        }

    }

    @Override
    public void                         onPause() {
        super.onPause();
    }

    
    @Override
    public void                         onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }
    
    @Override
    public boolean                      onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
        
    }
    
    
    @Override
    public void                         onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Appends parameters in a fixed order: version when the URL has none, offline when offline,
     * articleSearch always, then the encoded query. Each parameter starts with an ampersand, so
     * the base URL must already carry a query string. For base?c=1, online, with version V and
     * query red car, the result is base?c=1&version=V&articleSearch=true&searchQuery=red%20car.
     */
    private void                        loadSearchUrl(String url) {
        
        if (url.indexOf("version=") < 0) {
            try {
                url = url + "&version=" + JSONServiceOperation.getVersion(getBaseContext());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        
        if (isOffline()) {
            url += "&offline=true";
        }
        
        url += "&articleSearch=true";

        if (currentQuery != null) {
            url += "&searchQuery=" + Uri.encode(currentQuery);
        }

        
        LogWrapper.d(TAG, url);
        
        webView.setVisibility(View.VISIBLE);
        // The clients are replaced on every load.
        webView.setWebViewClient(new BrowserWebViewClient(null, null, this));
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        
        // JavaScript, DOM storage and the app cache are enabled for the search page.
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists, even a stale one, before
        // going to the network.
        WebSettings settings = webView.getSettings();
        settings.setAppCachePath(cacheDirPath);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);         
        
        LogWrapper.i(TAG, "Load URL " + url);
        
        setLoading(true);

        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
        
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
