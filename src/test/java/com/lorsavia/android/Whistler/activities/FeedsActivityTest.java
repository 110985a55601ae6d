/*
 * Checks that the feeds tab loads the content server's feeds page with a fixed set of query
 * arguments, and that, when offline, it shows its no-feeds view instead of the WebView until the
 * network comes back. Both tests collect the URLs the feeds WebView loads while the activity is
 * created, start the tab host, wait for the fourth tab and the library collection, then open the
 * tab at index 3.
 */
package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.SearchActivityTest.pagesLoadedOnCreate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class FeedsActivityTest extends AppHost {

    /**
     * Ends in '&' because further arguments follow the scheme in the same query.
     */
    private final String feedsPage = "/content/web/feeds.html?scheme=lorsaviaweekly&";

    @Test
    public void feedsTabLoadsTheFeedsPageWithTheStandardArguments() {
        // The list records each URL the feeds WebView loads during creation, so its size counts
        // loads.
        List<String> loaded = pagesLoadedOnCreate(app, FeedsActivity.class, R.id.webview_feeds);
        LorsaviaTabActivity tabs = startTabsWithFeeds();

        // Index 3 is the fourth tab, which only exists once the feeds reply has added it.
        tabs.getTabWidget().getChildTabViewAt(3).performClick();

        FeedsActivity feeds = (FeedsActivity) tabs.getCurrentActivity();
        assertEquals(View.GONE, feeds.findViewById(R.id.no_feeds).getVisibility());
        assertEquals(1, loaded.size());
        assertFeedsPage(loaded.get(0));
    }

    @Test
    public void offlineShowsTheOfflineViewUntilTheConnectionReturns() {
        List<String> loaded = pagesLoadedOnCreate(app, FeedsActivity.class, R.id.webview_feeds);
        LorsaviaTabActivity tabs = startTabsWithFeeds();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The device reports no active network before the feeds screen is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        tabs.getTabWidget().getChildTabViewAt(3).performClick();

        FeedsActivity feeds = (FeedsActivity) tabs.getCurrentActivity();
        WebView web = feeds.findViewById(R.id.webview_feeds);
        assertEquals(View.VISIBLE, feeds.findViewById(R.id.no_feeds).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Offline, creation still made one load, with a null URL, and no feeds page.
        assertEquals("[null]", loaded.toString());

        // Restoring the saved network makes the screen swap the views back and load the page.
        switchNetwork(network);
        assertTrue(waitFor(() -> web.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, feeds.findViewById(R.id.no_feeds).getVisibility());
        assertFeedsPage(shadowOf(web).getLastLoadedUrl());
    }

    private LorsaviaTabActivity startTabsWithFeeds() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // the feeds tab comes with the WSFeed reply; the page needs the collection from the library tab
        assertTrue(waitFor(() -> tabs.getTabWidget().getTabCount() == 4 && ((LorsaviaApplication) app).getCollection() != null));
        return tabs;
    }

    private void assertFeedsPage(String url) {
        // The URL itself is the failure message, so a mismatch shows the whole address.
        assertTrue(url, url.startsWith(ContentServer.baseUrl() + feedsPage));
        Uri page = Uri.parse(url);
        assertEquals("lorsaviaweekly", page.getQueryParameter("scheme"));
        assertEquals("android", page.getQueryParameter("platform"));
        assertEquals("1.0", page.getQueryParameter("version"));
        assertEquals("320x470", page.getQueryParameter("resolution"));
        assertEquals("en_US", page.getQueryParameter("request_locale"));
        // Exactly five arguments: scheme plus the four above. Any extra argument fails here.
        assertEquals(5, page.getQueryParameterNames().size());
    }
}
