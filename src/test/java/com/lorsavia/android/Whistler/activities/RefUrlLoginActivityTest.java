/*
 * Walks the referrer-login path for issue4, which the reader cannot open at first. The first test
 * goes from the pre-login screen's Subscribe button to the login WebView and waits for the
 * referrer page taken from the issue's WSDocument details. It then reports the success page to the
 * WebView client and checks for an access end date 30 days ahead in preferences and in the app,
 * granted access, both screens finishing and the article list starting. The second test stops the
 * server and removes the issue's details from memory and disk before opening the login. That login
 * finishes with a toast and grants no access.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class RefUrlLoginActivityTest extends AppHost {

    @Test
    public void theLibraryReferrerPageOpensIssue4ForItsExpirationDays() {
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null));
        DocumentMetadata issue4 = lorsavia.getDocumentMetadata("/lorsavia/issue4");
        // Precondition: without this, the access check at the end would prove nothing.
        assertFalse(AuthenticationHelper.canAccessDocument(issue4));

        // cover tap without access: the pre-login screen, whose Subscribe opens the referrer login
        AuthenticationHelper.openAuthenticationIntent((LibraryActivity) tabs.getCurrentActivity(), issue4, true);
        RefUrlPreLoginActivity preLogin = Robolectric.buildActivity(RefUrlPreLoginActivity.class, next(RefUrlPreLoginActivity.class)).setup().get();
        preLogin.findViewById(R.id.subscribe_button).performClick();
        RefUrlLoginActivity login = Robolectric.buildActivity(RefUrlLoginActivity.class, next(RefUrlLoginActivity.class)).setup().get();
        WebView web = login.findViewById(R.id.browser_view);
        // the referrer comes with the issue's details from WSDocument
        String referrer = ContentServer.baseUrl() + "/content/web/referrer.html?doc=/lorsavia/issue4";
        // The referrer URL arrives with the issue's details, so the test polls until the WebView
        // has loaded it.
        assertTrue(waitFor(() -> referrer.equals(shadowOf(web).getLastLoadedUrl())));

        // the library's page sends the reader on to the success page
        long now = System.currentTimeMillis();
        // onPageStarted is called directly with the success URL, as the referrer page's navigation
        // would report it.
        shadowOf(web).getWebViewClient().onPageStarted(web, ContentServer.baseUrl() + "/content/web/referrer-success.html?doc=/lorsavia/issue4", null);
        // rfaEnd holds the end time as epoch milliseconds in a string.
        String end = app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).getString("rfaEnd", null);
        // 30 days of 86,400,000 ms each is 2,592,000,000 ms. The one-hour delta of 3,600,000 ms
        // covers time passing between taking now and the write.
        assertEquals(30 * 86400000L, Long.parseLong(end) - now, 3600000);
        // The date held in memory matches the stored one.
        assertEquals(Long.parseLong(end), lorsavia.getRefUrlAccessEndDate().getTime());
        assertTrue(AuthenticationHelper.canAccessDocument(issue4));
        assertTrue(login.isFinishing());
        assertTrue(preLogin.isFinishing());
        next(ArticleListActivity.class);
    }

    @Test
    public void withoutTheIssuesDetailsTheLoginClosesWithAMessage() throws Exception {
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null));
        // settle lets the library's details requests finish first, so none are in flight when the
        // server stops.
        settle();
        DocumentMetadata issue4 = lorsavia.getDocumentMetadata("/lorsavia/issue4");

        // the server is gone when the login asks for the issue's referrers, which the app no longer
        // holds: the details are let go in memory and their cached reply is gone from disk
        ContentServer.stop();
        // System.gc only requests a collection. The null check below confirms the details are no
        // longer held.
        System.gc();
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            // Deletes every file under the app's files directory whose path contains WSDocument,
            // so no cached reply can answer the lookup.
            files.filter(f -> f.toString().contains("WSDocument")).forEach(f -> f.toFile().delete());
        }
        assertNull(lorsavia.getDocumentDetails(issue4));
        AuthenticationHelper.openAuthenticationIntent((LibraryActivity) tabs.getCurrentActivity(), issue4, false);
        RefUrlLoginActivity login = Robolectric.buildActivity(RefUrlLoginActivity.class, next(RefUrlLoginActivity.class)).setup().get();
        assertTrue(waitFor(() -> login.isFinishing()));
        // Failing to load the referrers must not leave the login in its loading state.
        assertFalse(login.isLoading());
        assertEquals("Sign-in is not available right now. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(AuthenticationHelper.canAccessDocument(issue4));
    }
}
