/*
 * Runs ReplicaActivity, the page viewer, on issue1, opened through ReaderSteps at a page. One test
 * checks the WSPages request, the page gallery with its spacers, and the page images and
 * thumbnails cached on disk once issue1 (document id 101) is marked downloaded. One taps link
 * overlays that open the browser or turn to page 3. One checks that the bottom menu still opens
 * after the connection drops and returns. The last stops the server during the download and checks
 * that the issue is not marked downloaded.
 */
package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.linkView;
import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ReplicaActivityTest extends AppHost {

    @Test
    public void pagesAndThumbnailsLoadAndTheFinishedDownloadMarksTheIssue() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ReplicaActivity replica = ReaderSteps.openIssue1(1);
        // 101 is issue1's document id, and the viewer marks it only once its download completes.
        assertTrue(waitFor(() -> lapp.isDocumentDownloaded(101)));

        assertEquals("/lorsavia/issue1/WSPages.json", ContentServer.requests("WSPages").get(0).path);
        Gallery gallery = replica.findViewById(R.id.pages_gallery);
        // Position 1 is page 1, because a spacer sits at position 0.
        assertEquals(5, gallery.getCount()); // three pages between the cover spacers
        assertEquals(1, gallery.getSelectedItemPosition());
        // The selected cell's first child is the page image, which must have finished loading.
        assertTrue(((WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0)).isLoaded());
        for (int n = 1; n <= 3; n++) {
            // the downloaded page images and thumbnails are on disk where the viewer looks for them
            String images = ContentServer.baseUrl() + "/content/images/issue1/";
            // getCacheFileName maps an image URL to its cache path. For n = 2, for example, both
            // ".../issue1/page2.png" and ".../issue1/mobile_tn2/page2.png" must exist.
            assertTrue(new File(ImageServiceOperation.getCacheFileName(images + "page" + n + ".png")).exists());
            assertTrue(new File(ImageServiceOperation.getCacheFileName(images + "mobile_tn2/page" + n + ".png")).exists());
        }
    }

    @Test
    public void tappedLinksOpenTheBrowserOrTurnToTheirPage() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ReplicaActivity replica = ReaderSteps.openIssue1(1);

        linkView(replica, "Garden society website").performClick();
        nextStarted(BrowserActivity.class);
        // The tapped link's target becomes the URL the browser is given.
        assertEquals("http://www.example.com/gardens", lapp.getBrowserUrl());

        linkView(replica, "Go to page 3").performClick();
        // The page turn is given time to run before the test waits for page 3's overlays.
        runFor(500);
        // "Back to page 1" is a link on page 3, so its overlay shows that the new page's links are
        // laid out.
        assertTrue(waitFor(() -> linkView(replica, "Back to page 1") != null));
        // Gallery position 3 holds page 3 because of the leading spacer, and the app's current
        // page agrees.
        assertEquals(3, ((Gallery) replica.findViewById(R.id.pages_gallery)).getSelectedItemPosition());
        assertEquals(3, lapp.getCurrentPage());
    }

    @Test
    public void theBottomMenuStillOpensAfterTheConnectionReturns() {
        ReplicaActivity replica = ReaderSteps.openIssue1(1);
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        // A menu key-up brings up the bottom menu.
        replica.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
        assertTrue(replica.findViewById(R.id.replica_bottom_menu).isShown());

        // the replica lays its pages out again when the connection comes back
        switchNetwork(switchNetwork(null));
        ViewGroup links = replica.findViewById(R.id.links_layout);
        // The test waits until the links are laid over the page again before pressing menu a
        // second time.
        assertTrue(waitFor(() -> links.getChildCount() > 0));

        replica.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
        assertTrue(replica.findViewById(R.id.replica_bottom_menu).isShown());
        assertTrue(replica.findViewById(R.id.replica_seek_bar).isShown());
    }

    @Test
    public void aDownloadCutShortByTheServerDoesNotMarkTheIssue() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ReaderSteps.openTabs();
        // The activity is built here without waiting for links, so the server can be stopped while
        // the download is running.
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class,
                lapp.getIntentForUrl("lorsaviaweekly://lorsavia/issue1?pg=1")).setup().get();
        View progress = replica.findViewById(R.id.replica_progressbar);
        // the server goes away once the issue's download has begun
        assertTrue(waitFor(() -> progress.getVisibility() == View.VISIBLE));
        ContentServer.stop();
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
        // The extra time lets any late step of the cut-short download run before the check.
        runFor(2000);
        assertFalse(lapp.isDocumentDownloaded(101));
    }
}
