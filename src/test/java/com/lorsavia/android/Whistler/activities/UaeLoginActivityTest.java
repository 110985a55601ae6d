/*
 * Tests a web sign-in for an issue whose login screen is a web page. The test gives issue2 a login
 * URL and makes it current, opens the account screen from the library menu, and checks the page
 * URL with its app parameters. It then calls the WebView client's shouldOverrideUrlLoading with
 * the updatesubscriber link the page would load. That link hands over subscriber id S1001, which
 * must reach the application, the shared preferences and a new collection request. The id must
 * also be appended to the login URL the next time the account screen opens.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class UaeLoginActivityTest extends AppHost {

    @Test
    public void webLoginHandsTheSubscriberIdToTheAppWhichRefetchesTheCollection() {
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null && tabs.getCurrentActivity() instanceof LibraryActivity));
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        // The stand-in's collection has no issue with a web login: the subscriber issue gets one here.
        DocumentMetadata issue2 = lorsavia.getDocumentMetadata("/lorsavia/issue2");
        String loginPage = ContentServer.baseUrl() + "/content/web/login.html";
        issue2.setUaeLoginUrl(loginPage);
        lorsavia.setCurrentDocument(issue2);

        UaeLoginActivity login = openAccount(library);
        WebView web = login.findViewById(R.id.uae_webview);
        assertEquals(loginPage + "?app=true&platform=android&version=1.0", shadowOf(web).getLastLoadedUrl());
        // Waits for the screen's service, then clears requests so that the collection request
        // checked below comes from the sign-in.
        assertTrue(waitFor(() -> login.getLorsaviaService() != null));
        ContentServer.clearRequests();

        // what the page does once the reader has signed in
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "texteritymodule://requestaction/updatesubscriber?sub_id=S1001&close=true"));

        assertEquals("S1001", lorsavia.getSubscriberId());
        assertEquals("S1001", app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).getString("subid", null));
        assertTrue(login.isFinishing());
        assertTrue(waitFor(() -> lorsavia.getDocumentMetadata("/lorsavia/issue2").isAuthorized()));
        // The newest collection request is the refetch, and it carries the new id.
        List<ContentServer.Request> fetched = ContentServer.requests("WSCollection");
        assertEquals("S1001", fetched.get(fetched.size() - 1).param("subscriberId"));

        // the account screen now carries the subscriber to the login page
        lorsavia.getDocumentMetadata("/lorsavia/issue2").setUaeLoginUrl(loginPage);
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2"));
        UaeLoginActivity again = openAccount(library);
        assertEquals(loginPage + "?app=true&platform=android&version=1.0&subscriberId=S1001",
                shadowOf((WebView) again.findViewById(R.id.uae_webview)).getLastLoadedUrl());
    }

    /** The library's "account" menu item. */
    private UaeLoginActivity openAccount(LibraryActivity library) {
        // clickMenuItem reports whether the item was handled; the started intent is then read from
        // the application shadow.
        assertTrue(shadowOf(library).clickMenuItem(R.id.account));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UaeLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UaeLoginActivity.class, intent).setup().get();
    }
}
