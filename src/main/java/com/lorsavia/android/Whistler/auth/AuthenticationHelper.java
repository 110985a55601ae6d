package com.lorsavia.android.Whistler.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.InAppPurchaseActivity;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.ManageAccountActivity;
import com.lorsavia.android.Whistler.activities.NoAccessDialog;
import com.lorsavia.android.Whistler.activities.RefUrlLoginActivity;
import com.lorsavia.android.Whistler.activities.RefUrlPreLoginActivity;
import com.lorsavia.android.Whistler.activities.ReplicaActivity;
import com.lorsavia.android.Whistler.activities.SubMgmtLoginActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.activities.UaeLoginActivity;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Routes a document to the login screen for its login type, and answers access checks from the
 * collection listing held by the application.
 */
public class AuthenticationHelper {

	private final static String TAG = "AuthenticationHelper";
	
	
	/**
	 * Starts the login screen with LoginActivity.LOGIN_REQUEST so the result returns to
	 * requesting. Returns false when no screen applies; for a subscriber-login document it shows
	 * the no-access dialog instead.
	 */
	public static boolean openAuthenticationIntent(Activity requesting, DocumentMetadata document, boolean returnToLibraryOnCancel) {
		boolean result = false;
		Intent intent = createAuthenticationIntent(requesting, document, returnToLibraryOnCancel);
		if (null != intent) {
			requesting.startActivityForResult(intent, LoginActivity.LOGIN_REQUEST);
			result = true;
		} else {
			if (AuthenticationHelper.hasSubMgmtAuthentication(document)) {
				NoAccessDialog.showNoAccessDialog(requesting, false, document);
			}
		}
		return result;
	}
	
	/**
	 * This method will return an Intent that can be launched to handle authentication of the specified
	 * document.  This should only be called after the DocumentDetails for the specified document has 
	 * been obtained since it is needed to determine the authentication type to be applied for the
	 * specified document.   
	 *   
	 * @param launcher the context launching the authentication
	 * @param document the document to authenticate, or null for the current document
	 * @param returnToLibraryOnCancel whether the library should be shown again when authentication is cancelled
	 * @return the authentication Intent, or null if no authentication screen applies
	 */
	public 
	static
	Intent createAuthenticationIntent(Context launcher, DocumentMetadata document, boolean returnToLibraryOnCancel) {
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		LogWrapper.d(TAG, "createAuthenticationIntent "+launcher+document);
		Class<?> authClass = null;
		if (document == null)
			document = app.getCurrentDocument();
		// Prefer the loaded details over the listing entry, because the login type and the
		// access-denied message are read from the result.
		DocumentMetadata d = app.getDocumentDetails(document);
		if (d != null)
			document = d;
		// Order matters: referrer login wins over in-app purchase, and subscriber login leads to a
		// screen only when a UAE login URL is also present. A subscriber document without one
		// falls through to the message branch.
		if (hasRefUrlAuthentication(document)) {
			if (launcher instanceof LibraryActivity) {
				// from the library the pre-login screen is only shown when returning to the library on cancel
				if (returnToLibraryOnCancel)
					authClass = RefUrlPreLoginActivity.class;
				else
					authClass = RefUrlLoginActivity.class;
			} else if (launcher instanceof RefUrlPreLoginActivity) {
				// The pre-login screen records itself as the requesting activity before it opens
				// the actual login screen.
				app.setRequestingAuthorizationActivity((RefUrlPreLoginActivity)launcher);
				authClass = RefUrlLoginActivity.class;
			} else {
				// TODO - verify launcher is ReplicaActivity???
				authClass = RefUrlPreLoginActivity.class;
			}
		} else if (hasInAppPurchaseAuthentication(document)) {
			app.setCurrentDocument(document);
			if (launcher instanceof ReplicaActivity) {
				app.setRequestingAuthorizationActivity((ReplicaActivity) launcher);
				authClass = InAppPurchaseActivity.class;
			} else {
				authClass = InAppPurchaseActivity.class;
			}
		} else if (hasSubMgmtAuthentication(document) && hasUaeAuthentication(document)) {
			authClass = UaeLoginActivity.class;
		} else {
			// this is either Unsupported Login Type or NO_LOGIN
			// e.g. could not determine the authentication type for document
			// and NO login type has been assigned for this document.
			if (document != null) {
				// Used only when no document details are available to supply an access-denied
				// message.
				String msg = "This version is no longer supported.  Please download the latest version of the app.\n";
				if (document instanceof DocumentDetails) {
					msg = ((DocumentDetails)document).getAccessDeniedMsg().getMessage();
				} else {
					DocumentDetails dd = app.getDocumentDetails(document);
					msg = dd!=null ? dd.getAccessDeniedMsg().getMessage() : msg;
				}
				// The toast is shown even though null is returned. With a null document nothing is
				// shown and null is returned.
				Toast.makeText(launcher, msg, Toast.LENGTH_LONG).show();
			}
		}
		LogWrapper.d(TAG, "authClass: "+authClass);
		Intent intent = null;
		if (authClass != null) {
			// The login screen finds its document through this URL extra.
			app.setCurrentDocument(document);
			intent = new Intent(launcher, authClass);
			intent.putExtra(LoginActivity.DOCUMENT_URL_KEY, document.getUrl());
		}
		return intent;
	}
	
	/**
	 * Returns the collection's own entry with the same URL, or null when document is null or not
	 * listed.
	 */
	public static DocumentMetadata getIssueFromCollection(CollectionMetadata collection, DocumentMetadata document) {
		if (document != null) {
			for (DocumentMetadata doc : collection.getDocuments()) {
				if (doc.getUrl().equals(document.getUrl())) {
					return doc;
				}
			}
		}
		return null;
	}
	
	
	
	/** Checks whether the specified document (or the current document when null) is authorized,
	 * using the authorized flag of the collection listing (loaded from cache if needed).
	 * A document with referrer authentication is accessible while the referrer access has not expired.
	 * 
	 * @param document
	 */
	public static boolean canAccessDocument(DocumentMetadata document) {
		boolean result = false;
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		CollectionMetadata cm = app.getCollection();
		// A collection read from the cache is stored on the application so later calls skip the
		// cache.
		if (cm == null) {
			// try cache
			cm = (CollectionMetadata) WSCollectionOperation.createCollectionOperation(app, null, null).getDataFromCache();
			if (cm != null) app.setCollection(cm);
		}
		if (cm == null) {
			LogWrapper.e(TAG, "Could not get collection information");
		} else {
			// Runs on the document as passed, before a null is replaced by the current document,
			// so a null argument never takes this path. Unexpired referrer access grants access
			// without looking at the authorized flag.
			if (AuthenticationHelper.hasRefUrlAuthentication(document)) {
				Date expdate = app.getRefUrlAccessEndDate();
				if (expdate != null) {
					if (expdate.after(new Date())) {
						return true;
					}				
				}
			}
			if (document == null) {
				// if no document was specified, use the currentDocument
				LogWrapper.d(TAG, "called with null document, using currentDocument");
				document = app.getCurrentDocument();
			}
			if (document != null) {
				result = isAuthorized(cm, document.getUrl());
			}
		}
		return result;
	}
	
	/**
	 * Returns false for a null collection or a URL with no exact match.
	 */
	public static boolean isAuthorized(CollectionMetadata cm, String docUrl) {
		DocumentMetadata document = null;
		if (cm != null) {
			for( DocumentMetadata d : cm.getDocuments()) {
				if (d.getUrl().equals(docUrl)) {
					document = d;
					break;
				}
			}		
		}
		return document != null && document.isAuthorized();
	}
	

	
	/**
	 * With no stored type, the first referrer-login document stores REFERRER_LOGIN on the
	 * collection. If none is found the type stays unset, and every call scans again.
	 */
	public static boolean hasRefUrlAuthentication(CollectionMetadata collection) {
		DocumentDetails.LOGIN_TYPE type = collection.getAuthenticationType();
		if (type==null) {
			for (DocumentMetadata document: collection.getDocuments()) {
				if (hasRefUrlAuthentication(document)) {
					collection.setAuthenticationType(DocumentDetails.LOGIN_TYPE.REFERRER_LOGIN);
					return true;
				}
			}
			return false;
		}

		return type == DocumentDetails.LOGIN_TYPE.REFERRER_LOGIN;
	}
	
	public static boolean hasRefUrlAuthentication(DocumentMetadata doc) {
		return doc!=null && DocumentDetails.LOGIN_TYPE.REFERRER_LOGIN == doc.getLoginType(); 
	}

	public static boolean hasUaeAuthentication(DocumentMetadata doc) {
		return doc!=null && doc.getUaeLoginUrl()!=null;
	}
	
	/**
	 * Checks if the provided document supports SubMgmt authentication.  
	 * 
	 * @param doc
	 * @return
	 */
	public static boolean hasSubMgmtAuthentication(DocumentMetadata doc) {
		return doc!=null && DocumentDetails.LOGIN_TYPE.SUBSCRIBER_LOGIN == doc.getLoginType(); 
	}
	
	public static boolean hasInAppPurchaseAuthentication(DocumentMetadata doc) {
		return doc!=null && DocumentDetails.LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN == doc.getLoginType(); 
	}
	
	/**
	 * Check if the specified Collection/Publication has an inApp purchase authentication type.
	 * The authentication type set on the Collection is used when present; otherwise the first
	 * document of the Collection is checked.
	 * 
	 * @param collection
	 * @param checkFlag value returned when the collection is null or has no type and no documents
	 * @return
	 */
	public static boolean hasInAppPurchaseAuthentication(CollectionMetadata collection, boolean checkFlag) {
		boolean result = checkFlag;
		if ((collection!= null)) {
			DocumentDetails.LOGIN_TYPE type = collection.getAuthenticationType();
			// Only the first document is examined, because the break runs on every pass. If it is
			// not in-app, or the list is empty, checkFlag is returned, not false.
			if ((type == null) || (type == DocumentDetails.LOGIN_TYPE.NO_LOGIN)) {
				for (DocumentMetadata document: collection.getDocuments()) {
					if (document.getLoginType() == DocumentDetails.LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN) {
						collection.setAuthenticationType(DocumentDetails.LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN);
						result = true;
					}
					// ToDo - Verify that all the issues in a given collection are of the same authentication type.
					break;
				}
			} else {
				result = type == DocumentDetails.LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN;
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the persisted device id, creating and saving a random UUID on first use. The id
	 * feeds the request hash and the encryption key derivation, so a new id yields a different
	 * key.
	 */
	public static String getDeviceId() {
		LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
		String device = app.getStoredDeviceId();
		if (device == null) {
			device = UUID.randomUUID().toString();
			app.setDeviceId(device);
			app.savePrefs();
		} 
		return device;		
	}
	

	public static void openAccountActivity(Context requesting) {
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		Class<?> accountClass = null;
		if (AuthenticationHelper.hasUaeAuthentication(app.getCurrentDocument())) {
			accountClass = UaeLoginActivity.class;
		} else if (AuthenticationHelper.hasSubMgmtAuthentication(app.getCurrentDocument())) {
			if (StringUtils.isEmpty(app.getEmailAddress())) {
				accountClass = SubMgmtLoginActivity.class;
			} else {
				accountClass = ManageAccountActivity.class;
			}
		} else if (AuthenticationHelper.hasInAppPurchaseAuthentication(app.getCurrentDocument()) && 
				   StringUtils.isEmpty(app.getEmailAddress())) {
			accountClass = InAppPurchaseActivity.class;
		} else {
			accountClass = ManageAccountActivity.class; // default
		}
		// requesting must be a LorsaviaActivity, or this cast throws ClassCastException.
		app.setRequestingAuthorizationActivity((LorsaviaActivity)requesting);
		LogWrapper.d(TAG,"launching "+accountClass+" requested by: "+requesting);
		Intent intent = new Intent(app.getApplicationContext(), accountClass);
		intent.putExtra("account", true);
		requesting.startActivity(intent);
		
	}

	static final byte[] keyPartOne = { 'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T',
			'_', 'O', 'N', 'E' };
	static final byte[] keyPartTwo = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };
	static final String combinedKey = EncryptionHelper.xor(keyPartOne, keyPartTwo);


	/**
	 * Create the authentication hash code for use in WebService calls.
	 * 
	 * @param map
	 */
	public static Map<String,String> getVerificationArgs(Map<String,String> map) {
		// Fills the same map and returns it. cdfdi is the SHA-1 hex of timestamp, device id and
		// combinedKey, joined in that order, so the sent timeStamp and phoneId must match the
		// hashed ones. cdfdi is null if hashing fails.
		String ts = String.valueOf(System.currentTimeMillis());
		map.put("timeStamp", ts);
		String phoneId = getDeviceId();
		map.put("phoneId", phoneId);
		String cdfdi = EncryptionHelper.getSHAHash(ts + phoneId
				+ combinedKey);
		map.put("cdfdi", cdfdi);
		return map;
	}

	public static boolean hasCurrentInAppSubscription() {
		boolean result = false;
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		CollectionMetadata cm = app.getCollection();
		if (cm == null) {
			// try cache
			cm = (CollectionMetadata) WSCollectionOperation.createCollectionOperation(app, null, null).getDataFromCache();
			if (cm != null) app.setCollection(cm);
		}
		if (cm == null) {
			LogWrapper.e(TAG, "Could not get collection information");
		} else {
			result = cm.isCurrentInAppSubscriber();
		}
		return result;
	}
}
