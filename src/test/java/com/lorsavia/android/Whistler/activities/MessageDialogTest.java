/*
 * Checks the server message dialog that the library shows on start: its text, that it cannot be
 * cancelled, that it returns on each resume until a button is pressed, and the view count kept in
 * shared preferences. The static messageDialogPending flag is set by reflection so that this
 * library fetches the messages as the process's first. After the negative button clears the
 * message, the same message is fed back through didFinishServiceOperation as a later delivery.
 * That delivery counts a second view, and a third shows nothing and leaves the count at 2. The
 * helpers find the showing dialog by its "Read more" button, read the counter, and drain started
 * intents to the last one.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

public class MessageDialogTest extends AppHost {

    @Test
    public void theServerMessageStaysUntilAButtonIsPressedAndIsShownNumberViewsTimes() throws Exception {
        // the messages are asked for once per process; let this library be the process's first
        Field pending = LorsaviaApplication.class.getDeclaredField("messageDialogPending");
        pending.setAccessible(true);
        // The field is static, so it is set on null. setAccessible lets the test write it whatever
        // its declared access.
        pending.set(null, true);
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        ActivityController<LorsaviaTabActivity> tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        LibraryActivity library = (LibraryActivity) tabs.get().getCurrentActivity();
        assertTrue(waitFor(() -> message() != null));
        AlertDialog dialog = message();
        assertEquals("Welcome to Lorsavia Weekly. The April issue is free to read.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The first recorded WSMessages request must carry appType=android.
        assertEquals("android", ContentServer.requests("WSMessages").get(0).param("appType"));
        // The first showing is counted under the "message_displayed1" key.
        assertEquals(1, views());
        // The message is kept so that the same one can be delivered again later.
        MessageData shown = lorsavia.getMessageData();

        // back does not close it, and it comes again on the next resume
        assertFalse(shadowOf(dialog).isCancelable());
        // Dismissing from code closes the dialog without a button. The count stays at 1 after the
        // resume shows it again, so a re-show on resume is not counted as a view.
        dialog.dismiss();
        tabs.pause().resume();
        assertTrue(waitFor(() -> message() != null));
        assertEquals(1, views());

        // The negative button clears the app's message data, which the wait below confirms.
        message().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> lorsavia.getMessageData() == null));
        tabs.pause().resume();
        // The condition is already true and its result is ignored. The call is made only to pass
        // through waitFor once before checking that no dialog came back.
        waitFor(() -> true);
        assertNull(message());

        // the next delivery is its second and last view; "Read more" opens its link
        MessageMetadata messages = new MessageMetadata();
        messages.setMessages(Collections.singletonList(shown));
        // Calls the library's callback directly, as though the messages request had returned this
        // one-item list.
        library.didFinishServiceOperation(messages, ServiceOperation.MESSAGES_ID);
        assertEquals(2, views());
        // no request in flight: its lazy prefs restore would drop the link before a screen reads it
        settle();
        message().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> lorsavia.getMessageData() == null));
        // The positive button stores the message's link as the app's browser URL.
        assertEquals(ContentServer.baseUrl() + "/content/web/account.html?page=welcome", lorsavia.getBrowserUrl());
        // Other screens may have started before the browser, so lastStarted drains the queue and
        // returns the final intent.
        assertEquals(BrowserActivity.class.getName(), lastStarted().getComponent().getClassName());
        // The third delivery of a message already viewed twice shows no dialog and keeps no
        // message data.
        library.didFinishServiceOperation(messages, ServiceOperation.MESSAGES_ID);
        assertNull(message());
        assertNull(lorsavia.getMessageData());
        assertEquals(2, views());
    }

    /** The server message's dialog while it shows, or null. */
    private static AlertDialog message() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog matches only if it is showing, has a positive button, and that button reads
            // "Read more". Every other shown dialog is skipped.
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && "Read more".contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private int views() {
        // The count reads 0 for a message that has never been shown.
        return app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).getInt("message_displayed1", 0);
    }

    private Intent lastStarted() {
        Intent last = null;
        // The loop pops intents until the queue is empty, so no earlier starts are left for later
        // checks.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }
}
