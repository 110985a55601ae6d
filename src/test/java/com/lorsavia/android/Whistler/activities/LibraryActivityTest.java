package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.android.Whistler.util.CachingWebViewClient;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.DocumentDetails;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class LibraryActivityTest extends AppHost {

    /**
     * Set by startLibrary. grid() and tapCover read it, so startLibrary must run first.
     */
    private LorsaviaTabActivity tabs;

    /** The tab host on its library tab, with the server's covers in the grid. */
    private LibraryActivity startLibrary() {
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // Four cells, one per issue in the server's collection.
        assertTrue(waitFor(() -> tabs.getCurrentActivity() instanceof LibraryActivity && grid() != null
                && grid().getChildCount() == 4));
        // Replies still on their way (a second collection on resume) may rebuild the grid.
        runFor(1000);
        assertTrue(waitFor(() -> grid().getChildCount() == 4));
        return (LibraryActivity) tabs.getCurrentActivity();
    }

    private GridView grid() {
        return tabs.getCurrentActivity().findViewById(R.id.library_root_layout);
    }

    private Intent tapCover(int index) {
        // Drains Intents started earlier, so the wait below sees only the one this tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only this tap's screen counts
        }
        grid().getChildAt(index).findViewById(R.id.issue_view_image).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the Intent it pulled. A second
        // getNextStartedActivity call would return null.
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        return started[0];
    }

    /** The object pushed to the page: the event's JSON string literal as JavaScript reads it, parsed. */
    private static JSONObject apiObject(String js) throws JSONException {
        // Takes the text between the second argument's quotes: from "'WSDocument' , '{...}' ]);"
        // it yields {...}. The 5 skips the five characters of "' , '". lastIndexOf keeps quotes
        // inside the JSON from cutting it short.
        String literal = js.substring(js.indexOf("' , '") + 5, js.lastIndexOf("' ]);"));
        StringBuilder read = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // Undoes the JavaScript string escaping: each backslash is dropped and the character
            // after it kept, so \" reads as " and \\ as \.
            read.append(c == '\\' ? literal.charAt(++i) : c);
        }
        return new JSONObject(read.toString());
    }

    @Test
    public void coversFromTheServerOpenTheIssueOrTheLogin() {
        startLibrary();
        assertFalse(ContentServer.requests("WSCollection").isEmpty());
        // The covers are in this order, newest first.
        String[] titles = {"April 2024", "March 2024", "February 2024", "January 2024"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) grid().getChildAt(i).findViewById(R.id.short_title)).getText().toString());
        }

        // The free issue opens its navigator.
        Intent issue = tapCover(0);
        assertEquals(ArticleListActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals("/lorsavia/issue1", ((LorsaviaApplication) app).getCurrentDocument().getUrl());

        // The subscriber issue, not signed in: no login screen applies, so the no-access dialog.
        Intent noAccess = tapCover(1);
        assertEquals(NoAccessDialog.class.getName(), noAccess.getComponent().getClassName());
        assertEquals("You do not have access to this issue.", noAccess.getStringExtra("dialogText"));

        // The referrer issue: the referrer pre-login screen for that issue.
        Intent login = tapCover(3);
        assertEquals(RefUrlPreLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("/lorsavia/issue4", login.getStringExtra(LoginActivity.DOCUMENT_URL_KEY));
    }

    @Test
    public void accountMenuOpensTheAccountScreenForSubscriberIssues() {
        LibraryActivity library = startLibrary();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;

        lorsavia.setCurrentDocument(lorsavia.getCollection().getDocuments().get(0));
        // For the free issue there is no account menu: false means no menu is shown.
        assertFalse(library.onCreateOptionsMenu(new RoboMenu(library)));

        lorsavia.setCurrentDocument(lorsavia.getCollection().getDocuments().get(1));
        RoboMenu menu = new RoboMenu(library);
        assertTrue(library.onCreateOptionsMenu(menu));
        assertTrue(library.onOptionsItemSelected(menu.findItem(R.id.account)));
        Intent account = shadowOf(app).getNextStartedActivity();
        assertEquals(SubMgmtLoginActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra("account", false));
    }

    @Test
    public void webStoreGetsIssueDetailsAndSignInReplies() throws JSONException {
        LibraryActivity library = startLibrary();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        // The server's collection has no store; this one has.
        String store = ContentServer.baseUrl() + "/content/web/store.html?scheme=lorsaviaweekly";
        // showIssues reads the store URL, so it must be set first.
        lorsavia.getCollection().setStoreUrl(store);
        library.showIssues();

        WebView web = library.findViewById(R.id.webview_store);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The app appends version, platform and app=true in this order, and the assertion depends
        // on that order.
        assertEquals(store + "&version=1.0&platform=android&app=true", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The page asks for an issue's details and gets them pushed back (the app keeps details
        // weakly, so the test holds them).
        DocumentDetails[] details = new DocumentDetails[1];
        library.requestDocumentDetails(lorsavia.getCollection().getDocuments().get(0));
        // The array holds the details strongly, so they cannot be collected between here and the
        // page's request.
        assertTrue(waitFor(() -> (details[0] = lorsavia.getDocumentDetails("/lorsavia/issue1")) != null));
        // True means the app consumed the custom-scheme URL instead of navigating.
        assertTrue(client.shouldOverrideUrlLoading(web, "texteritymodule://requestobject/WSDocument?documentUrl=/lorsavia/issue1"));
        // The reply is pushed as a javascript: URL, so it shows up as the last loaded URL.
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript: try { $(window).trigger('API_OBJECT',[ 'success', 'WSDocument' , '{"));
        assertTrue(js, js.contains("\"title\":\"Lorsavia Weekly, April 2024: Spring Gardens\""));
        // a title with quotes and a backslash reaches the page as it is
        details[0].setTitle("The \"Spring\" issue \\ gardens");
        client.shouldOverrideUrlLoading(web, "texteritymodule://requestobject/WSDocument?documentUrl=/lorsavia/issue1");
        // apiObject undoes one level of JavaScript escaping. An exact match shows the quote and
        // the backslash were each escaped exactly once.
        assertEquals("The \"Spring\" issue \\ gardens", apiObject(shadowOf(web).getLastLoadedUrl()).getString("title"));

        // The page signs in an address the server does not know: the app says so.
        int collections = ContentServer.requests("WSCollection").size();
        assertTrue(client.shouldOverrideUrlLoading(web, "texteritymodule://requestaction/signin?email=nobody@example.com"));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No subscription was found for")));
        assertEquals("nobody@example.com", ContentServer.requests("WSSubscriber").get(0).param("emailAddress"));
        // A failed sign-in must not fetch the collection again.
        assertEquals(collections, ContentServer.requests("WSCollection").size());

        // The subscriber signs in on the page; the server's collection that comes back has no
        // store, so the covers are shown again.
        assertTrue(client.shouldOverrideUrlLoading(web, "texteritymodule://requestaction/signin?email=reader@example.com"));
        // The wait compares against the count from before the failed sign-in, since only the
        // successful sign-in adds a collection request.
        assertTrue(waitFor(() -> ContentServer.requests("WSCollection").size() > collections
                && grid() != null && grid().getChildCount() == 4));
        // a later collection with a store shows the store again
        lorsavia.getCollection().setStoreUrl(store);
        library.showIssues();
        assertEquals(View.VISIBLE, library.findViewById(R.id.webview_store).getVisibility());
    }

    @Test
    public void signingInWithASubscriberAddressOpensTheSubscriberIssue() {
        LibraryActivity library = startLibrary();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        // Before signing in, issue2 is locked.
        assertEquals(NoAccessDialog.class.getName(), tapCover(1).getComponent().getClassName());

        // The store page's sign-in command, handed to the library's web client.
        ListAdapter covers = grid().getAdapter();
        WebView web = new WebView(library);
        // The test builds its own client around the library. No store page is loaded for this
        // command.
        new CachingWebViewClient(null, null, library).shouldOverrideUrlLoading(web,
                "texteritymodule://requestaction/signin?email=reader@example.com");
        assertTrue(waitFor(() -> grid().getAdapter() != covers && grid().getChildCount() == 4));
        assertEquals("S1001", lorsavia.getSubscriberId());
        assertEquals("reader@example.com", ContentServer.requests("WSSubscriber").get(0).param("emailAddress"));
        // S1001 comes from the WSSubscriber reply, so this shows the id is passed on to the
        // collection fetch.
        assertEquals("S1001", ContentServer.requests("WSCollection").get(1).param("subscriberId"));

        Intent issue = tapCover(1);
        assertEquals(ArticleListActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals("/lorsavia/issue2", lorsavia.getCurrentDocument().getUrl());
    }
}
