package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.widgets.IssueView;
import com.lorsavia.android.Whistler.widgets.LinkView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The steps the reader tests take to reach their screens the way the app does: the tab host's
 * library loads the collection from the server, then an issue is opened by the app's own link
 * route (LorsaviaApplication.getIntentForUrl, as navigator links and pushes do).
 */
final class ReaderSteps {

    /**
     * Holds only static helpers.
     */
    private ReaderSteps() {
    }

    static LorsaviaApplication app() {
        return (LorsaviaApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the tab host and waits until its library has the collection. */
    static LorsaviaTabActivity openTabs() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> app().getCollection() != null));
        // as a reader waits for the covers: the library's details requests have all been answered
        AppHost.settle();
        return tabs;
    }

    /** Opens the free issue /lorsavia/issue1 at a page and waits until that page's links are laid over it. */
    static ReplicaActivity openIssue1(int page) {
        openTabs();
        // pg is the page number, counted from 1. It goes through getIntentForUrl so the intent is
        // built the way links and pushes build it.
        Intent intent = app().getIntentForUrl("lorsaviaweekly://lorsavia/issue1?pg=" + page);
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class, intent).setup().get();
        ViewGroup links = replica.findViewById(R.id.links_layout);
        // Links are laid over the page only after the page data arrives. A page with no links
        // would make this wait fail.
        assertTrue(AppHost.waitFor(() -> links.getChildCount() > 0));
        return replica;
    }

    /** The link overlay with this text, or null. */
    static LinkView linkView(ReplicaActivity replica, String alt) {
        ViewGroup links = replica.findViewById(R.id.links_layout);
        for (int i = 0; i < links.getChildCount(); i++) {
            LinkView view = (LinkView) links.getChildAt(i);
            if (alt.equals(view.getLinkData().getAlt())) {
                return view;
            }
        }
        return null;
    }

    /** The next screen the app started, checked to be of the given class. */
    static Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A missing intent fails this assertion, which names it, instead of throwing a
        // NullPointerException.
        assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The library grid's cell of the issue at the URL. */
    static IssueView cell(View view, String url) {
        if (view instanceof IssueView && ((IssueView) view).getDocumentMetadata() != null
                && url.equals(((IssueView) view).getDocumentMetadata().getUrl())) {
            return (IssueView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                IssueView found = cell(((ViewGroup) view).getChildAt(i), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
