/*
 * Tests AuthenticationHelper's access rules, and the screen it chooses for each issue, using the
 * collection the content server returns. openLibrary must run before issue(n), because it sets
 * lorsavia from the tab host once the collection has arrived. In that collection issue 1 is
 * readable and issues 2 to 4 are not. As the chosen screens show, issue 2 is sub-managed, issue 3
 * is bought in-app and issue 4 uses a referrer link. Referrer access depends on an end date, set
 * directly or read back from preferences by restorePrefs.
 */
package com.lorsavia.android.Whistler.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.InAppPurchaseActivity;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.android.Whistler.activities.ManageAccountActivity;
import com.lorsavia.android.Whistler.activities.NoAccessDialog;
import com.lorsavia.android.Whistler.activities.RefUrlLoginActivity;
import com.lorsavia.android.Whistler.activities.RefUrlPreLoginActivity;
import com.lorsavia.android.Whistler.activities.SubMgmtLoginActivity;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

public class AuthenticationHelperTest extends AppHost {

    private LorsaviaApplication lorsavia;
    private LibraryActivity library;

    /** The library, with the collection as the server sent it. */
    private void openLibrary() {
        lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null));
        library = (LibraryActivity) tabs.getCurrentActivity();
    }

    private DocumentMetadata issue(int n) {
        return lorsavia.getDocumentMetadata("/lorsavia/issue" + n);
    }

    @Test
    public void accessFollowsTheServersFlagAndTheReferrerExpiry() {
        // no collection and none cached: nothing opens
        DocumentMetadata free = new DocumentMetadata();
        free.setUrl("/lorsavia/issue1");
        free.setAuthorized(true);
        assertFalse(AuthenticationHelper.canAccessDocument(free));

        openLibrary();
        assertTrue(AuthenticationHelper.canAccessDocument(issue(1)));
        assertFalse(AuthenticationHelper.canAccessDocument(issue(2)));
        assertFalse(AuthenticationHelper.canAccessDocument(issue(3)));
        assertFalse(AuthenticationHelper.canAccessDocument(issue(4)));
        // A URL missing from the collection counts as not authorized.
        assertFalse(AuthenticationHelper.isAuthorized(lorsavia.getCollection(), "/lorsavia/issue9"));
        lorsavia.setCurrentDocument(issue(1));
        // With null, the result matches the current document, issue 1, which is readable.
        assertTrue(AuthenticationHelper.canAccessDocument(null));

        // referrer access lasts until rfaEnd, and only for the referrer's issue
        lorsavia.setRefUrlAccessEndDate(new Date(System.currentTimeMillis() + 60000));
        assertTrue(AuthenticationHelper.canAccessDocument(issue(4)));
        assertFalse(AuthenticationHelper.canAccessDocument(issue(2)));
        lorsavia.setRefUrlAccessEndDate(new Date(System.currentTimeMillis() - 60000));
        assertFalse(AuthenticationHelper.canAccessDocument(issue(4)));
        // the end date comes back from the prefs
        app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("rfaEnd", String.valueOf(System.currentTimeMillis() + 86400000L)).commit();
        lorsavia.restorePrefs();
        assertTrue(AuthenticationHelper.canAccessDocument(issue(4)));
    }

    @Test
    public void theLoginTypeChoosesTheScreen() {
        openLibrary();
        // For a referrer issue, the third argument picks between the pre-login screen and the
        // login screen.
        assertEquals(RefUrlPreLoginActivity.class.getName(), screen(AuthenticationHelper.createAuthenticationIntent(library, issue(4), true)));
        assertEquals(RefUrlLoginActivity.class.getName(), screen(AuthenticationHelper.createAuthenticationIntent(library, issue(4), false)));
        Intent purchase = AuthenticationHelper.createAuthenticationIntent(library, issue(3), true);
        assertEquals(InAppPurchaseActivity.class.getName(), screen(purchase));
        // The purchase screen gets the issue's URL under LoginActivity.DOCUMENT_URL_KEY.
        assertEquals("/lorsavia/issue3", purchase.getStringExtra(LoginActivity.DOCUMENT_URL_KEY));
        // A readable issue needs no screen, so no intent is returned.
        assertNull(AuthenticationHelper.createAuthenticationIntent(library, issue(1), true));
        // a sub-managed issue has no sign-in screen of its own: the cover tap says no access
        assertFalse(AuthenticationHelper.openAuthenticationIntent(library, issue(2), true));
        // The helper starts the dialog itself, so the dialog is read from the started activities.
        Intent noAccess = last();
        assertEquals(NoAccessDialog.class.getName(), screen(noAccess));
        assertEquals("You do not have access to this issue.", noAccess.getStringExtra("dialogText"));

        // the account menu
        lorsavia.setCurrentDocument(issue(2));
        AuthenticationHelper.openAccountActivity(library);
        Intent account = last();
        assertEquals(SubMgmtLoginActivity.class.getName(), screen(account));
        // Opened from the account menu, the sign-in screen carries an account flag set to true.
        assertTrue(account.getBooleanExtra("account", false));
        lorsavia.setCurrentDocument(issue(3));
        AuthenticationHelper.openAccountActivity(library);
        assertEquals(InAppPurchaseActivity.class.getName(), screen(last()));
        // Once an email address is known, the account menu leads to ManageAccountActivity, for
        // issue 3 and, as the last check shows, for issue 2 too.
        lorsavia.setEmailAddress("reader@example.com");
        AuthenticationHelper.openAccountActivity(library);
        assertEquals(ManageAccountActivity.class.getName(), screen(last()));
        lorsavia.setCurrentDocument(issue(2));
        AuthenticationHelper.openAccountActivity(library);
        assertEquals(ManageAccountActivity.class.getName(), screen(last()));
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The activity the app started last. */
    private Intent last() {
        Intent last = null;
        // Drains the queue of started activities, so later calls see only activities started after
        // this one; returns null when none was started.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }
}
