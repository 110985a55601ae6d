/*
 * Drives the issue navigator: a helper waits for the library tab to show four issues, taps the
 * first cover and returns the intent it starts, and the tests build ArticleListActivity from that
 * intent. They check the article-list request and the navigator page address. They also check how
 * the web client sends ad clicks and external module links to the browser screen, and that a list
 * skipped while offline is fetched once the network returns.
 */
package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArticleListActivityTest extends AppHost {

    /** Taps the free issue's cover and returns the navigator intent it starts. */
    private Intent tapIssue1Cover() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The wait holds until the library is the current tab and its grid has all four children;
        // child 0 is issue 1.
        assertTrue(waitFor(() -> tabs.getCurrentActivity() instanceof LibraryActivity
                && ((GridView) tabs.getCurrentActivity().findViewById(R.id.library_root_layout)).getChildCount() == 4));
        GridView grid = tabs.getCurrentActivity().findViewById(R.id.library_root_layout);
        grid.getChildAt(0).findViewById(R.id.issue_view_image).performClick();
        // The next start recorded on the application is the one the tap made.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the free issue's cover and opens the navigator it starts. */
    private ArticleListActivity openIssue1Navigator() {
        ArticleListActivity navigator = Robolectric.buildActivity(ArticleListActivity.class, tapIssue1Cover()).setup().get();
        // The navigator counts as ready once the article ids are stored on the application.
        assertTrue(waitFor(() -> ((LorsaviaApplication) app).getArticleIds() != null));
        return navigator;
    }

    @Test
    public void issueCoverOpensItsNavigatorAndArticleList() {
        ArticleListActivity navigator = openIssue1Navigator();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;

        ContentServer.Request list = ContentServer.requests("WSArticle").get(0);
        assertEquals("/lorsavia/issue1/WSArticle.json", list.path);
        assertEquals("false", list.param("includeContents"));
        assertArrayEquals(new String[] {"1101", "1102", "1103"}, lorsavia.getArticleIds());

        String url = shadowOf(navigator.getWebView()).getLastLoadedUrl();
        // The session id varies, so only the fixed start and end of the address are compared; both
        // counts at the end are 0.
        assertTrue(url, url.startsWith(ContentServer.baseUrl()
                + "/content/web/navigator.html?doc=/lorsavia/issue1&scheme=lorsaviaweekly&version=1.0&replica=true&sessionId="));
        assertTrue(url, url.endsWith("&sessionCount=0&sessionIssue=0"));
    }

    @Test
    public void navigatorAdClicksAndModuleLinksOpenTheAddressAsWritten() {
        ArticleListActivity navigator = openIssue1Navigator();
        WebView web = navigator.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // a banner ad's click target
        assertFalse(client.shouldOverrideUrlLoading(web, "texteritytracking://ad?tracking=details_banner_click"
                + "&trackingId=banner-phone&click=http%3A%2F%2Fwww.example.com%2FOffer%3Fad%3DPhone"));
        // Even though the call returned false, the browser opened: the click parameter,
        // percent-decoded with %3A giving ':' and %2F giving '/', becomes its address.
        nextStarted(BrowserActivity.class);
        assertEquals("http://www.example.com/Offer?ad=Phone", ReaderSteps.app().getBrowserUrl());

        // an external module link that the page wrote relative to its own address
        assertTrue(client.shouldOverrideUrlLoading(web,
                ContentServer.baseUrl() + "/content/web/texteritymodule://external/http://www.example.com/Gardens"));
        // Everything after the external module prefix is opened, whatever page address was written
        // in front of it.
        nextStarted(BrowserActivity.class);
        assertEquals("http://www.example.com/Gardens", ReaderSteps.app().getBrowserUrl());
    }

    @Test
    public void aNavigatorOpenedOfflineGetsItsArticleListOnceBackOnline() {
        // The cover is tapped while online, so the library has loaded before the network is
        // dropped.
        Intent intent = tapIssue1Cover();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;

        // offline, and no article list was ever fetched for the issue
        NetworkInfo network = switchNetwork(null);
        Robolectric.buildActivity(ArticleListActivity.class, intent).setup();
        runFor(1000);
        assertNull(lorsavia.getArticleIds());
        // Offline, the navigator made no request at all, not even one that failed.
        assertTrue(ContentServer.requests("WSArticle").isEmpty());

        // Restoring the network sends the connectivity broadcast, and the list is then fetched.
        switchNetwork(network);
        assertTrue(waitFor(() -> lorsavia.getArticleIds() != null));
        assertArrayEquals(new String[] {"1101", "1102", "1103"}, lorsavia.getArticleIds());
    }
}
