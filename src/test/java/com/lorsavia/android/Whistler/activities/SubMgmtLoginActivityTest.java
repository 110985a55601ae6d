/*
 * Tests email sign-in for a sub-managed issue against the content server. openSignIn must run
 * first in each test: it builds the tab host, makes issue2 the current document, opens the account
 * screen through AuthenticationHelper, and keeps the started intent in signIn so that a second
 * screen can be built from it. submit clears recorded server requests before clicking, so each
 * check sees only the requests that one sign-in caused. One test covers a known subscriber who
 * gains issue2; the other covers an unknown address and an account without a subscription.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

public class SubMgmtLoginActivityTest extends AppHost {

    /**
     * Set by openSignIn; null until it has run.
     */
    private LorsaviaApplication lorsavia;
    /**
     * The intent the account menu produced, reused to build a fresh sign-in screen after a failed
     * attempt.
     */
    private Intent signIn;

    /** The tab host loads the collection; the account menu of a sub-managed issue opens the sign-in. */
    private SubMgmtLoginActivity openSignIn() {
        lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null));
        // Makes issue2 current, so the account menu picks the screen for that issue's login type.
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2"));
        AuthenticationHelper.openAccountActivity((LibraryActivity) tabs.getCurrentActivity());
        signIn = next(SubMgmtLoginActivity.class);
        return Robolectric.buildActivity(SubMgmtLoginActivity.class, signIn).setup().get();
    }

    private void submit(SubMgmtLoginActivity screen, String email) {
        // Clearing first means index 0 in the request lists below is this submission's request.
        ContentServer.clearRequests();
        ((EditText) screen.findViewById(R.id.login_email)).setText(email);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void theSubscriberSignsInAndGetsIssue2() {
        SubMgmtLoginActivity screen = openSignIn();
        DocumentMetadata issue2 = lorsavia.getDocumentMetadata("/lorsavia/issue2");
        // Before sign-in the issue is not readable, so the later true result comes from the
        // sign-in.
        assertFalse(AuthenticationHelper.canAccessDocument(issue2));

        submit(screen, "reader@example.com");
        assertTrue(waitFor(() -> screen.isFinishing()));
        assertEquals("reader@example.com", ContentServer.requests("WSSubscriber").get(0).param("emailAddress"));
        // The subscriber id from the WSSubscriber reply is sent with the collection refetch.
        assertEquals("S1001", ContentServer.requests("WSCollection").get(0).param("subscriberId"));
        assertEquals("S1001", lorsavia.getSubscriberId());
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title));
        assertTrue(AuthenticationHelper.canAccessDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2")));
    }

    @Test
    public void anUnknownAddressFailsAndAnAccountWithoutSubscriptionGetsTheNoAccessDialog() throws Exception {
        SubMgmtLoginActivity screen = openSignIn();
        submit(screen, "nobody@example.com");
        assertTrue(waitFor(() -> text(ShadowAlertDialog.getLatestAlertDialog()).startsWith("No subscription was found for nobody@example.com.")));
        // A failed lookup fetches no collection and leaves the screen open.
        assertTrue(ContentServer.requests("WSCollection").isEmpty());
        assertFalse(screen.isFinishing());

        // the server knows this address, but it holds no subscription
        new URL(ContentServer.baseUrl() + "/ws/WSSubscriber.json?mode=createAccount&emailAddress=new%40example.com").openStream().close();
        // The first screen stays open, so a new one is built from the saved intent.
        SubMgmtLoginActivity again = Robolectric.buildActivity(SubMgmtLoginActivity.class, signIn).setup().get();
        submit(again, "new@example.com");
        Intent noAccess = next(NoAccessDialog.class);
        assertEquals("You are signed in, but your subscription does not include March 2024.", noAccess.getStringExtra("dialogText"));
        assertTrue(again.isFinishing());
        assertFalse(AuthenticationHelper.canAccessDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2")));
    }

    private static String text(AlertDialog dialog) {
        // Gives empty text when there is no dialog yet or no message view, so the polled
        // startsWith check does not throw.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
