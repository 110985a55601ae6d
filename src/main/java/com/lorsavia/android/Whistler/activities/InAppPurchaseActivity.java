/*
 * Shows the screen for buying a subscription or single issue, for signing in by e-mail, or, when
 * started with the account extra, for restoring purchases and creating an account. onCreate
 * chooses which parts of the layout to show and wires the buttons. Purchases go through the shared
 * PurchaseHelper, either to Google Play or, on the Amazon build, to the Amazon purchasing service.
 * Results come back from the bound service through didFinishServiceOperation: a subscriber result
 * leads to a collection reload, and a loaded collection decides whether to open the document,
 * return to the library or show a no-access dialog. The flags loginAttempted, finishAfterLoad and
 * replicaOpened carry state between these callbacks.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.amazon.device.iap.PurchasingService;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.auth.LoginActivity;
import com.lorsavia.android.Whistler.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.ecommerce.googleplay.GooglePurchaseHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSSubscriberOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class InAppPurchaseActivity extends LoginActivity implements ServiceDelegate {
	
	/**
	 * Set by reloadCollection, so the screen closes once the next collection load succeeds and
	 * the document is accessible.
	 */
	boolean finishAfterLoad = false;
	/**
	 * True while an e-mail sign-in from this screen is in flight. submitEmail sets it for a valid
	 * address. Purchase taps, failures and the end of every collection load clear it, so
	 * onCollectionLoaded shows the login toast after a sign-in but not after a purchase.
	 */
	boolean loginAttempted = false;
	/**
	 * Keeps the Amazon path from opening the article list more than once. Only onCollectionLoaded
	 * sets it, and didFinishServiceOperation also checks it.
	 */
	boolean replicaOpened = false;
	/**
	 * Set only on the purchase layout and left false on the account screen. onStart reads it to
	 * choose which screen to track.
	 */
	boolean hasBuyButton;
	private static final String TAG = "InAppPurchaseActivity";
	/**
	 * Created on the UI thread by showRestoreDialog and dismissed by hideRestoreDialog. It stays
	 * null until the first restore.
	 */
	private AlertDialog restoreDialog = null;
	EditText emailField;
	private Handler handler;
	/**
	 * The last address read by submitEmail. showLoginFailed puts it into the failure message.
	 */
	private String email;
	/**
	 * The property passed to the last submitEmail call: null for sign-in, or createAccount for the
	 * create-account button. It is kept so that serviceConnected can resend the same request.
	 */
	private String loginProperty;
	/**
	 * Created once in onStart on the Amazon build and registered again on every start.
	 * serviceConnected gives it the bound service, which may not exist yet when the observer is
	 * created.
	 */
	private AmazonPurchaseObserver amazonObserver;
	private PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
	
	/**
	 * Intent extra key. A true value makes onCreate show the restore and create-account controls
	 * instead of the buy controls.
	 */
	public static final String ACCOUNT = "account";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogWrapper.i(TAG, "onCreate");
		
		// check if we're supposed to display account management
		boolean account = false;
		Bundle extras = getIntent().getExtras();
		if ((extras != null) && extras.getBoolean(ACCOUNT)) {
			account = true;
			LogWrapper.d(TAG,"account screen");
		}
		
		setContentView(R.layout.submgmt_buy);
		
		// Without a loaded collection there is nothing to buy or sign in to, so the screen closes
		// before any view is wired.
		CollectionMetadata collection = getLorsaviaApp().getCollection();
		if (collection == null) {
			finish();
			return;
		}
		
		final DocumentMetadata currentDocument = getLorsaviaApp().getCurrentDocument();
		boolean requiresUaeLogin = AuthenticationHelper.hasUaeAuthentication(currentDocument);

		loadingMessage = R.string.loading_wait_message;
		Button loginButton = (Button)findViewById(R.id.login_button);
		
		// With UAE authentication there is no e-mail field here, and no create-account button.
		// emailField stays null, so submitEmail must never be reachable in this branch.
		if (requiresUaeLogin) {
			findViewById(R.id.login_email).setVisibility(View.GONE);
			findViewById(R.id.login_email_label).setVisibility(View.GONE);
			findViewById(R.id.create_account_button).setVisibility(View.GONE);
			final Activity activity = this;
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// go to the regular login screen
					AuthenticationHelper.openAccountActivity(activity);
					activity.finish();
				}
			});
		} else {
			emailField = (EditText)findViewById(R.id.login_email);
			// Only a real Enter key event hides the keyboard and is consumed, and it does not
			// submit. Actions that arrive with a null KeyEvent, such as IME action buttons, return
			// false and get default handling.
			emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean retVal = false;
					if (event != null) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// hide keyboard
							InputMethodManager keyboard =
								(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							keyboard.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							retVal = true;
						}
					}
					
					return retVal;
				}
			});
			
			// Prefills the field with the address the application already holds. This local
			// variable is separate from the email field of the class.
			String email = getLorsaviaApp().getEmailAddress();
			if (!StringUtils.isEmpty(email)) {
				emailField.setText(email);
			}
			
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submitEmail(null);
				}
			});
		}
		
		if (account) {
			// Account mode hides the buy section. Restore queries the Google Play inventory
			// through a helper in restore mode while the restore dialog is shown.
			View layout = findViewById(R.id.submgmt_buy_layout);
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			layout = findViewById(R.id.submgmt_restore_layout);
			Button restoreButton = null;
			if (layout != null) {
				restoreButton = (Button)layout.findViewById(R.id.restore_button);
			}
			if (restoreButton != null) {
				restoreButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						LogWrapper.d(TAG, "restoring");
						showRestoreDialog();
						// A new listener helper is built for each tap and set to restore mode
						// before the asynchronous inventory query starts.
						GooglePurchaseHelper helper = new GooglePurchaseHelper(purchaseHelper.getGooglePlayHelper(), InAppPurchaseActivity.this, null);
						helper.setRestoreMode(true);
						purchaseHelper.getGooglePlayHelper().queryInventoryAsync(false, null, helper);
					}
				});
			}
			Button createAccountButton = (Button)findViewById(R.id.create_account_button);
			if (createAccountButton != null) {
				createAccountButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						LogWrapper.d(TAG, "creating account");
						// Sends the same subscriber request as sign-in, with the createAccount
						// property, so it also reads the e-mail field. This button is hidden in
						// the UAE branch, where emailField is null.
						submitEmail("createAccount");
					}
				});
			}
		} else {
			Button createAccountButton = (Button)findViewById(R.id.create_account_button);
			if (createAccountButton != null) {
				createAccountButton.setVisibility(View.GONE);
			}
			View layout = findViewById(R.id.submgmt_restore_layout);
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			TextView shortTitleView = (TextView)findViewById(R.id.short_title);
			if (currentDocument != null) {
				shortTitleView.setText(currentDocument.getShortTitle());
			}
			
			// The subscribe button stays when there is no document, when the document does not use
			// in-app purchase authentication, or when a subscription product id exists. For
			// example, an in-app-purchase document with no subscription product hides the
			// subscribe section.
			if (currentDocument == null || !AuthenticationHelper.hasInAppPurchaseAuthentication(currentDocument) || purchaseHelper.getProductId(currentDocument, "subscription") != null) {
				Button subscribeButton = (Button)findViewById(R.id.subscribe_button);
				subscribeButton.setText(R.string.subscribe_button);
				subscribeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loginAttempted = false;
						LogWrapper.d(TAG, "Requesting purchase for subscription");
						// The product id is looked up again on each tap, using the document
						// captured in onCreate.
						String productId = purchaseHelper.getProductId(currentDocument, "subscription");
						if (LorsaviaApplication.isAmazonApp()) {
							if (productId != null) {
								purchaseHelper.initiateAmazonPurchase(productId);
							} else {
								LogWrapper.w(TAG, "not calling initiateAmazonPurchase: productId is null");
							}
						} else {
							purchaseHelper.initiatePurchase(InAppPurchaseActivity.this, currentDocument, "subscription");
						}
					}
				});
			} else {
				View subscribeLayout = findViewById(R.id.submgmt_subscribe_layout);
				if (subscribeLayout != null) {
					subscribeLayout.setVisibility(View.GONE);
				}
				Button subscribeButton = (Button)findViewById(R.id.subscribe_button);
				if (subscribeButton != null) {
					subscribeButton.setVisibility(View.GONE);
				}
			}
			Button buyButton = (Button)findViewById(R.id.buy_button);
			// The buy button may be absent from the layout. Its presence decides which screen
			// onStart tracks.
			hasBuyButton = (buyButton != null);
			if (hasBuyButton) {
				buyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loginAttempted = false;
						LogWrapper.d(TAG, "Requesting purchase for single_issue");
						// Unlike the subscribe button, this reads the application's current
						// document at tap time, not the one captured in onCreate.
						String productId = purchaseHelper.getProductId(getLorsaviaApp().getCurrentDocument(), "single_issue");
						if (LorsaviaApplication.isAmazonApp()) {
							purchaseHelper.initiateAmazonPurchase(productId);
						} else {
							purchaseHelper.initiatePurchase(InAppPurchaseActivity.this, getLorsaviaApp().getCurrentDocument(), "single_issue");
						}
					}
				});
			}
		}
		
		Button previewButton = (Button)findViewById(R.id.preview_button);
		if (previewButton != null) {
			previewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openArticleList(currentDocument);
				}
			});
		}
		
		loginButton.setEnabled(true);
		
		// Binding is asynchronous. serviceConnected runs once the service is bound and requests
		// the product list there.
		doBindService();
		
		handler = new Handler();
		
		LogWrapper.d(TAG, "creating InAppPurchaseObserver " );
		String link = BrowserActivity.buildAnchor(getContactUsUrlWithParams(), getString(R.string.contact_us));
		String text = getString(R.string.questions) + " " + link;

		TextView textView = (TextView)findViewById(R.id.contact_us_view);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		
		// The returned helper is ignored. On the same builds, onDestroy disposes the Google Play
		// helper.
		if (!LorsaviaApplication.isAmazonApp()) {
			purchaseHelper.getGooglePlayHelper();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogWrapper.d(TAG, "onResume");
		// On the Amazon build, current user data is requested on every resume. The answer goes to
		// the listener that onStart registered just before.
		if (LorsaviaApplication.isAmazonApp()) {
			PurchasingService.getUserData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (hasBuyButton) {
			Tracker.trackBuyPreviewScreen();
		} else {
			Tracker.trackSignInScreen();
		}
		
		if (LorsaviaApplication.isAmazonApp()) {
			if (amazonObserver == null) {
				amazonObserver = new AmazonPurchaseObserver(this, lorsaviaService);
			}
			// Registered with the application context on every start. At creation the observer
			// receives lorsaviaService as it is then, which may still be null, so serviceConnected
			// updates it later.
			PurchasingService.registerListener(this.getApplicationContext(), amazonObserver);
		}
	}
	
	@Override
	public void didFinishServiceOperation(WSBase result, int id) {
		LogWrapper.d(TAG, "didFinishServiceOperation " + id );
		boolean loading = false;
		if (result != null) {
			switch (id) {
			case ServiceOperation.COLLECTION_ID:
				// collection data
				onCollectionLoaded(result);
				// When the replica screen requested authorization, this load counts as the end of
				// its purchase: the request is cleared and a login state change is flagged.
				// onCollectionLoaded runs first, so on Amazon the article list opens here only if
				// it has not opened already.
				if (getLorsaviaApp().getRequestingAuthorizationActivity() != null
						&& getLorsaviaApp().getRequestingAuthorizationActivity() instanceof ReplicaActivity) {
					LogWrapper.d(TAG, "got call back from successful purchase");
					getLorsaviaApp().setRequestingAuthorizationActivity(null);
					getLorsaviaApp().setLoginStateChange(true);
					if (LorsaviaApplication.isAmazonApp() && !replicaOpened) {
						openArticleList(getLorsaviaApp().getCurrentDocument());
					}
				}
				break;
			case ServiceOperation.SUBSCRIBER_ID:
				// subscriber data
				handleSubscriberResult(result);
				break;
			case ServiceOperation.PRODUCT_LIST_ID:
				LogWrapper.e(TAG, "Product list id being set by library activity!");
				break;
			case ServiceOperation.PURCHASE_ID:
				// Flags a purchase change and reloads the collection. Access is then rechecked in
				// onCollectionLoaded, which closes the screen because reloadCollection sets
				// finishAfterLoad.
				getLorsaviaApp().setPurchaseStateChange(true);
				reloadCollection();
				loading = true;
				break;
			default:
				break;
			}
		}
		setLoading(loading);
	}
	
	/**
	 * Stores the new collection and replaces the current document with the entry that has the same
	 * document id. It then checks access. Without access it shows the no-access dialog and closes.
	 * With access it opens the document or returns to the library, depending on which activity
	 * requested authorization.
	 */
	private void onCollectionLoaded(WSBase result) {
		setLoading(false);
		if (result != null) {
			CollectionMetadata collection = (CollectionMetadata)result;
			LorsaviaApplication app = (LorsaviaApplication)getApplication();
			app.setCollection(collection);
			
			DocumentMetadata currentDoc = app.getCurrentDocument();
			app.updateAuthorizedInDocumentDetails(collection.getDocuments());
			for (DocumentMetadata doc : collection.getDocuments()) {
				if (currentDoc != null && currentDoc.getDocumentId() == doc.getDocumentId()) {
					app.setCurrentDocument(doc);
				}
			}

			setDocument();
			
			// Reads the inherited document field after setDocument. When it is null, this branch
			// is skipped and the code takes the access path below.
			if (document != null && !AuthenticationHelper.canAccessDocument(document) ) {
				if (document != null) {
					NoAccessDialog.showNoAccessDialog(this, false, document);
					this.finish();
				} else {
					showLoginFailed();
				}
			} else {
				setLoading(false);
				
				// The toast and navigation need both a stored e-mail and a sign-in from this
				// screen. When a LibraryActivity made the request, the request is only cleared, so
				// finishing returns the user to the library.
				if (app.getEmailAddress() != null && loginAttempted) {
					showSuccessfulLogin();
					
					if (app.getRequestingAuthorizationActivity() instanceof LibraryActivity) {
						LogWrapper.d(TAG, "returning to library" );
						app.setRequestingAuthorizationActivity(null);
					} else {
						LogWrapper.d(TAG, "opening replica" ); 
						openArticleList(document);
					}
				} else if (LorsaviaApplication.isAmazonApp()) {
					if (app.getRequestingAuthorizationActivity() instanceof LibraryActivity) {
						LogWrapper.d(TAG, "returning to library" );
						app.setRequestingAuthorizationActivity(null);
					} else {
						LogWrapper.d(TAG, "opening replica" );
						// open the replica only once
                        if (!replicaOpened) {
                            openArticleList(document);
                            replicaOpened = true;
                        }
						
					}
				}
				
				// Every reloadCollection call sets this flag, so after a sign-in or a purchase the
				// screen closes once access is confirmed.
				if (finishAfterLoad) {
					finish();
				}
			}
		}
		
		// reset login attempt flag
		loginAttempted = false;
	}
	
	@Override
	public void didFailServiceOperation(WSBase result, int id) {
		LogWrapper.d(TAG, "didFailServiceOperation");
		loginAttempted = false;
		// a failed sign-in or collection reload ends the loading state with the error dialog
		if (id == ServiceOperation.COLLECTION_ID || id == ServiceOperation.SUBSCRIBER_ID) {
			showErrorDialog();
		}
	}
	
	@Override
	public void serviceConnected() {
		LogWrapper.d(TAG, "serviceConnected");
		// if we're offline then show dialog, otherwise request the product list
		if (isOffline()) {
			showOfflineDialog();
			
		} else {
			purchaseHelper.requestProductList(lorsaviaService, this, getBaseContext());
		}
		// a sign-in tapped before the service was bound is sent now
		if (loginAttempted && isLoading()) {
			submitEmail(loginProperty);
		}
		// onStart may have created the observer before the service was bound, so it receives the
		// bound service here.
		if (LorsaviaApplication.isAmazonApp() && amazonObserver != null) {
			amazonObserver.setLorsaviaService(lorsaviaService);
		}
	}
	
	@Override
	public void serviceDisconnected() {
		LogWrapper.d(TAG, "serviceDisconnected");
	}
	
	/**
	 * Reads emailField, so it may only run on the layout that set that field. An invalid address
	 * shows a toast and sends nothing. A valid one is saved in the application, loading starts,
	 * and a subscriber request is queued if the service is bound.
	 */
	private void submitEmail(String property) {
		LogWrapper.i(TAG, "login");
		InputMethodManager keyboard =
			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		String emailAddress = emailField.getText().toString();
		this.email = emailAddress;
		this.loginProperty = property;
		if (!StringUtils.isValidEmail(email)) {
			Toast.makeText(this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
			loginAttempted = false;
		} else {
			setLoading(true);
			loginAttempted = true;
			// submit the email to server and get collection data
			LorsaviaApplication app = ((LorsaviaApplication)getApplication());
			app.setEmailAddress(email);
			
			if (lorsaviaService != null) {
				WSSubscriberOperation op = 
					WSSubscriberOperation.createSubscriberOperation(
						this, lorsaviaService, this, email, property);
				// Placed at the front so the sign-in result is not delayed behind queued
				// downloads. If the service is not bound yet, serviceConnected sends it.
				lorsaviaService.addOperationToFrontOfQueue(op, this);
			}
		}
	}
	
	/**
	 * On a non-success status the message decides the dialog: deviceLimitReached is checked first,
	 * then a missing existing subscriber counts as a login failure, and anything else shows a
	 * general error. On success the subscriber id is saved when present and prefs are written
	 * before the collection reload, whose load closes the screen.
	 */
	private void handleSubscriberResult(WSBase result) {
		if (result instanceof SubscriberMetadata) {
			SubscriberMetadata subscriber = (SubscriberMetadata)result;
			if (!subscriber.getStatus().equals("success")) {
				if (subscriber.getMessage().contains("deviceLimitReached")) {
					showDeviceLimitDialog();
				} else if (!subscriber.foundExistingSubscriber()) {
					showLoginFailed();
				} else {
					showErrorDialog();
				}
				setLoading(false);
			} else {
				LorsaviaApplication app = (LorsaviaApplication)getApplication();
				if (subscriber.getSubscriberId() != null) {
					app.setSubscriberId(subscriber.getSubscriberId());
				}
				app.setLoginStateChange(true);
				app.savePrefs();
				// get full collection data
				reloadCollection();
				Tracker.trackSignInAttempt(true);
			}
		} else {
			showErrorDialog();
			setLoading(false);
		}
	}
	
	/**
	 * Queues a collection reload and marks the screen to close once the reload finishes.
	 */
	private void reloadCollection() {
		// The flag is set before the service check, so it stays set even when no reload is queued.
		finishAfterLoad = true;
		if (lorsaviaService != null) {
			WSCollectionOperation op = WSCollectionOperation.createCollectionOperation(
				this, lorsaviaService, this);
			lorsaviaService.addOperationToFrontOfQueue(op, this);
			
			setLoading(true);
		}
	}
	
	/**
	 * Posts to the UI thread so that service callbacks can call it. The update button starts a
	 * subscription purchase when the collection uses in-app purchase authentication. Otherwise it
	 * opens the first valid of the manage-account URL and the contact-us URL.
	 */
	public void showLoginFailed() {
		Tracker.trackSignInAttempt(false);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				String text = getString(R.string.login_failed);
				// login_failed is used as a format string, with the last submitted address as its
				// only argument.
				text = String.format(text, email);
				new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CollectionMetadata collection = getLorsaviaApp().getCollection();
						if (AuthenticationHelper.hasInAppPurchaseAuthentication(collection, false)) {
							PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
							purchaseHelper.initiatePurchase(InAppPurchaseActivity.this, getLorsaviaApp().getCurrentDocument(), "subscription");
							Tracker.trackSubscribePageOpened();
						} else {
							String manageUrl = StringUtils.getFirstValid(collection.getManageAccountUrl(), getContactUsUrlWithParams());
							openBrowser(manageUrl);
						}
					}
				})
				.setNegativeButton(R.string.close, null)
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(text))
				.create().show();
			}
		});
	}
	
	/**
	 * Posted to the UI thread. Its OK button closes the whole screen, not just the dialog.
	 */
	public void showErrorDialog() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				String text = getString(R.string.login_unavailable);
				new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							InAppPurchaseActivity.this.finish();
						}
					})
				.setIcon(R.drawable.icon)
				.setMessage(text)
				.create().show();
			}
		});
	}
	
	
	/**
	 * Displays multi-device alert dialog upon login.
	 */
	public void showDeviceLimitDialog() {
		// OK only dismisses the dialog. Help opens the manage-account page, or the contact-us page
		// when getFirstValid picks that URL.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				String text = getString(R.string.device_limit_reached);
				
				new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LorsaviaApplication app = getLorsaviaApp();
						String manageUrl = StringUtils.getFirstValid(app.getCollection().getManageAccountUrl(), getContactUsUrlWithParams());
						openBrowser(manageUrl);
					}
				})
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(text))
				.create().show();
			}
		});
	}
	
	/**
	 * Displays a toast confirming a successful login.
	 */
	public void showSuccessfulLogin() {
		// Shows the login_toast layout with its own texts. showSuccessfulPurchase inflates the
		// same layout and replaces its title and message.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.login_toast,
	                               (ViewGroup) findViewById(R.id.login_toast_root));
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Displays a toast confirming a successful purchase.
	 */
	public void showSuccessfulPurchase() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.login_toast,
			(ViewGroup) findViewById(R.id.login_toast_root));
		((TextView) layout.findViewById(R.id.toast_title)).setText(R.string.login_refurl_successful);
		((TextView) layout.findViewById(R.id.toast_message)).setText(R.string.purchase_successful);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Displays restore dialog upon restore call.
	 */
	public void showRestoreDialog() {
	    LogWrapper.d(TAG, "showRestoreDialog");
		// Cancel also closes the screen, which ends the wait for the restore.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String text = getString(R.string.restore_in_progress);
				
				restoreDialog = new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						InAppPurchaseActivity.this.finish();
					}
				})
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(text))
				.create();
				
				restoreDialog.show();
			}
		});
	}
	
	/**
	 * Hides restore dialog if it is visible
	 */
	public void hideRestoreDialog() {
        LogWrapper.d(TAG, "hideRestoreDialog");
        // Does nothing before the first restore, while the dialog is still null. onPause calls it
        // on every pause.
        if (restoreDialog != null) {
            restoreDialog.dismiss();
        }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		hideRestoreDialog();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the Google Play helper on non-Amazon builds before the base class tears the
		// activity down.
		if (!LorsaviaApplication.isAmazonApp()) {
			purchaseHelper.disposeGooglePlayHelper();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		LogWrapper.d(TAG, "onBackPressed");
		LorsaviaApplication app = getLorsaviaApp();
		app.setRequestingAuthorizationActivity(null);
		if (app.getGoBackToDocument() != null) {
			app.setCurrentDocument(app.getGoBackToDocument());
			app.setGoBackToDocument(null);
			app.setCurrentPage(app.getGoBackToPage());
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogWrapper.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);
		if (!LorsaviaApplication.isAmazonApp()) {
			// Google Play purchase flows report back through activity results, so each result is
			// passed to the helper for it to handle.
			purchaseHelper.getGooglePlayHelper().handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	private enum AccountType {
		MANAGED,
		UNMANAGED,
		SUBSCRIPTION
	}
}
