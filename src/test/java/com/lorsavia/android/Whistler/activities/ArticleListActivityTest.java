package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArticleListActivityTest extends AppHost {

    @Test
    public void issueCoverOpensItsNavigatorAndArticleList() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> tabs.getCurrentActivity() instanceof LibraryActivity
                && ((GridView) tabs.getCurrentActivity().findViewById(R.id.library_root_layout)).getChildCount() == 4));
        GridView grid = tabs.getCurrentActivity().findViewById(R.id.library_root_layout);
        grid.getChildAt(0).findViewById(R.id.issue_view_image).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;

        ArticleListActivity navigator = Robolectric.buildActivity(ArticleListActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> lorsavia.getArticleIds() != null));

        ContentServer.Request list = ContentServer.requests("WSArticle").get(0);
        assertEquals("/lorsavia/issue1/WSArticle.json", list.path);
        assertEquals("false", list.param("includeContents"));
        assertArrayEquals(new String[] {"1101", "1102", "1103"}, lorsavia.getArticleIds());

        String url = shadowOf(navigator.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ContentServer.baseUrl()
                + "/content/web/navigator.html?doc=/lorsavia/issue1&scheme=lorsaviaweekly&version=1.0&replica=true&sessionId="));
        assertTrue(url, url.endsWith("&sessionCount=0&sessionIssue=0"));
    }
}
