/*
 * Drives the account screen that a reader signed in by e-mail reaches from the library's menu. It
 * checks the shown address, the contact link's browser intent and where signing out leads. The
 * e-mail and subscriber id are seeded in the app's shared preferences before the tab host starts.
 * The current document chosen before each opening decides the sign-out target: issue2 leads to the
 * subscription login, and issue3 to the in-app purchase screen in its account mode. Both openings
 * go through openAccount, which clicks the menu item and builds the activity from the started
 * intent.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ManageAccountActivityTest extends AppHost {

    @Test
    public void signedInReaderSeesTheEmailContactLinkAndSignsOutToTheIssuesLogin() {
        // a reader who signed in with e-mail in an earlier session
        app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("emailAddress", "reader@example.com").putString("subid", "S1001").commit();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The issue lookups and the menu click below need both the loaded collection and the
        // library as the current tab, so the test polls for both.
        assertTrue(waitFor(() -> lorsavia.getCollection() != null && tabs.getCurrentActivity() instanceof LibraryActivity));
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        // The sign-out assertion below depends on issue2 being current when the account screen
        // opens.
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2"));

        ManageAccountActivity account = openAccount(library);

        assertEquals("reader@example.com", ((TextView) account.findViewById(R.id.current_email)).getText().toString());
        TextView contact = account.findViewById(R.id.contact_us_view);
        assertEquals("Questions? Contact us", contact.getText().toString());
        // The contact text is a Spanned carrying a URLSpan. Clicking its first span, as a tap
        // would, starts a view intent that the shadow application records.
        URLSpan link = ((Spanned) contact.getText()).getSpans(0, contact.length(), URLSpan.class)[0];
        link.onClick(contact);
        Intent view = shadowOf(app).getNextStartedActivity();
        // The link intent is resolved through the package manager, as the system would resolve it,
        // so this checks that BrowserActivity claims the custom scheme.
        assertEquals(BrowserActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The data string is URL-decoded before the compare. The subscriber id S1001 seeded in
        // preferences ends the query.
        assertEquals("whistlerbrowser://" + ContentServer.baseUrl() + "/content/web/account.html?page=contact&subscriberId=S1001",
                URLDecoder.decode(view.getDataString(), StandardCharsets.UTF_8));

        account.findViewById(R.id.sign_out_button).performClick();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call sees the next start.
        assertEquals(SubMgmtLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account.isFinishing());

        // an issue bought in the app signs out to the purchase screen's account view
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue3"));
        ManageAccountActivity inApp = openAccount(library);
        inApp.findViewById(R.id.sign_out_button).performClick();
        Intent purchase = shadowOf(app).getNextStartedActivity();
        // The account extra set to true is what selects the purchase screen's account view.
        assertEquals(InAppPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra(InAppPurchaseActivity.ACCOUNT, false));
        assertTrue(inApp.isFinishing());
    }

    /** The library's "account" menu item. */
    private ManageAccountActivity openAccount(LibraryActivity library) {
        // clickMenuItem returns true only when the library handled the item.
        assertTrue(shadowOf(library).clickMenuItem(R.id.account));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageAccountActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are filled
        // when the test reads them.
        return Robolectric.buildActivity(ManageAccountActivity.class, intent).setup().get();
    }
}
