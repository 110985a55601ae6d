/*
 * Drives the purchase screen through its three paths. In the first, a subscription the store
 * declines is reported to the server as an error, while a granted one is sent to the server as a
 * purchase and unlocks issue 3. In the second, an issue with a web login hides the
 * account-by-email fields. In the third, a sign-in fails with an error dialog when the content
 * server has stopped. Store results never flow back on their own under Robolectric, so the buy
 * helper builds the store's screen and passes its result code and intent to the purchase screen.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;

public class InAppPurchaseActivityTest extends AppHost {

    @Test
    public void subscribeIsUnpaidUntilTheStoreGrantsItThenThePurchaseReachesTheServerAndOpensIssue3() throws Exception {
        // The account name is what the purchase's developer payload is later hashed from.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@gmail.com", "com.google"));
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // Both the collection and the store's product list must be loaded before the cover tap can
        // lead to a purchase.
        assertTrue(waitFor(() -> lorsavia.getCollection() != null && PurchaseHelper.getInstance().hasProductList()));
        DocumentMetadata issue3 = lorsavia.getDocumentMetadata("/lorsavia/issue3");
        assertFalse(AuthenticationHelper.canAccessDocument(issue3));

        // the cover tap without access opens the purchase screen
        View library = tabs.getCurrentActivity().getWindow().getDecorView();
        // The grid fills asynchronously, so the cover cell for issue 3 may not exist yet.
        assertTrue(waitFor(() -> ReaderSteps.cell(library, "/lorsavia/issue3") != null));
        ReaderSteps.cell(library, "/lorsavia/issue3").getImageView().performClick();
        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class, next(InAppPurchaseActivity.class)).setup().get();
        assertEquals("February 2024", ((TextView) screen.findViewById(R.id.short_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.submgmt_subscribe_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_button).getVisibility());

        // the store stand-in answers unpaid: an error report, no purchase
        Intent cancelled = buy(screen);
        // A non-zero response code means the store did not complete the purchase.
        assertEquals(1, cancelled.getIntExtra("RESPONSE_CODE", -1));
        assertTrue(waitFor(() -> !ContentServer.requests("WSInAppPurchaseError").isEmpty()));
        assertTrue(ContentServer.requests("WSInAppPurchase").isEmpty());

        // Makes the store's next purchase screen return a paid result instead of the unpaid one.
        BillingServiceStandIn.grantNextPurchase();
        Intent paid = buy(screen);
        JSONObject purchase = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
        // The screen finishes once the server has accepted the purchase.
        assertTrue(waitFor(() -> screen.isFinishing()));
        ContentServer.Request request = ContentServer.requests("WSInAppPurchase").get(0);
        assertEquals("POST", request.method);
        assertTrue(request.body.startsWith("{\"PurchaseRequest\""));
        assertEquals("com.lorsavia.weekly.subscription.monthly", request.param("productId"));
        // The server gets the same order id the store returned in its purchase data.
        assertEquals(purchase.getString("orderId"), request.param("orderId"));
        byte[] hash = MessageDigest.getInstance("SHA1").digest("reader@gmail.com".getBytes("UTF-8"));
        // SHA-1 gives 20 bytes, which is 160 bits or 40 hex digits. BigInteger(1, hash) reads them
        // as a positive number, and %040x pads with leading zeros so a hash starting with zero
        // bits still yields all 40 digits.
        assertEquals(String.format("%040x", new BigInteger(1, hash)), request.param("developerPayload"));
        // the collection fetched after the purchase grants access
        assertTrue(ContentServer.requests("WSCollection").size() >= 2);
        assertTrue(AuthenticationHelper.canAccessDocument(lorsavia.getDocumentMetadata("/lorsavia/issue3")));
    }

    @Test
    public void theAccountViewOfAnIssueWithAWebLoginOffersNoAccountByEmail() {
        // A saved email address and subscriber id make the app treat the reader as a signed-in
        // subscriber.
        app.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("emailAddress", "reader@example.com").putString("subid", "S1001").commit();
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null && tabs.getCurrentActivity() instanceof LibraryActivity));
        DocumentMetadata issue3 = lorsavia.getDocumentMetadata("/lorsavia/issue3");
        // The account menu acts on the current document, so issue 3 is chosen first.
        lorsavia.setCurrentDocument(issue3);
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(tabs.getCurrentActivity()).clickMenuItem(R.id.account));
        ManageAccountActivity account = Robolectric.buildActivity(ManageAccountActivity.class, next(ManageAccountActivity.class)).setup().get();

        // the issue signs in on the web: signing out leads to the purchase screen's account view
        issue3.setUaeLoginUrl(ContentServer.baseUrl() + "/content/web/login.html");
        account.findViewById(R.id.sign_out_button).performClick();
        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class, next(InAppPurchaseActivity.class)).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.login_email).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.create_account_button).getVisibility());
        screen.findViewById(R.id.login_button).performClick();
        // The login button leads to UaeLoginActivity instead of an email sign-in.
        next(UaeLoginActivity.class);
    }

    @Test
    public void aSignInEndsInTheErrorDialogWhenTheServerIsGone() {
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        assertTrue(waitFor(() -> lorsavia.getCollection() != null));
        settle();
        lorsavia.setCurrentDocument(lorsavia.getDocumentMetadata("/lorsavia/issue3"));
        Intent open = new Intent(app, InAppPurchaseActivity.class);

        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class, open).setup().get();
        // The sign-in goes through the screen's service, which is bound asynchronously, so the tap
        // would do nothing before it exists.
        assertTrue(waitFor(() -> screen.getLorsaviaService() != null));
        settle();

        // the server is gone when the sign-in is tapped
        ContentServer.stop();
        ((EditText) screen.findViewById(R.id.login_email)).setText("reader@example.com");
        screen.findViewById(R.id.login_button).performClick();
        // The dialog is read only after loading ends, so it is the one the failure produced.
        assertTrue(waitFor(() -> !screen.isLoading()));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Sign-in is not available right now. Please try again later.", message.getText().toString());
    }

    /** Taps Subscribe, runs the store stand-in's purchase screen and hands its result back. */
    private Intent buy(InAppPurchaseActivity screen) {
        screen.findViewById(R.id.subscribe_button).performClick();
        Activity store = Robolectric.buildActivity(BillingServiceStandIn.BuyActivity.class, next(BillingServiceStandIn.BuyActivity.class)).setup().get();
        ShadowActivity storeShadow = shadowOf(store);
        shadowOf(screen).callOnActivityResult(0, storeShadow.getResultCode(), storeShadow.getResultIntent());
        return storeShadow.getResultIntent();
    }
}
