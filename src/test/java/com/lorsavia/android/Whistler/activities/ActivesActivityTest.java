package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.linkView;
import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The links list opened from the replica's bottom menu.
 */
public class ActivesActivityTest extends AppHost {

    /** The replica's bottom menu (MENU key) and its Links button. */
    private static ListView openLinks(ReplicaActivity replica) {
        replica.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        replica.findViewById(R.id.menu_links_button).performClick();
        // Robolectric records the start but does not launch the activity, so it is built here from
        // the intent the replica sent.
        ActivesActivity actives = Robolectric.buildActivity(ActivesActivity.class, nextStarted(ActivesActivity.class)).setup().get();
        ListView list = actives.findViewById(R.id.actives_list);
        // The header row is always there, so more than one child means a link has been listed.
        assertTrue(waitFor(() -> list.getChildCount() > 1));
        return list;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.actives_item_view)).getText().toString();
    }

    /**
     * Landscape, so page 2 opens as a spread together with page 3.
     */
    @Config(qualifiers = "land")
    @Test
    public void aSpreadsWebLinksAreListedAndEachRowOpensItsOwnLink() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ReplicaActivity replica = ReaderSteps.openIssue1(2); // the spread of pages 2 and 3
        // Cleared after opening, so only requests made from here on are counted.
        ContentServer.clearRequests();
        ListView spread = openLinks(replica);

        // the list's own request is the one that names the page mode (the issue download asks too)
        List<ContentServer.Request> asked = new ArrayList<>();
        for (ContentServer.Request r : ContentServer.requests("WSPageLinks")) {
            if (r.param("pageMode") != null) {
                asked.add(r);
            }
        }
        assertEquals(1, asked.size());
        assertEquals("2", asked.get(0).param("startPage"));
        assertEquals("2", asked.get(0).param("pageMode"));
        // the header and the one web link; page 3's link within the issue is not listed
        assertEquals(2, spread.getCount());
        // Kept for the reuse check at the end of the test.
        View row = spread.getChildAt(1);
        assertEquals("City Rivers issue, page 2", text(row));
        row.performClick();
        nextStarted(BrowserActivity.class);
        assertEquals(ContentServer.baseUrl() + "/lorsavia/issue2/#pg2", lapp.getBrowserUrl());

        // back on the spread, turn to page 1 and list its links
        linkView(replica, "Back to page 1").performClick();
        // Lets the page turn run before its links are looked for.
        runFor(500);
        assertTrue(waitFor(() -> linkView(replica, "Go to page 3") != null));
        ListView page1 = openLinks(replica);
        assertEquals("Garden society website", text(page1.getChildAt(1)));
        // a mail link is listed too
        assertEquals(3, page1.getCount());
        assertEquals("Letters to the editor", text(page1.getChildAt(2)));
        page1.getChildAt(2).performClick();
        assertEquals("mailto:letters@example.com", lapp.getBrowserUrl());

        // a row handed back for reuse shows and opens the link of its new position
        View reused = page1.getAdapter().getView(1, row, page1);
        // This row came from the spread's list and still held the issue link, so the click below
        // proves getView rebinds it.
        assertSame(row, reused);
        assertEquals("Garden society website", text(reused));
        reused.performClick();
        assertEquals("http://www.example.com/gardens", lapp.getBrowserUrl());
    }

    @Test
    public void theListStopsLoadingWhenItsLinksCannotBeFetched() {
        ReplicaActivity replica = ReaderSteps.openIssue1(1);
        // Settled first, so no request from opening the issue is still under way when the server
        // stops.
        settle();
        // With the server stopped, the request for the links fails.
        ContentServer.stop();
        replica.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        replica.findViewById(R.id.menu_links_button).performClick();
        ActivesActivity actives = Robolectric.buildActivity(ActivesActivity.class, nextStarted(ActivesActivity.class)).setup().get();
        ListView list = actives.findViewById(R.id.actives_list);
        // the list is built from what the pages hold (no links yet) and the screen stops loading
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertFalse(actives.isLoading());
    }
}
