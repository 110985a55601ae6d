/*
 * Signs a subscriber in by email, then fetches the collection again to decide whether the current
 * document can be opened. submitEmail validates the address and queues a subscriber request, and
 * didFinishServiceOperation routes each result by its tag. A successful subscriber result saves
 * the subscriber id and queues a collection request. That result ends loading, then either closes
 * the screen with a success toast or shows the no-access dialog. Failed or rejected sign-ins end
 * loading through one of three dialogs. The inherited loading flag also marks a sign-in tapped
 * before the service was bound, which serviceConnected resends.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSSubscriberOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class SubMgmtLoginActivity extends LoginActivity
{
	private static final String LOG_TAG = "SubMgmtLoginActivity";

	enum AccessState {
		LOGIN,
		NO_ACCESS
	};

	EditText emailField;

	AccessState accessState;
	private String email;
	/**
	 * Set only after a successful subscriber result; handleCollectionResult closes the screen on
	 * access only when this is true.
	 */
	boolean signedIn = false;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.submgmt_login);
		loadingMessage = R.string.loading_wait_message;
		
		emailField = (EditText) findViewById(R.id.login_email);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Editor actions that arrive with a null event are reported unhandled, so the
				// default action processing still runs for them.
				boolean handled = false;

				// Enter pressed: hide the soft keyboard.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}

				return handled;
			}
		});

		String emailAddress = getLorsaviaApp().getEmailAddress();
		// Prefills the address stored by an earlier submitEmail; an empty stored value leaves the
		// field blank.
		if (!StringUtils.isEmpty(emailAddress)) {
			emailField.setText(emailAddress);
		}

		final Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitEmail();
			}
		});

		// Read once here, so the subscribe button keeps this collection's URL even if a later
		// collection result replaces the application's copy.
		final CollectionMetadata collection = getLorsaviaApp().getCollection();
		Button subscribeButton = (Button) findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openBrowser(collection.getSubscribeUrl());
				Tracker.trackSubscribePageOpened();
			}
		});
		loginButton.setEnabled(true);

		Button createButton = (Button) findViewById(R.id.create_account_button);
		// The null check allows layouts without this button; when it is present, it is hidden.
		if (createButton != null) {
			createButton.setVisibility(ViewGroup.GONE);
		}

		doBindService();

		// The contact-us link is built as an HTML anchor and parsed with Html.fromHtml;
		// LinkMovementMethod makes it tappable in the TextView.
		String contactUsAnchor = BrowserActivity.buildAnchor(getContactUsUrlWithParams(), getString(R.string.contact_us));
		String contactUsString = getString(R.string.questions) + " " + contactUsAnchor;
		TextView contactUsView = (TextView) findViewById(R.id.contact_us_view);
		contactUsView.setMovementMethod(LinkMovementMethod.getInstance());
		contactUsView.setText(Html.fromHtml(contactUsString), TextView.BufferType.SPANNABLE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		Tracker.trackSignInScreen();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override
	public void serviceConnected()
	{
		// A sign-in tapped before the service was bound is sent now.
		if (isLoading()) {
			submitEmail();
		}
	}

	private void showLoadingDialog()
	{
		accessState = AccessState.LOGIN;
	}

	private void hideLoadingDialog()
	{
		accessState = AccessState.NO_ACCESS;
	}

	private void submitEmail()
	{
		// The field is read again on each call, so a resend from serviceConnected uses whatever
		// the field holds at that moment.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		email = emailField.getText().toString();

		// An invalid address only shows a toast; loading is not turned on, so serviceConnected
		// will not resend it.
		if (!StringUtils.isValidEmail(email)) {
			Toast.makeText(this,
			    R.string.email_error_text,
			    Toast.LENGTH_SHORT).show();
		} else {
			setLoading(true);

			((LorsaviaApplication) getApplication()).setEmailAddress(email);
			// With no service yet, loading stays on, and serviceConnected sends the request once
			// the service is bound.
			if (this.lorsaviaService != null) {
				WSSubscriberOperation op = WSSubscriberOperation.createSubscriberOperation(SubMgmtLoginActivity.this,
					this.lorsaviaService, SubMgmtLoginActivity.this, email, null);
				this.lorsaviaService.addOperationToFrontOfQueue(op, this);
			}
		}
	}

	@Override
	public void didFailServiceOperation(WSBase result, int tag)
	{
		// Any failed request, subscriber or collection, shows the unavailable dialog, whose OK
		// button closes the screen.
		showErrorDialog();
	}

	@Override
	public void didFinishServiceOperation(WSBase result, int tag)
	{
		LogWrapper.d(LOG_TAG, "didFinishServiceOperation " + tag);

		// Results with any tag other than these two are ignored.
		switch (tag) {
			case ServiceOperation.COLLECTION_ID:
				handleCollectionResult(result);
				break;

			case ServiceOperation.SUBSCRIBER_ID:
				handleSubscriberResult(result);
				break;
		}
	}
	
	private void handleSubscriberResult(WSBase result)
	{
		if (result instanceof SubscriberMetadata) {
			SubscriberMetadata subMetaData = (SubscriberMetadata) result;
			// The status must equal "success" exactly. For any other status, a message containing
			// deviceLimitReached gives the device-limit dialog; otherwise, no existing subscriber
			// gives login-failed, and a found subscriber gives the generic error.
			if (!subMetaData.getStatus().equals("success")) {
				if (subMetaData.getMessage().contains("deviceLimitReached")) {
					showDeviceLimitDialog();
				}
				else if (!subMetaData.foundExistingSubscriber()) {
					showLoginFailed();
				}
				else {
					showErrorDialog();
				}
				setLoading(false);

			} else { // Set subscriberId and retrieve collection stuff.
				
				LorsaviaApplication appState = (LorsaviaApplication) getApplication();
				// A null id keeps any id already stored, but the prefs are saved either way.
				if (subMetaData.getSubscriberId() != null) {
					appState.setSubscriberId(subMetaData.getSubscriberId());
				}

				appState.savePrefs();
				signedIn = true;

				// Loading stays on until the collection result arrives; if the service is null
				// here, nothing in this path clears it.
				if (this.lorsaviaService != null) {
					WSCollectionOperation op = WSCollectionOperation.createCollectionOperation(SubMgmtLoginActivity.this,
						this.lorsaviaService, SubMgmtLoginActivity.this);
					this.lorsaviaService.addOperationToFrontOfQueue(op, this);
				}

				Tracker.trackSignInAttempt(true);
			}
		}
		else {
			showErrorDialog();
			setLoading(false);
		}
	}
	
	private void handleCollectionResult(WSBase result)
	{
		// Loading ends for every collection result; a null result leaves the stored collection
		// unchanged and the screen open.
		setLoading(false);

		if (result != null) {
			CollectionMetadata collection = (CollectionMetadata) result;
			LorsaviaApplication appState = (LorsaviaApplication) getApplication();
			appState.setCollection(collection);
			// The access check below reads the inherited document field after setDocument runs.
			setDocument();

			// A null stored email skips every outcome, leaving the screen open with loading off.
			String email = appState.getEmailAddress();
			if (email != null) {
				// With no document there is nothing to check, so the success toast shows and a
				// signed-in user leaves. If the document cannot be accessed, the no-access dialog
				// shows and the screen closes whether or not the sign-in happened here.
				if (document == null || AuthenticationHelper.canAccessDocument(document)) {
					setLoading(false);
					showSuccessfulLogin();
					if (signedIn) {
						finish();
					}
				}
				else if (document != null) {
					NoAccessDialog.showNoAccessDialog(this, true, document);
					finish();
				}
				else {
					showLoginFailed();
				}
			}
		}
	}

	public void showLoginFailed()
	{
		Tracker.trackSignInAttempt(false);
		// The dialog is built inside runOnUiThread, because the result that triggers it may be
		// delivered on another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				setLoading(false);

                // The email is inserted into the login_failed string, and the text is rendered as
                // HTML.
                String errorText = String.format(getString(R.string.login_failed), email);
                AlertDialog.Builder b = new AlertDialog.Builder(SubMgmtLoginActivity.this).setPositiveButton(R.string.update,
                		new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// Update opens whichever URL getFirstValid returns from the collection's
                		// manage-account URL and the contact-us URL.
                		String subUrl = StringUtils.getFirstValid(getLorsaviaApp().getCollection().getManageAccountUrl(),
                				getContactUsUrlWithParams());
                		openBrowser(subUrl);
                	}
                }).setNegativeButton(R.string.close, null).setIcon(R.drawable.icon).setMessage(Html.fromHtml(errorText));

                b.create().show();
			}
		});
	}

	public void showErrorDialog()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				setLoading(false);

                String errorText = getString(R.string.login_unavailable);
				AlertDialog.Builder b = new AlertDialog.Builder(SubMgmtLoginActivity.this)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK closes the sign-in screen instead of just dismissing the
								// dialog.
								finish();
							}
						})
					.setIcon(R.drawable.icon)
					.setMessage(errorText);

				b.create().show();
			}
		});
	}

	public void showDeviceLimitDialog()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				setLoading(false);

                String errorText = getString(R.string.device_limit_reached);
				// OK only dismisses the dialog; Help opens the same account or contact page as the
				// login-failed dialog.
				AlertDialog.Builder b = new AlertDialog.Builder(SubMgmtLoginActivity.this)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(R.string.help,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String subUrl = StringUtils.getFirstValid(getLorsaviaApp().getCollection().getManageAccountUrl(),
										getContactUsUrlWithParams());
								openBrowser(subUrl);
							}
						})
					.setIcon(R.drawable.icon)
					.setMessage(Html.fromHtml(errorText));

				b.create().show();
			}
		});
	}

	public void showSuccessfulLogin()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.login_toast,
				(ViewGroup) findViewById(R.id.login_toast_root));

		Toast toast = new Toast(getApplicationContext());
		// A custom-layout toast, centred vertically and shown for the long duration.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
