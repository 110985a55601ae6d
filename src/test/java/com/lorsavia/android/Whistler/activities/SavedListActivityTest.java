/*
 * Checks SavedListActivity, which lists articles saved in the app's database. Rows are written
 * straight through DatabaseAdapter after the tab host has started, and the list is then started
 * with a plain intent. The first test checks one article row's texts and thumbnail bounds, the
 * ArticleActivity intent from a tap, the "Go to page" item that moves the current document to
 * issue1 at page 1, and the item whose removal leaves the empty message. The second saves a
 * title-only row and twelve articles and scrolls down and back up. It checks each visible row's
 * text and tap target, so recycled views keep the right kind of row. The helpers scroll in steps
 * and build context menu items tied to a row.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.adapters.DatabaseAdapter;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class SavedListActivityTest extends AppHost {

    @Test
    public void aSavedArticleIsListedOpenedAndDeleted() {
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        DatabaseAdapter db = new DatabaseAdapter(app).open();
        // The arguments are the article id, thumbnail URL, page 1, title, date, teaser and
        // document id 101, which is issue1.
        db.saveArticle("1101", ContentServer.baseUrl() + "/content/images/issue1/mobile_tn2/page1.png", 1,
                "Spring gardens open", "April 2024", "Twelve gardens open their gates this month.", 101);
        db.close();

        // nothing in the app starts the list; it is started directly
        SavedListActivity saved = Robolectric.buildActivity(SavedListActivity.class, new Intent(app, SavedListActivity.class)).setup().get();
        ListView list = saved.findViewById(R.id.library_articles);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Spring gardens open", ((TextView) row.findViewById(R.id.article_item_view)).getText().toString());
        assertEquals("Twelve gardens open their gates this month.", ((TextView) row.findViewById(R.id.article_item_view2)).getText().toString());
        float density = saved.getResources().getDisplayMetrics().density;
        WSImageView thumbnail = row.findViewById(R.id.article_item_view3);
        // The bounds are 89 by 67 dp in pixels. At density 1.5, for example, they are round(133.5)
        // = 134 and round(100.5) = 101.
        assertEquals(Math.round(89 * density), thumbnail.getMaxWidth());
        assertEquals(Math.round(67 * density), thumbnail.getMaxHeight());

        row.performClick();
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1101", article.getStringExtra("currentArticleId"));
        // With one saved article, each list extra holds a single entry.
        assertArrayEquals(new String[] {"1101"}, article.getStringArrayExtra("articleIdList"));
        assertArrayEquals(new int[] {101}, article.getIntArrayExtra("documentIdList"));

        // "Go to page" opens the saved article's issue at its page, whichever issue is current
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        assertTrue(waitFor(() -> lorsavia.getCollection() != null));
        // issue2 is made current so the check below shows that "Go to page" switches to the
        // article's own issue.
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2"));
        // Item id 1 stands for "Go to page" on the row at position 0. onContextItemSelected
        // returns true when the item is handled.
        assertTrue(saved.onContextItemSelected(menuItem(1, row)));
        assertEquals(ReplicaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/lorsavia/issue1", lorsavia.getCurrentDocument().getUrl());
        assertEquals(1, lorsavia.getCurrentPage());

        assertTrue(saved.onContextItemSelected(menuItem(2, row)));
        // the list is read again from the database
        assertEquals(View.GONE, list.getVisibility());
        // With no rows left, the list is hidden and the empty-list text is shown.
        assertEquals("No articles saved.", ((TextView) saved.findViewById(R.id.no_feeds_textview)).getText().toString());
    }

    @Test
    public void titleRowsAndArticleRowsKeepTheirOwnViewsAsTheListScrolls() {
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        DatabaseAdapter db = new DatabaseAdapter(app).open();
        // a saved item with an empty article id is a title-only row, here the first of a long list
        db.saveArticle("", null, 1, "Spring gardens", "April 2024", null, 101);
        String thumbnail = ContentServer.baseUrl() + "/content/images/issue1/mobile_tn2/page1.png";
        for (int i = 10; i < 22; i++) {
            // The ids run from "1110" to "1121": twelve articles at list positions 1 to 12, after
            // the title row at 0.
            db.saveArticle("11" + i, thumbnail, 1, "Article " + i, "April 2024", "Teaser " + i, 101);
        }
        db.close();

        SavedListActivity saved = Robolectric.buildActivity(SavedListActivity.class, new Intent(app, SavedListActivity.class)).setup().get();
        ListView list = saved.findViewById(R.id.library_articles);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        // Drains every intent started so far, so each later check reads only the start from its
        // own tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only the taps below count
        }

        // down to the end: the article rows take the views scrolled away from, the title row's among them
        scrollAll(list, 1);
        // The last position is 12 because the list holds 13 rows, the title row plus twelve
        // articles.
        assertEquals(12, list.getLastVisiblePosition());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Position p holds article 9 + p. For example, position 1 is Article 10, whose id is
            // "1110".
            int article = 9 + list.getFirstVisiblePosition() + i;
            assertEquals("Teaser " + article, ((TextView) row.findViewById(R.id.article_item_view2)).getText().toString());
            row.performClick();
            // Each row, including ones recycled from the title row, opens its own article id.
            assertEquals("11" + article, shadowOf(app).getNextStartedActivity().getStringExtra("currentArticleId"));
        }

        // and back up to the title row, which takes a view that article rows scrolled away from
        scrollAll(list, -1);
        assertEquals(0, list.getFirstVisiblePosition());
        View title = list.getChildAt(0);
        assertEquals("Spring gardens", ((TextView) title.findViewById(R.id.article_item_view)).getText().toString());
        // The title row's teaser is empty even on a recycled view that showed a teaser before.
        assertEquals("", ((TextView) title.findViewById(R.id.article_item_view2)).getText().toString());
        title.performClick();
        // Tapping the title row starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Scrolls the list a little at a time as far as it goes, down (1) or up (-1). */
    private static void scrollAll(ListView list, int direction) {
        // Runs at most 200 steps of 40 pixels and stops early once the list can no longer scroll
        // that way. Idling the main looper lets the list lay out and bind rows between steps.
        for (int i = 0; i < 200 && list.canScrollList(direction); i++) {
            list.scrollListBy(40 * direction);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RoboMenuItem menuItem(int id, View row) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 0 and id 0 tie the item to the first row, the only one in the test that
                // uses it.
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }
}
