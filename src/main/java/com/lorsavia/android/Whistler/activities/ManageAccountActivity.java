/*
 * Shows the signed-in e-mail address underlined, a contact-us link, and a sign-out button that
 * opens the sign-in screen matching the current document's authentication and then closes this
 * screen.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.android.Whistler.util.LogWrapper;

public class ManageAccountActivity extends LoginActivity {
	private static final String TAG = "ManageAccountActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_account);
		
		TextView emailView = (TextView)findViewById(R.id.current_email);
		emailView.setText(Html.fromHtml("<u>" + getLorsaviaApp().getEmailAddress() + "</u>"));
		
		Button signOutButton = (Button)findViewById(R.id.sign_out_button);
		signOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogWrapper.d(TAG, "onClick");
				Intent intent;
				// Documents with in-app purchase authentication go to the purchase screen in
				// account mode, which shows the restore and create-account controls. All other
				// documents go to the subscription-management login screen.
				if (AuthenticationHelper.hasInAppPurchaseAuthentication(document)) {
					intent = new Intent(ManageAccountActivity.this, InAppPurchaseActivity.class);
					intent.putExtra(InAppPurchaseActivity.ACCOUNT, true);
				} else {
					intent = new Intent(ManageAccountActivity.this, SubMgmtLoginActivity.class);
				}
				startActivity(intent);
				finish();
			}
		});
		
		// buildAnchor produces an HTML link. Html.fromHtml turns it into spans, and
		// LinkMovementMethod makes those spans respond to taps.
		String link = BrowserActivity.buildAnchor(getContactUsUrlWithParams(), getString(R.string.contact_us));
		String text = getString(R.string.questions) + " " + link;

		TextView textView = (TextView)findViewById(R.id.contact_us_view);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
	}
}
