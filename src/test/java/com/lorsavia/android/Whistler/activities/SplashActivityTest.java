/*
 * Drives the splash screen in an unlicensed build. It checks that a sponsored advertisement is
 * requested, that the licence dialog appears with its message, and that no other screen has been
 * started even after 6000 ms more run time. It then checks that the dialog's positive button
 * starts a market search for the app's package and finishes the splash.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppHost {

    @Test
    public void sponsorIsRequestedAndTheRefusedLicenceEndsInTheDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The extra time lets any delayed work on the splash happen before the checks below.
        runFor(6000);

        assertEquals("sponsored", ContentServer.requests("WSAdvertisement").get(0).param("type"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This copy of the app is not licensed.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The timer gate alone never opens the tabs.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait's result is not asserted here; isFinishing is asserted after the intent check.
        waitFor(() -> splash.isFinishing());
        assertEquals("market://search?q=pname:com.lorsavia.android.Whistler",
                shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }
}
