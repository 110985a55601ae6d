package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.linkView;
import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Gallery;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.server.ContentServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ReplicaActivityTest extends AppHost {

    @Test
    public void pagesAndThumbnailsLoadAndTheFinishedDownloadMarksTheIssue() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ReplicaActivity replica = ReaderSteps.openIssue1(1);
        assertTrue(waitFor(() -> lapp.isDocumentDownloaded(101)));

        assertEquals("/lorsavia/issue1/WSPages.json", ContentServer.requests("WSPages").get(0).path);
        Gallery gallery = replica.findViewById(R.id.pages_gallery);
        assertEquals(5, gallery.getCount()); // three pages between the cover spacers
        assertEquals(1, gallery.getSelectedItemPosition());
        assertTrue(((WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0)).isLoaded());
        List<String> files = new ArrayList<>();
        for (ContentServer.Request r : ContentServer.requests("static")) {
            files.add(r.path);
        }
        List<String> articles = new ArrayList<>();
        for (ContentServer.Request r : ContentServer.requests("WSArticle")) {
            articles.add(r.param("articleId"));
        }
        for (int n = 1; n <= 3; n++) {
            assertTrue(files.contains("/content/images/issue1/page" + n + ".png"));
            assertTrue(files.contains("/content/images/issue1/mobile_tn2/page" + n + ".png"));
            assertTrue(articles.contains("110" + n));
        }
    }

    @Test
    public void tappedLinksOpenTheBrowserOrTurnToTheirPage() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ReplicaActivity replica = ReaderSteps.openIssue1(1);

        linkView(replica, "Garden society website").performClick();
        nextStarted(BrowserActivity.class);
        assertEquals("http://www.example.com/gardens", lapp.getBrowserUrl());

        linkView(replica, "Go to page 3").performClick();
        runFor(500);
        assertTrue(waitFor(() -> linkView(replica, "Back to page 1") != null));
        assertEquals(3, ((Gallery) replica.findViewById(R.id.pages_gallery)).getSelectedItemPosition());
        assertEquals(3, lapp.getCurrentPage());
    }
}
