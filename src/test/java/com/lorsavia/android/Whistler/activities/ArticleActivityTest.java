package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.adapters.DatabaseAdapter;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class ArticleActivityTest extends AppHost {

    /** Opens article 1101 of issue 1 from the library with the article list, as a result list does. */
    private ArticleActivity openArticle1101() {
        LorsaviaTabActivity tabs = ReaderSteps.openTabs();
        ((LorsaviaActivity) tabs.getCurrentActivity()).openArticle("1101", false,
                new String[] {"1101", "1102", "1103"}, new int[] {101, 101, 101});
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, nextStarted(ArticleActivity.class)).setup().get();
        assertTrue(waitFor(() -> body(article).contains("Twelve private gardens")));
        return article;
    }

    private static String body(ArticleActivity article) {
        WebView view = article.findViewById(R.id.article_view);
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static String counter(ArticleActivity article) {
        return ((TextView) article.findViewById(R.id.article_counter)).getText().toString();
    }

    private static String lastArticleRequested() {
        List<ContentServer.Request> requests = ContentServer.requests("WSArticle");
        return requests.get(requests.size() - 1).param("articleId");
    }

    @Test
    public void theBodyIsShownAndTheArrowsStepThroughTheList() {
        ArticleActivity article = openArticle1101();
        assertEquals("1101", lastArticleRequested());
        assertEquals("/lorsavia/issue1/WSArticle.json", ContentServer.requests("WSArticle").get(0).path);
        assertEquals("1 of 3", counter(article));
        assertFalse(article.findViewById(R.id.article_left_arrow).isEnabled());

        article.findViewById(R.id.article_right_arrow).performClick();
        // save, tapped while the next article is still loading, saves nothing
        assertNull(article.getArticle());
        article.openOptionsMenu();
        article.findViewById(R.id.article_text_menu).findViewById(R.id.menu_save_button).performClick();
        assertTrue(waitFor(() -> body(article).contains("greenhouses keep the season going")));
        assertEquals("1102", lastArticleRequested());
        DatabaseAdapter db = new DatabaseAdapter(app).open();
        Cursor saved = db.getSavedArticles();
        assertEquals(0, saved.getCount());
        saved.close();
        db.close();
        assertEquals("2 of 3", counter(article));
        assertTrue(article.findViewById(R.id.article_left_arrow).isEnabled());

        article.findViewById(R.id.article_left_arrow).performClick();
        assertTrue(waitFor(() -> body(article).contains("Twelve private gardens")));
        assertEquals("1 of 3", counter(article));
    }

    @Test
    public void theTextMenuSizesSavesAndSharesTheArticle() {
        LorsaviaApplication lapp = ReaderSteps.app();
        ArticleActivity article = openArticle1101();
        View menu = article.findViewById(R.id.article_text_menu);
        article.openOptionsMenu(); // the menu key shows the text menu
        assertEquals(View.VISIBLE, menu.getVisibility());

        menu.findViewById(R.id.menu_larger_button).performClick();
        assertEquals("LARGER", lapp.getTextSize());
        assertEquals(WebSettings.TextSize.LARGER, ((WebView) article.findViewById(R.id.article_view)).getSettings().getTextSize());
        menu.findViewById(R.id.menu_smaller_button).performClick();
        menu.findViewById(R.id.menu_smaller_button).performClick();
        assertEquals("SMALLER", lapp.getTextSize());
        assertEquals(WebSettings.TextSize.SMALLER, ((WebView) article.findViewById(R.id.article_view)).getSettings().getTextSize());

        menu.findViewById(R.id.menu_save_button).performClick();
        assertEquals("The article has been saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        DatabaseAdapter db = new DatabaseAdapter(app).open();
        Cursor saved = db.getSavedArticles();
        assertEquals(1, saved.getCount());
        assertEquals("1101", saved.getString(0));
        assertEquals(101, saved.getInt(6));
        saved.close();
        db.close();
        menu.findViewById(R.id.menu_save_button).performClick();
        assertEquals("This article is already saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        menu.findViewById(R.id.menu_share_button).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Spring gardens open", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                ContentServer.baseUrl() + "/content/web/article.html?doc=/lorsavia/issue1&articleId=1101\n"));

        // an article whose title has no words is shared with an empty summary
        article.getArticle().setTitle("");
        menu.findViewById(R.id.menu_share_button).performClick();
        share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(ContentServer.baseUrl() + "/content/web/article.html?doc=/lorsavia/issue1&articleId=1101\n...",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
