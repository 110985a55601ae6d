/*
 * Shows a collection of documents either as a native grid of issues or as an HTML store page in a
 * WebView, chosen by whether the collection carries a store URL. onCreate binds the service, and
 * serviceConnected then queues a collection request, plus a messages request and, with in-app
 * purchase authentication, a product list request. Results come back through
 * didFinishServiceOperation and didFailServiceOperation keyed by operation id, which store the
 * collection, refresh the grid or push data into the page, and drive sign-in, message and purchase
 * handling. Amazon builds use ADM and an Amazon purchase observer; other builds use the Firebase
 * token and the Google Play helper. The collection field must be set before showIssues, and
 * gridView being null tells the callbacks that the store page is showing.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.messaging.development.ADMManifest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.adapters.IssueAdapter;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.notification.adm.AdmHelper;
import com.lorsavia.android.Whistler.notification.fcm.FirebaseInstanceIdServiceImpl;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSMessagesOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSSubscriberOperation;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.CachingWebViewClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;
import com.lorsavia.android.Whistler.widgets.ImageGallery;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductData;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.MessageMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * The store style activity that shows a collection of documents.
 * 
 */
public class LibraryActivity extends LorsaviaActivity implements
		ServiceDelegate, ImageGallery.ImageGalleryDelegate {

	private static final String TAG = "LibraryActivity";
	/**
	 * Pixel width of one column, set once in onCreate.
	 */
	private int columnWidth;
	/**
	 * Grid of issues while the library layout is shown; showStore sets it to null when it swaps in
	 * the store layout, and callers test it to pick between redrawing the grid and messaging the
	 * web store.
	 */
	private GridView gridView;
	/**
	 * Latest collection from the service or the cache; it stays null until the first collection
	 * result arrives, which is what serviceConnected and onResume test before requesting it.
	 */
	private CollectionMetadata collection;
	private DisplayMetrics displayMetrics;

    /**
     * Current top-level view, replaced through switchRootLayout when moving between the library,
     * offline and store layouts.
     */
    private View rootLayout;

	/**
	 * Client for the store WebView, created together with it in showStore; used for cached loads
	 * and for pushing named objects into the page.
	 */
	private CachingWebViewClient webViewClient;
	/**
	 * Fully decorated store URL last loaded, so showStore can send only the new collection when
	 * the URL is unchanged instead of reloading the page.
	 */
	private String loadedStoreUrl;

	/**
	 * Shared singleton holding the product list and the store-specific purchase helpers.
	 */
	private final PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();

	// in-app purchase for Amazon
	private AmazonPurchaseObserver purchaseObserver;
    /**
     * Assigned only in onCreate on Amazon builds, where the collection result later reads the
     * registration id from it.
     */
    private AdmHelper admHelper;


	/**
	 * The binding started here is asynchronous; loading continues in serviceConnected. On Amazon
	 * builds the ADM manifest check and setup run only when checkAdmAvailable reports ADM present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);

		rootLayout = findViewById(R.id.library_root_layout);
		// The library layout's root is the grid itself, so one view serves as both rootLayout and
		// gridView.
		gridView = (GridView) rootLayout;

		// column width is a fifth of the screen width
		displayMetrics = this.getResources().getDisplayMetrics();
		// For example, a screen 1080 pixels wide gives a column width of 216.
		columnWidth = (int) (0.20 * displayMetrics.widthPixels);

		doBindService();

        if (LorsaviaApplication.isAmazonApp()) {
            Log.i(TAG, "This is a Amazon App - Instantiating adm.");
            this.admHelper = AdmHelper.getInstance();
            if (admHelper.checkAdmAvailable()) {
                Log.i(TAG, "adm available - checking manifest and starting setup.");
                ADMManifest.checkManifestAuthoredProperly(this);
                this.admHelper.setup(this);               
            } else {
                Log.i(TAG, "ADM not available.");
            }
        }
	}

	/* This is a ServiceDelegate method */
	public void serviceConnected() {
		// Requests the collection only when none is held yet. The in-app purchase check then sees
		// the collection field, which on a first connection is still null because the request was
		// only just queued. Loading is switched on at the end in every case.
		if (lorsaviaService != null && collection == null) {
			showLoadingDialog();
		}

        if (AuthenticationHelper.hasInAppPurchaseAuthentication(collection,
                true)) {

            this.purchaseHelper.requestProductList(lorsaviaService, this,
                    this.getBaseContext());
			// need to assign the delegate so the purchase helper knows what to
			// callback
            this.purchaseHelper.setBaseDelegate(this);

			// purchaseObserver comes from onStart; on non-Amazon builds, or on an Amazon build
			// whose observer is still null, the else branch asks for the Google Play helper
			// instead.
			if (LorsaviaApplication.isAmazonApp() && purchaseObserver != null) {
				purchaseObserver.setLorsaviaService(lorsaviaService);
			} else {
				purchaseHelper.getGooglePlayHelper();
			}
		}

		setLoading(true);
	}

	private void showLoadingDialog() {

		// Queues requests rather than showing a dialog: the collection goes to the front of the
		// queue so it runs ahead of pending work, and a messages request is appended only when the
		// app wants message dialogs. Callers include serviceConnected, onResume, the reconnect
		// listeners, sign-in success and purchase results.
		WSCollectionOperation collectionOperation = WSCollectionOperation
				.createCollectionOperation(getBaseContext(), lorsaviaService,
						this);
		// Get the collection first and all others can get the data required
		// from the collection
		lorsaviaService.addOperationToFrontOfQueue(collectionOperation, this);

		if (getLorsaviaApp().shouldDisplayMessageDialog()) {
			// Request a list of messages when the library view appears
			WSMessagesOperation messagesOperation = WSMessagesOperation
					.createMessagesOperation(getBaseContext(), lorsaviaService,
							this);
			lorsaviaService.addOperationToQueue(messagesOperation, this);
		}

	}

	/*
	 * This is a ServiceDelegate method
	 */
	public void didFailServiceOperation(final WSBase operation,
			final int operationId) {

		// A failed collection request falls back to a cached collection, which is fed through the
		// normal success path. With no cache and no connectivity, the offline layout is shown and
		// a listener waits for the network. Any other failure only clears the loading state.
		LogWrapper.e(TAG, operation.getMessage() + " : " + operationId);

		switch (operationId) {
		case ServiceOperation.COLLECTION_ID:

            // Hit the cache and see if we have a collection.
			WSCollectionOperation cachedOperation = WSCollectionOperation
					.createCollectionOperation(this.getBaseContext(),
							lorsaviaService, this);
			CollectionMetadata cachedCollection = cachedOperation
					.getDataFromCache();
			// The break skips the default branch because didFinishServiceOperation already resets
			// the loading state.
			if (cachedCollection != null) {
				didFinishServiceOperation(cachedCollection, operationId);
				break;
			} else if (isOffline()) {
				// no cached collection. if we're also offline, show offline
				// view and register a listener in case we come back online
				rootLayout = switchRootLayout(rootLayout, R.layout.offline);
				final LorsaviaTabActivity tabActivity = getLorsaviaApp()
						.getTabActivity();
				tabActivity.switchToOffline();
				// On reconnect the library layout is restored and the collection requested again;
				// on disconnect only the tab state changes.
				registerConnectivityReceiver(new ConnectivityListener() {
					public void onConnected() {
						// switch back to the library layout and request the
						// collection again
						rootLayout = switchRootLayout(rootLayout,
								R.layout.library);
						setLoading(true);
						showLoadingDialog();
						tabActivity.switchToOnline();
					}

					public void onDisconnected() {
						tabActivity.switchToOffline();
					}
				});
			}
		// Reached by fall-through from the collection case whenever no cached collection exists,
		// whether or not the device was offline, and directly for every other operation id.
		default:
			setLoading(false);
		}
	}

	/*
	 * This is a ServiceDelegate method
	 */
	public void didFinishServiceOperation(WSBase operation, int operationId) {
        // Every result except a purchase ends with loading switched off. A purchase keeps it on
        // because it triggers a fresh collection request. A null operation or an unhandled id
        // skips the switch and only clears loading.
        boolean needsLoading = false;

		if (operation != null) {
			switch (operationId) {

			case ServiceOperation.COLLECTION_ID:
                // These are the issues
				if (operation instanceof CollectionMetadata) {
					// A payload of another type leaves any previously held collection in place,
					// and that collection is shown again.
					collection = (CollectionMetadata) operation;
				}
				if (collection != null) {
					showIssues();
				}

                // The Amazon purchase update needs both the product list and the collection, so
                // whichever result arrives second starts it; this check pairs with the one in the
                // PRODUCT_LIST_ID case.
                if (LorsaviaApplication.isAmazonApp()) {
					if (purchaseObserver != null && this.purchaseHelper.hasProductList() ) {
						// the product list is needed before the purchase update
						purchaseObserver.initiatePurchaseUpdate();
					}
                    String regId = admHelper.getRegistrationId();

                    if (regId != null && regId != "") {
                        admHelper.sendRegistrationIdToBackend();
                    }

                } else {
					// Google Play restore and the Firebase token upload happen only for a
					// signed-in subscriber. The restore also needs the product list and a pending
					// restore request, which onResume sets when the subscription needs validation.
					if (getLorsaviaApp().getSubscriberId() != null) {
						if (this.purchaseHelper.hasProductList() && getLorsaviaApp().isGoogleRestoreRequested() )  {
							LogWrapper.d(TAG, "restore products");
							this.purchaseHelper.restoreGoogleProducts(this);						
							// guard to not call restore multiple times
							getLorsaviaApp().setGoogleRestoreRequested(false); 
						}

						String regId = FirebaseInstanceId.getInstance().getToken();
						FirebaseInstanceIdServiceImpl.sendRegistrationToServer(regId, this); // give the json operation a context
					}
				}

				break;

			// Shows at most one message per result: the loop stops at the first message whose
			// display count is below its allowed views. For example, numberViews 3 with a count of
			// 3 is skipped, while a count of 2 triggers the dialog.
			case ServiceOperation.MESSAGES_ID:

				LogWrapper.d(TAG, "received messages");
				if (operation instanceof MessageMetadata) {
					MessageMetadata messages = (MessageMetadata) operation;

					List<MessageData> data = messages.getMessages();

					/*
					 * Only send a message if the iteration count has not been
					 * exceeded
					 */
					LorsaviaApplication app = getLorsaviaApp();
					for (MessageData message : data) {
						int numberViews = message.getNumberViews();
						int messageId = message.getMessageId();
						if (app.getMessageDisplayCount(messageId) < numberViews) {
							// When a message is already pending in the app, the new one is neither
							// stored nor counted, but the dialog is still requested.
							if (app.getMessageData() == null) {
								app.setMessageData(message);
								app.incrementMessageDisplayCount(messageId);
							}
							showDialog(DIALOG_MESSAGE);
							break;
						}
					}

				}

				break;

			case ServiceOperation.SUBSCRIBER_ID:

				// This is the login process. Shows the issues or an error
				// dialog if there is no match.
				handleSubscriberResponse(operation);
				break;

			case ServiceOperation.PRODUCT_LIST_ID:
				// The product list decides which buy and subscribe buttons appear, so the visible
				// store is refreshed after it is stored: the grid is redrawn, or the list is sent
				// to the page as WSInAppProductList.
				if (operation instanceof InAppProductsMetadata) {
                    // store the product metadata and product list
                    this.purchaseHelper
							.setProductMetadata((InAppProductsMetadata) operation);
                    this.purchaseHelper
                            .setProductList(((InAppProductsMetadata) operation)
                                    .getDocumentData());
                    this.purchaseHelper.setBaseDelegate(this);
					if (gridView != null) {
						updateGridView();
					} else if (webView != null && webViewClient != null) {
						webViewClient.sendObject("WSInAppProductList", operation, webView);
					}

					// An Amazon build with an observer and a collection starts the purchase
					// update. Every other case, including Amazon without an observer or
					// collection, goes to the Google Play inventory refresh when a Google Play
					// helper exists.
					if (LorsaviaApplication.isAmazonApp()
							&& purchaseObserver != null && collection != null) {
						// the purchase update is done after both the
						// product list and the collection are received
						purchaseObserver.initiatePurchaseUpdate();
					}  else {
						
						LogWrapper.d(TAG, "fetched productlist - now refreshing inventory");
						if (this.purchaseHelper.getGooglePlayHelper() != null) {
							this.purchaseHelper
									.initiateGooglePlayInventory(this);
						}
					}

				} else {
					LogWrapper.e(TAG,
							"Payload is not InAppProductsMetadata!");
				}
				break;

			case ServiceOperation.PURCHASE_ID:
				if (operation instanceof SubscriberMetadata) {
					SubscriberMetadata subMetadata = (SubscriberMetadata) operation;
					LogWrapper.d(TAG,
							"Got call for purchase_id "
									+ subMetadata.getStatus()
									+ subMetadata.getMessage());
				} else {
					LogWrapper.e(TAG,
							"Payload is not SubscriberMetadata!");
				}
				// Keeps the loading indicator on at the end of this method while the refreshed
				// collection is fetched.
				needsLoading = true;

				// Forcing to refresh the collection to get the new status
				showLoadingDialog();
				break;

			case ServiceOperation.DOCUMENT_ID:
				if (operation instanceof DocumentDetails) {
					// Details are cached in the application, where setAppDocumentFromIndex looks
					// them up later.
					DocumentDetails documentDetails = (DocumentDetails) operation;

					((LorsaviaApplication) getApplicationContext())
							.addDocumentDetails(documentDetails);

					if (webView != null && webViewClient != null) {
                        // forward the document details to the web store
						webViewClient.sendObject("WSDocument", documentDetails, webView);
					}

				}

				break;
			}

		}
		// Runs for every result, including a null operation and any unhandled id.
		setLoading(needsLoading);
	}

	/**
	 * This method parses the results return from the sign in operation. If it
	 * matches a subscriber, we show the issues.
	 * 
	 * @param operation
	 *            the subscriber response
	 */
	private void handleSubscriberResponse(WSBase operation) {
		// On success the subscriber id is stored and the collection requested again, so access is
		// reevaluated. A failure message containing deviceLimitReached shows the device limit
		// dialog. Otherwise no existing subscriber means the login failed, and a found subscriber
		// means some other error. Payloads of any other type are ignored.
		if (operation instanceof SubscriberMetadata) {
			SubscriberMetadata subscriberMetadata = (SubscriberMetadata) operation;
			String status = subscriberMetadata.getStatus();
			if (status.equals("success")) {
				storeSubscriberId(subscriberMetadata);
                showLoadingDialog();
			} else if (subscriberMetadata.getMessage().contains(
					"deviceLimitReached")) {
				showDeviceLimitDialog();
			} else {
				if (subscriberMetadata.foundExistingSubscriber() == false) {

					showLoginFailed();
				} else {
					showErrorDialog();
				}
			}
		}
	}

	/**
	 * Displays a dialog indicating the sign in failed. Clicking on the update
	 * button opens the manage account page or the contact page in the browser.
	 */

	public void showLoginFailed() {
		// The sign-in email stored by signIn is read here and inserted into the login_failed
		// format string. The dialog is built inside runOnUiThread, so callers on any thread can
		// use it.
		final String email = ((LorsaviaApplication) getApplication())
				.getEmailAddress();

		Tracker.trackSignInAttempt(false);

		runOnUiThread(new Runnable() {

			public void run() {
				setLoading(false);
				String failed = getString(R.string.login_failed);
				String msg = String.format(failed, email);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						LibraryActivity.this);
				alertDialog.setPositiveButton(R.string.update,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the collection's manage-account URL, or the contact-us URL
								// when getFirstValid passes over the first one.
								String url = StringUtils.getFirstValid(getLorsaviaApp()
												.getCollection()
												.getManageAccountUrl(),
										getContactUsUrlWithParams());
								openBrowser(url);
							}
						});

				alertDialog.setNegativeButton(R.string.close, null);

				alertDialog.setIcon(R.drawable.icon);
				// The formatted text is parsed as HTML, so markup in the resource string or the
				// email is rendered rather than shown literally.
				alertDialog.setMessage(Html.fromHtml(msg));
				AlertDialog alert = alertDialog.create();

				alert.show();

			}

		});
	}

	/**
	 * Displays an error Dialog in the event there is an error other than an
	 * invalid email address.
	 */
	public void showErrorDialog() {
		// Pressing OK finishes the activity, so after this error the user leaves the library.
		runOnUiThread(new Runnable() {

			public void run() {

				setLoading(false);

				String errorMessage = getString(R.string.login_unavailable);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						LibraryActivity.this);
				alertDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				alertDialog.setIcon(R.drawable.icon);
				alertDialog.setMessage(errorMessage);
				AlertDialog alert = alertDialog.create();
				alert.show();
			}

		});

	}

	/**
	 * Displays an dialog indicating the user has reached the number of devices
	 * they can access.
	 */
	public void showDeviceLimitDialog() {
		// OK only dismisses. Help opens the same manage-account or contact-us URL as the
		// login-failed dialog.
		runOnUiThread(new Runnable() {

			public void run() {
				setLoading(false);
				String msg = getString(R.string.device_limit_reached);
				AlertDialog.Builder alert = new AlertDialog.Builder(
						LibraryActivity.this);
				alert.setPositiveButton(android.R.string.ok, null);
				alert.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String url = StringUtils.getFirstValid(getLorsaviaApp()
										.getCollection().getManageAccountUrl(),
								getContactUsUrlWithParams());
						openBrowser(url);
					}
				});

				alert.setIcon(R.drawable.icon);
				alert.setMessage(Html.fromHtml(msg));
				alert.create().show();
			}

		});

	}

	/**
	 * Shows the login success toast
	 */
	public void showSuccessfulLogin() {
		// Inflates the login_toast layout into a long, vertically centred toast.
		View layout = getLayoutInflater().inflate(R.layout.login_toast,
				(ViewGroup) findViewById(R.id.login_toast_root));

		final Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Stores subscriber ids for later use with future requests.
	 * 
	 * @param subscriber
	 *            the subscriber response holding the ID.
	 */
	private void storeSubscriberId(SubscriberMetadata subscriber) {
		// A null subscriber id keeps the previously stored one, but the preferences are saved
		// either way.
		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		if (subscriber.getSubscriberId() != null) {
			app.setSubscriberId(subscriber.getSubscriberId());
		}

		app.savePrefs();
	}

	/**
	 * Shows the issues on the home store.
	 */
	public void showIssues() {

		// The collection is copied into the app only when the app has none, so a later refresh
		// leaves the app's copy as it was, while the access timeout and the validation frequency
		// are updated on every call.
		if (collection != null) {
			if (getLorsaviaApp().getCollection() == null) {
				getLorsaviaApp().setCollection(collection);
			}

			getLorsaviaApp()
					.setBpaAccessTimeout(collection.getBpaAccessTimeout());
			getLorsaviaApp().setSubscriptionValidationFrequency(
					collection.getSubscriptionValidationFrequency());

			Tracker.trackIssuesView();

			// The connectivity listener is registered only once; on reconnect it requests the
			// collection again.
			if (connectivityReceiver == null) {
				final LorsaviaTabActivity tabActivity = getLorsaviaApp()
						.getTabActivity();
				registerConnectivityReceiver(new ConnectivityListener() {

					public void onConnected() {
						setLoading(true);
						showLoadingDialog();
						tabActivity.switchToOnline();
					}

					public void onDisconnected() {
						tabActivity.switchToOffline();
					}

				});
			}

			// A store URL selects the web store; without one the native grid is filled.
			if (collection.getStoreUrl() != null) {
				showStore();
			} else {
				hideLoadingDialog();
			}
		}

	}

	/**
	 * Columns follow the physical screen width in inches, widthPixels divided by xdpi. For
	 * example, 1080 pixels at 320 dpi is 3.375 inches and gives 3 columns; 5 inches or more gives
	 * 4, and under 3 inches gives 2.
	 */
	private void hideLoadingDialog() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screenWidth = metrics.widthPixels / metrics.xdpi;

		int numColumns;
		if (screenWidth >= 5) {
			numColumns = 4;
		} else if (screenWidth >= 3) {
			numColumns = 3;
		} else {
			numColumns = 2;
		}

		// The cover size is read from the app's collection, which showIssues sets beforehand when
		// the app had none.
		IssueAdapter adapter = new IssueAdapter(
				collection,
				this,
				this.lorsaviaService,
				numColumns,
				getLorsaviaApp().getCollection().getLatestDocumentDetails()
						.getCoverSize());

		// Reached after showStore has set gridView to null, so the library layout is inflated
		// again before use.
		if (gridView == null) {
			LogWrapper.d(TAG,
					"View is not ready, calling setContentView and trying again.");
			setContentView(R.layout.library);
			gridView = (GridView) findViewById(R.id.library_root_layout);
			rootLayout = gridView;
		}

		gridView.setNumColumns(numColumns);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setAdapter(adapter);
		LogWrapper.d(TAG, "Scrolling to " + getLorsaviaApp()
				.getScrollPosition());
		// Restores the position saved in onPause.
		gridView.setSelection(getLorsaviaApp().getScrollPosition());
	}

	/**
	 * Marks document access, builds the store URL from the collection's URL, switches to the store
	 * layout when needed, and loads the page only when the URL changed. For example, a URL without
	 * version or platform and subscriber 42 gains &subscriberId=42, then the app version,
	 * &platform=android and &app=true.
	 */
	private void showStore() {
		String storeUrl = collection.getStoreUrl();
		LorsaviaApplication app = (LorsaviaApplication) getApplication();


		// documents not marked as authorized are checked locally
		List<DocumentMetadata> documents = collection.getDocuments();
		DocumentMetadata metadata;
		for (int i=0, docCount=documents.size(); i < docCount; i++) {
			metadata = documents.get(i);
			// Documents the server already authorized are left untouched; every other document
			// takes the result of the local access check.
			if (!metadata.isAuthorized()) {
				metadata.setAuthorized(AuthenticationHelper.canAccessDocument(metadata));
			}
		}

		if (app.getSubscriberId() != null) {
			storeUrl += "&subscriberId=" + app.getSubscriberId();
		}

		// version and platform are added only when absent, but app=true is appended on every call.
		if (storeUrl.indexOf("version=") < 0) {
			try {
				storeUrl += "&version="
						+ JSONServiceOperation.getVersion(this.getBaseContext());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (storeUrl.indexOf("platform=android") < 0) {
			storeUrl += "&platform=android";
		}

		storeUrl += "&app=true";

		// The layout switch and WebView setup run on the first call or when coming from the grid;
		// later calls reuse the same WebView and client.
		if (this.gridView != null || webView == null) {
            // switch the layout to the store view
			this.rootLayout = this.switchRootLayout(this.rootLayout,
					R.layout.store);
			gridView = null;

			webView = (WebView) findViewById(R.id.webview_store);
			webViewClient = new CachingWebViewClient(null, null, this);
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(new BrowserWebChromeClient("LibraryActivity"));
			configureWebviewCache(webView);
		}

		// The comparison uses the fully decorated URL, so a new subscriber id also forces a
		// reload.
		if (loadedStoreUrl == null || !loadedStoreUrl.equals(storeUrl)) {
			// need to load or reload the collection view
			loadedStoreUrl = storeUrl;
			LogWrapper.i(TAG, "Load URL " + storeUrl);
			setLoading(true);
			// Offline with a cached copy loads the cached page; in every other case the page is
			// requested from the network.
			if (isOffline() && webViewClient.getCacheFile(storeUrl) != null) {
				webViewClient.loadFromCache(storeUrl, webView);
			} else {
				webView.loadUrl(storeUrl);
			}
		} else {
			// the store page is already loaded, just send the collection
			webViewClient.sendObject("WSCollection", collection, webView);
		}

		webView.setVisibility(View.VISIBLE);
	}

	/**
	 * Redraws the grid cells so button states pick up new product or document data; the callers
	 * here check that gridView is not null first.
	 */
	public void updateGridView() {
		this.gridView.invalidateViews(); // just redraw
	}

	/**
	 * Sends the app's collection rather than this activity's field, so the page gets the app-level
	 * copy.
	 */
	public void updateHtml5Store() {
		if (webView != null && webViewClient != null) {

			CollectionMetadata collection = ((LorsaviaApplication) getApplicationContext())
					.getCollection();
			webViewClient.sendObject("WSCollection", collection, webView);
		}
	}

	/**
	 * Dropping the collection releases its document list. The Google Play helper is disposed only
	 * on non-Amazon builds, before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		// The collection object holds many DocumentMetadata objects
		collection = null;
		View gv = findViewById(R.id.library_root_layout); 
		if (gv != null) { 
			gv.destroyDrawingCache();
		}
		if (!LorsaviaApplication.isAmazonApp())
			purchaseHelper.disposeGooglePlayHelper();
		super.onDestroy();
	}

	/**
	 * Saves the middle visible grid item so that hideLoadingDialog can scroll back to it. For
	 * example, items 8 to 15 visible saves (8+15)/2 = 11. Pending service requests for this
	 * activity are then cancelled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (gridView != null) {
			int firstVisible = gridView.getFirstVisiblePosition();
			int lastVisible = gridView.getLastVisiblePosition();

			int middleVisible = 0;
			// keep position 0 when the first visible item is the first one
			if (firstVisible != 0) {
				middleVisible = (firstVisible + lastVisible) / 2;
			}

			LogWrapper.d(TAG, "onPause: setting scrollToPosition: ("
					+ firstVisible + "+" + lastVisible + ")/2=" + middleVisible);

            getLorsaviaApp().setScrollPosition(middleVisible);
		}
		if (lorsaviaService!=null) {
			lorsaviaService.cancelRequests(this);
		}

	}

	/**
	 * The observer is created once per activity instance with the service bound at that moment;
	 * serviceConnected later hands it the connected service.
	 */
	@Override
	protected void onStart() {
		// register the Amazon in-app purchase listener
		super.onStart();
		if (LorsaviaApplication.isAmazonApp()) {
			if (purchaseObserver == null) {
				purchaseObserver = new AmazonPurchaseObserver(this, lorsaviaService);
			}
			PurchasingService.registerListener(this.getApplicationContext(),
					purchaseObserver);
		}
	}

	/*
	 * This is a ImageGalleryDelegate method
	 */
	public boolean didTapImage(MotionEvent event) {

		// Resets the current page to -1 and opens the article list for the app's current document;
		// it returns false only when no application is available.
		LorsaviaApplication app = (LorsaviaApplication) this
				.getApplicationContext();

		if (app == null) {
			return false;
		}
		app.setCurrentPage(-1);
		DocumentMetadata document = app.getCurrentDocument();
		openArticleList(document);
		return true;
	}

	/*
	 * This is a callback method that is fired when the search button on the
	 * device is pressed. We use it to set whether we are going to search this
	 * collection or all collections.
	 */
	@Override
	public boolean onSearchRequested() {
		// When offline, the search dialog is replaced by a notice, and true is returned so that no
		// search starts.
		LogWrapper.d(TAG, "onSearchRequested");

		boolean result = false;
		if (!isOffline()) {
			LorsaviaApplication app = (LorsaviaApplication) this
					.getApplicationContext();
			if (app != null) {
				app.setSearchEntireCollection(true);
			}
			result = super.onSearchRequested();

		} else {
			showSearchOfflineDialog();
			result = true;
		}

		return result;
	}

	@Override
	protected void onResume() {
		/* called each time the activity comes into view, including the first run */
		super.onResume();

		Tracker.trackLibraryScreen();
		// Same collection request as in serviceConnected, for returning to the activity while the
		// service is bound but no collection is held.
		if (lorsaviaService != null && collection == null && isServiceBound()) {
			showLoadingDialog();
		}

		LorsaviaApplication app = getLorsaviaApp();

		DocumentMetadata currentDocument = app.getCurrentDocument();
		// The test is also true for a null document, so requestDocumentDetails receives whatever
		// the app holds, including null.
		if (!(currentDocument instanceof DocumentDetails)) {
			// The begin flow,requires us to get the document details before we
			// can access the singles.
			requestDocumentDetails(currentDocument);
		}

		if (currentDocument != null) {
			if (gridView != null) {
				updateGridView();
			} else {
				updateHtml5Store();
			}
		}

		// Validation is only flagged here. The restore itself runs on the next collection result,
		// and the purchase-state flag makes the block below refresh the issues now.
		if (getLorsaviaApp().subscriptionNeedsValidation()) {
			getLorsaviaApp().setGoogleRestoreRequested(true);
			getLorsaviaApp().setPurchaseStateChange(true);
			
			LogWrapper.d(TAG, "Subscription needs validation -calling restore");
		} else {
			LogWrapper.d(TAG, " subscription does not need validation yet - NOT calling restore on resume");
		}

        // might need to refresh library if those were changed elsewhere
        // e.g. in Settings or other Activity
		if (getLorsaviaApp().isLoginStateChange()
				|| getLorsaviaApp().isPurchaseStateChange()) {
			// Both flags are cleared after one refresh, so a later resume redraws again only if
			// another change sets them.
			if (this.collection != null) {
				showIssues();
			}
			app.setLoginStateChange(false);
			app.setPurchaseStateChange(false);
		}

		AdvertisementView adView = getLorsaviaApp().getTabActivity()
				.getAdView();
		if (adView != null) {
			adView.setAdLocation(Tracker.AdLocation.LIBRARY.value());
		}

	}

	/* Not used here */
	public void onZoomIn() {
	}

	/* Not used here */
	public void onZoomOut() {
	}

	/* Not used here */
	public void onDrag() {
	}

	/* Not used here */
	public void onMatrixChange() {
	}

	/**
	 * Because && binds before ||, the null check guards only the subscription-management test, and
	 * the in-app purchase test alone also shows the account menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DocumentMetadata document = getLorsaviaApp().getCurrentDocument();
		if (document != null
				&& AuthenticationHelper.hasSubMgmtAuthentication(document)
				|| AuthenticationHelper
						.hasInAppPurchaseAuthentication(document)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.account_menu, menu);
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.account:
			AuthenticationHelper.openAccountActivity(this);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The button shows for a document that cannot be accessed, except an in-app purchase document
	 * without a subscription product. Its text is Subscribe for in-app or subscription-management
	 * documents and Sign in otherwise.
	 */
	public void updateSubscribeButton(Context context, Button button,
			DocumentDetails singleDocDetails) {
		boolean needToShow = !AuthenticationHelper
				.canAccessDocument(singleDocDetails);

        if (needToShow
				&& AuthenticationHelper
						.hasInAppPurchaseAuthentication(singleDocDetails)
				&& this.purchaseHelper.getProductId(singleDocDetails,
						"subscription") == null) {
			needToShow = false;
		}

		if (needToShow) {
			button.setVisibility(View.VISIBLE);
			if (AuthenticationHelper
					.hasInAppPurchaseAuthentication(singleDocDetails)
					|| AuthenticationHelper
							.hasSubMgmtAuthentication(singleDocDetails)) {
				button.setText(R.string.subscribe_button);
			} else {
                button.setText(R.string.sign_in_button);
			}
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.button_background_blue));
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown only for an inaccessible in-app purchase document that has a single_issue product.
	 * INVISIBLE rather than GONE keeps the button's space in the layout.
	 */
	public void updateBuyButton(Context context, Button button,
			DocumentDetails singleDocDetails) {
		if (button != null) {
			if (!AuthenticationHelper.canAccessDocument(singleDocDetails)
					&& AuthenticationHelper
							.hasInAppPurchaseAuthentication(singleDocDetails)) {

				if (this.purchaseHelper.getProductId(singleDocDetails,
						"single_issue") != null) {
					button.setVisibility(View.VISIBLE);
					button.setText(R.string.buy_button_buy);
					button.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.button_background_blue));
				} else {
					LogWrapper
							.w(TAG,
									"no single issue product available for this document");
					button.setVisibility(View.INVISIBLE);
				}
			} else {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * An accessible document gets a blue Read button; any other gets a grey Preview button.
	 */
	public void updatePreviewButton(Context context, Button button,
			DocumentDetails singleDocDetails) {
		if (AuthenticationHelper.canAccessDocument(singleDocDetails)) {
			button.setText(R.string.buy_button_read);
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.button_background_blue));
		} else {
			button.setText(R.string.preview_button);
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.button_background_grey));
		}
	}

	/**
	 *  Open inAppPurchase Activity that shows when the use taps the *Subscribe* Button
	 *  from the IssuesView
	 */
	 public void openInAppPurchase(String productId, boolean isSubscription) {

		// Maps the product to its document through the product's document URL, then delegates. The
		// boolean only picks the type hint: subscription opens the purchase activity, while
		// single_issue starts a direct purchase.
		String productType = isSubscription ? "subscription" : "single_issue";
		InAppProductData productForId = PurchaseHelper.getInstance()
				.getProductForId(productId);

		// look up the document that belongs to the product
		DocumentMetadata documentMetadata = ((LorsaviaApplication) getApplication())
				.getDocumentMetadata(productForId.getDocumentUrl());
		openInAppPurchase(documentMetadata, productType);
	}

	/**
	 * Buys a single issue directly, or otherwise opens the product list
	 * for this document.
	 */
	public void openInAppPurchase(DocumentMetadata documentMetadata,
			String productTypeHint) {
		((LorsaviaApplication) getApplication())
				.setCurrentDocument(documentMetadata);
		// The current document is set first because the single-issue lookup and the purchase
		// activity both read it from the app. A null hint or any value other than single_issue
		// opens InAppPurchaseActivity.
		if (productTypeHint != null
				&& productTypeHint
						.equals("single_issue")) {

			// get the single issue productId from the product list

			String productId = this.purchaseHelper.getProductId(getLorsaviaApp().getCurrentDocument(), "single_issue");

			// Amazon purchases by product id; Google Play instead receives the document and the
			// type.
			if (LorsaviaApplication.isAmazonApp()) {
				this.purchaseHelper.initiateAmazonPurchase(productId);
			} else {
                LogWrapper.d(TAG, "Requesting purchase for "
						+ productTypeHint);
                this.purchaseHelper.initiatePurchase(this, documentMetadata,
						"single_issue");
			}

		} else {
			Intent intent = new Intent(this, InAppPurchaseActivity.class);
			startActivity(intent);
			LogWrapper.i(TAG,
					"launched inapppurchase activity for productType "
							+ productTypeHint);
		}
	}

	/**
	 * Selects the document at index, preferring the details cached in the application over bare
	 * metadata. A null list, an index past the end or a null entry leaves the current document
	 * unchanged.
	 */
	public void setAppDocumentFromIndex(CollectionMetadata collectionMetadata,
			int index) {
		List<DocumentMetadata> documents = collectionMetadata.getDocuments();
		if (documents != null && index < documents.size()) {
			DocumentMetadata documentMetadata = documents.get(index);
			if (documentMetadata != null) {
				DocumentDetails documentDetails = getLorsaviaApp()
						.getDocumentDetails(documentMetadata);
				if (documentDetails == null) {
					getLorsaviaApp().setCurrentDocument(documentMetadata);
				} else {
					getLorsaviaApp().setCurrentDocument(documentDetails);
				}
				getLorsaviaApp().setCurrentDocumentIndex(index);
			}
		}
	}

	/**
	 * The Google Play in-app purchase result is returned to this method and
	 * passed on to the Google Play helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogWrapper.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		super.onActivityResult(requestCode, resultCode, data);
		// On non-Amazon builds every result is passed to the Google Play helper, whatever its
		// request code.
		if (!LorsaviaApplication.isAmazonApp()) {
			this.purchaseHelper.getGooglePlayHelper().handleActivityResult(
					requestCode, resultCode, data);
		}
	} 

	/**
	 * The email is stored first because showLoginFailed reads it from the app. The subscriber
	 * request jumps the queue, and its result returns under SUBSCRIBER_ID. Without a bound service
	 * nothing is sent and loading stays on.
	 */
	public void signIn(String emailAddress) {
		setLoading(true);
		((LorsaviaApplication) getApplication()).setEmailAddress(emailAddress);
		if (lorsaviaService != null) {
			WSSubscriberOperation subOperation = WSSubscriberOperation
					.createSubscriberOperation(this, lorsaviaService, this,
							emailAddress, null);
			lorsaviaService.addOperationToFrontOfQueue(subOperation, this);
		}

	}
}
