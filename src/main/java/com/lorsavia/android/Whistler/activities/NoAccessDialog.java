/*
 * Shows a no-title window telling the user they have no access to an issue, and offers to
 * subscribe. showNoAccessDialog builds the message, naming the document when the user is logged
 * in, and starts the activity with the message as an extra. onCreate shows that text, hides the
 * title view unless a "title" extra is present, and wires the two buttons. The subscribe button
 * starts an in-app purchase when the collection supports it and otherwise opens the collection's
 * subscribe URL in a browser. Both buttons close the activity.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class NoAccessDialog extends LorsaviaActivity {
    /**
     * document is read only when isLoggedIn is true, so a caller that is not logged in may pass
     * null.
     */
    public static void showNoAccessDialog(Activity activity, boolean isLoggedIn, DocumentMetadata document) {
        String message = "";
        if (isLoggedIn) {
            message = String.format(activity.getString(R.string.login_but_no_access),
                                    document.getShortTitle());
        }
        else {
            message = activity.getString(R.string.no_access_this_issue);
        }
        Intent intent = new Intent(activity, NoAccessDialog.class);
        intent.putExtra("dialogText", message);
        activity.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackNoAccessToIssue();
        // requestWindowFeature has to come before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_access);
        
        String message = getIntent().getStringExtra("dialogText");
        // showNoAccessDialog does not put this extra, so activities started through it hide the
        // title view.
        String title = getIntent().getStringExtra("title");
        TextView titleView = ((TextView) findViewById(R.id.title));
        if (!StringUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        else {
            titleView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.message)).setText(message);
        ((Button) findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches track the subscribe page opening, and the activity then finishes
                // in either case.
                if (AuthenticationHelper.hasInAppPurchaseAuthentication(getLorsaviaApp().getCollection(), false)) {
                    PurchaseHelper.getInstance().initiatePurchase(NoAccessDialog.this, getLorsaviaApp().getCurrentDocument(), "subscription");
                    Tracker.trackSubscribePageOpened();
                }
                else {
                    openBrowser(getLorsaviaApp().getCollection().getSubscribeUrl());
                    Tracker.trackSubscribePageOpened();
                }
                finish();
            }
        });
        ((Button) findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Any configuration change, such as a rotation, closes the dialog instead of rebuilding
        // it.
        finish();
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int transactionId) {}

    @Override
    public void didFailServiceOperation(WSBase result, int transactionId) {}

}
