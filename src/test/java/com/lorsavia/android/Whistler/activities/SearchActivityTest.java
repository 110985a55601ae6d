/*
 * Checks that the search tab and a system search request each point the search screen's WebView at
 * the content server's search page. The hook in pagesLoadedOnCreate must be registered before any
 * activity is built, so that it records the URL each SearchActivity loaded in onCreate. The tab
 * host is then built, its third tab clicked, and the recorded list compared with one exact URL. A
 * second SearchActivity, built from an ACTION_SEARCH intent, is checked through its WebView
 * shadow's last loaded URL.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SearchActivityTest extends AppHost {

    @Test
    public void searchTabLoadsTheCollectionsSearchPage() {
        // Registered first, because a SearchActivity created by the tab click below only adds its
        // URL if the callback is already in place.
        List<String> loaded = pagesLoadedOnCreate(app, SearchActivity.class, R.id.webview_search);
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> ((LorsaviaApplication) app).getCollection() != null));

        // Index 2 is the third tab; the instanceof check below confirms that it is the search
        // screen.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();

        assertTrue(tabs.getCurrentActivity() instanceof SearchActivity);
        // Comparing the list's toString form means exactly one SearchActivity was created, with
        // one URL; a second creation would add a second entry.
        assertEquals("[" + ContentServer.baseUrl()
                + "/content/web/search.html?scheme=lorsaviaweekly&version=1.0&articleSearch=true]", loaded.toString());

        // A search request, as the system's search hands it over, loads the page with its query.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "river walks")).setup().get();
        WebView page = search.findViewById(R.id.webview_search);
        // The query's space appears percent-encoded as %20, appended after the parameters of the
        // plain search page.
        assertTrue(waitFor(() -> (ContentServer.baseUrl() + "/content/web/search.html?scheme=lorsaviaweekly&version=1.0"
                + "&articleSearch=true&searchQuery=river%20walks").equals(shadowOf(page).getLastLoadedUrl())));
    }

    /**
     * The URL that each new screen of the type gives its WebView in onCreate. Read before onResume,
     * whose JavaScript event (a "javascript:" load) the host's WebView would report as its URL.
     */
    static List<String> pagesLoadedOnCreate(Application app, Class<? extends Activity> type, int webViewId) {
        // Filled by the callback as activities are created, so the caller reads it after building
        // activities, not when this method returns.
        List<String> urls = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // Other activity types, such as the tab host itself, are skipped.
                if (type.isInstance(activity)) {
                    urls.add(shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl());
                }
            }

            // The remaining callbacks are required by the interface and do nothing here.
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        return urls;
    }
}
