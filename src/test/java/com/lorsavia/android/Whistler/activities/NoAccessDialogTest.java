/*
 * Taps the cover of the subscriber issue issue2 in the library grid, which starts NoAccessDialog,
 * and checks both of its buttons. Cancel finishes the dialog without starting anything. Subscribe
 * finishes it and opens the browser, with the collection's subscribe URL as the app's browser URL.
 * Both tests share startLibrary, which waits for the tab host to show the library with the
 * collection loaded, and launch, which checks the intent's class before building the dialog.
 */
package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NoAccessDialogTest extends AppHost {

    @Test
    public void tapOnASubscriberIssueShowsTheDialogAndCancelCloses() {
        LibraryActivity library = startLibrary();
        // cell walks the decor view's tree for the IssueView whose document URL matches. The grid
        // fills only after the collection loads, so the test waits for the cell.
        assertTrue(waitFor(() -> cell(library.getWindow().getDecorView(), "/lorsavia/issue2") != null));

        // the cover of the subscriber issue, which the reader has no access to
        cell(library.getWindow().getDecorView(), "/lorsavia/issue2").getImageView().performClick();

        NoAccessDialog dialog = launch(shadowOf(app).getNextStartedActivity());
        // The dialog hides its title and shows only the message.
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        assertEquals("You do not have access to this issue.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.negative_button).performClick();
        assertTrue(dialog.isFinishing());
        // Null means cancel started no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void subscribeOnASubscriberIssueOpensTheCollectionsSubscribePage() {
        LibraryActivity library = startLibrary();
        assertTrue(waitFor(() -> cell(library.getWindow().getDecorView(), "/lorsavia/issue2") != null));
        cell(library.getWindow().getDecorView(), "/lorsavia/issue2").getImageView().performClick();

        NoAccessDialog dialog = launch(shadowOf(app).getNextStartedActivity());
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(dialog.isFinishing());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The subscribe URL is read from the loaded collection and compared with the URL the app
        // set for the browser.
        assertEquals(((LorsaviaApplication) app).getCollection().getSubscribeUrl(), ((LorsaviaApplication) app).getBrowserUrl());
    }

    private LibraryActivity startLibrary() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> ((LorsaviaApplication) app).getCollection() != null
                && tabs.getCurrentActivity() instanceof LibraryActivity));
        return (LibraryActivity) tabs.getCurrentActivity();
    }

    private NoAccessDialog launch(Intent intent) {
        // The class is checked before building, so a wrong intent fails here instead of inside the
        // dialog.
        assertEquals(NoAccessDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoAccessDialog.class, intent).setup().get();
    }
}
