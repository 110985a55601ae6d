/*
 * Covers the tab host: switching tabs, the banner ad under the library, what happens when the
 * connection drops and returns, and the hidden enter-code dialog opened by holding the library
 * tab. startTabs waits until four tabs exist and a banner advertisement is loaded and visible, and
 * each test starts from that state. The hold test moves the main looper's clock by hand so delayed
 * long-press work fires at chosen times.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LorsaviaTabActivityTest extends AppHost {

    private LorsaviaTabActivity startTabs() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // Four tabs means the feeds tab has been added; the ad needs both its view visible and its
        // advertisement set.
        assertTrue(waitFor(() -> tabs.getTabWidget().getTabCount() == 4
                && tabs.getAdView().getVisibility() == View.VISIBLE
                && tabs.getAdView().getAdvertisement() != null));
        return tabs;
    }

    @Test
    public void tabsWithFeedsSwitchAndShowTheBannerAd() {
        LorsaviaTabActivity tabs = startTabs();
        TabHost host = tabs.getTabHost();

        // The feeds tab joined because the feed check (batch of 1) found feeds.
        assertEquals("1", ContentServer.requests("WSFeed").get(0).param("batchSize"));
        assertEquals("library", host.getCurrentTabTag());
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);

        // The banner is one of all the ads, loaded and shown under the library.
        assertEquals("all", ContentServer.requests("WSAdvertisement").get(0).param("returntype"));
        AdvertisementView ad = tabs.getAdView();
        assertEquals("http://www.example.com/offer?ad=phone", ad.getAdvertisement().getUrl());
        // The banner image loads after the advertisement, so its drawable may still be empty.
        assertTrue(waitFor(() -> ad.getImageView().getDrawable() != null));

        // Tapping the search tab shows search, remembers the tab and hides the ad.
        host.getTabWidget().getChildTabViewAt(2).performClick();
        assertTrue(waitFor(() -> tabs.getCurrentActivity() instanceof SearchActivity));
        assertEquals("search", host.getCurrentTabTag());
        // The chosen tab is also stored in the application as its tab id.
        assertEquals(LorsaviaApplication.SEARCH_TAB_ID, ((LorsaviaApplication) app).getCurrentTabId());
        assertEquals(View.GONE, ad.getVisibility());

        host.getTabWidget().getChildTabViewAt(3).performClick();
        assertTrue(waitFor(() -> tabs.getCurrentActivity() instanceof FeedsActivity));
        assertEquals("feeds", host.getCurrentTabTag());

        // Back on the library the ad shows again, and a tap opens its link in the browser.
        host.getTabWidget().getChildTabViewAt(1).performClick();
        assertTrue(waitFor(() -> ad.getVisibility() == View.VISIBLE));
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);
        ad.performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The browser URL is stored in the application before BrowserActivity starts, and the
        // browser reads it from there.
        assertEquals("http://www.example.com/offer?ad=phone", ((LorsaviaApplication) app).getBrowserUrl());

        // Asked to show search, the host switches to the search screen itself.
        tabs.showSearch();
        assertTrue(waitFor(() -> tabs.getCurrentActivity() instanceof SearchActivity));
        assertEquals("search", host.getCurrentTabTag());
    }

    @Test
    public void goingOfflineDisablesTheTabsUntilTheConnectionReturns() {
        LorsaviaTabActivity tabs = startTabs();
        TabHost host = tabs.getTabHost();

        // The library hears the connection go: the tabs are disabled and the feeds button goes.
        NetworkInfo network = switchNetwork(null);
        // Offline, the tab widget is disabled and the feeds tab is removed, leaving three.
        settle();
        assertFalse(host.getTabWidget().isEnabled());
        assertEquals(3, host.getTabWidget().getTabCount());
        // Clears the log, so the collection request checked below must come from the reconnect.
        ContentServer.clearRequests();

        // Back online, the library's listener enables the tabs, adds feeds and asks again.
        switchNetwork(network);
        // Back online, the feeds tab is added again, bringing the count back to four.
        assertTrue(waitFor(() -> host.getTabWidget().getTabCount() == 4));
        assertTrue(host.getTabWidget().isEnabled());
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);
        assertTrue(waitFor(() -> !ContentServer.requests("WSCollection").isEmpty()));
    }

    @Test
    public void holdingTheLibraryTabForEightSecondsOpensTheEnterCodeDialog() {
        LorsaviaTabActivity tabs = startTabs();
        View libraryTab = tabs.getTabWidget().getChildTabViewAt(1);

        // A shorter hold opens nothing.
        touch(libraryTab, MotionEvent.ACTION_DOWN);
        // The timeline: down, 4000 ms held, up, then 5000 ms more. That is 9000 ms since the
        // press, yet the early release cancels it, so no dialog appears.
        hold(4000);
        touch(libraryTab, MotionEvent.ACTION_UP);
        hold(5000);
        assertNull(enterCodeDialog());

        touch(libraryTab, MotionEvent.ACTION_DOWN);
        // A hold of a full 8000 ms without release opens the dialog.
        hold(8000);
        AlertDialog dialog = enterCodeDialog();
        assertTrue(dialog.isShowing());

        // A wrong code only says so.
        ((EditText) dialog.findViewById(R.id.enter_code_edit)).setText("not a code");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !dialog.isShowing()));
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
        // The wrong code leaves the app off staging, keeps the host open and starts no activity.
        assertFalse(JSONServiceOperation.isStaging());
        assertFalse(tabs.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Scans every dialog shown so far for an AlertDialog titled "Enter code". Returns null when
     * none matches; String.valueOf turns a missing title into "null" and not an exception.
     */
    private static AlertDialog enterCodeDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Enter code".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Only the main looper's timers matter while the finger rests. */
    private static void hold(long millis) {
        // Advances the main looper's clock by millis and runs tasks that fall due, so a delayed
        // long-press check fires exactly when the hold reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (5, 5) inside the view, with no meta
        // keys pressed.
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool after dispatch, so it must not be reused.
        event.recycle();
    }
}
