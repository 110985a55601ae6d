package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.widgets.IssueView;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NoAccessDialogTest extends AppHost {

    @Test
    public void tapOnASubscriberIssueShowsTheDialogAndCancelCloses() {
        LibraryActivity library = startLibrary();
        assertTrue(waitFor(() -> cell(library.getWindow().getDecorView(), "/lorsavia/issue2") != null));

        // the cover of the subscriber issue, which the reader has no access to
        cell(library.getWindow().getDecorView(), "/lorsavia/issue2").getImageView().performClick();

        NoAccessDialog dialog = launch(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        assertEquals("You do not have access to this issue.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.negative_button).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void subscribeBuysInTheAppOrOpensTheSubscribePageDependingOnTheCollection() {
        LibraryActivity library = startLibrary();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        CollectionMetadata collection = lorsavia.getCollection();
        assertTrue(waitFor(() -> PurchaseHelper.getInstance().hasProductList()));

        // The collection as served names no authentication type: the subscription is bought in the app.
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue3"));
        NoAccessDialog.showNoAccessDialog(library, false, lorsavia.getCurrentDocument());
        NoAccessDialog buy = launch(shadowOf(app).getNextStartedActivity());
        buy.findViewById(R.id.positive_button).performClick();
        assertTrue(buy.isFinishing());
        // the store's purchase screen
        assertTrue(waitFor(() -> shadowOf(buy).getLastIntentSenderRequest() != null));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lorsavia.weekly.subscription.monthly", store.getStringExtra("sku"));
        assertEquals("subs", store.getStringExtra("type"));

        // A collection that the server marks as subscriber-managed opens its subscribe page instead.
        collection.setAuthenticationType(DocumentDetails.LOGIN_TYPE.SUBSCRIBER_LOGIN);
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue2"));
        NoAccessDialog.showNoAccessDialog(library, false, lorsavia.getCurrentDocument());
        NoAccessDialog page = launch(shadowOf(app).getNextStartedActivity());
        page.findViewById(R.id.positive_button).performClick();
        assertTrue(page.isFinishing());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(collection.getSubscribeUrl(), lorsavia.getBrowserUrl());
    }

    private LibraryActivity startLibrary() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> ((LorsaviaApplication) app).getCollection() != null
                && tabs.getCurrentActivity() instanceof LibraryActivity));
        return (LibraryActivity) tabs.getCurrentActivity();
    }

    private NoAccessDialog launch(Intent intent) {
        assertEquals(NoAccessDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoAccessDialog.class, intent).setup().get();
    }

    /** The library grid's cell of the issue at the URL. */
    private static IssueView cell(View view, String url) {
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
