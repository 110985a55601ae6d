/*
 * Process-wide singleton that holds the in-app product catalogue and sends purchases either to the
 * Amazon purchasing service or to Google Play billing, chosen by
 * LorsaviaApplication.isAmazonApp(). requestProductList queues a catalogue download, and
 * setProductList indexes the received products by id into productMap and notes a subscription
 * product. getProductId turns a document plus a product type into an id, and initiatePurchase
 * sends that id to the matching store. Google flows share one lazily created IabHelper whose setup
 * must be done before a flow is launched, so each flow runs inside a setup listener.
 */
package com.lorsavia.android.Whistler.ecommerce;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.ecommerce.googleplay.GooglePurchaseHelper;
import com.lorsavia.android.Whistler.ecommerce.googleplay.IabHelper;
import com.lorsavia.android.Whistler.ecommerce.googleplay.IabHelper.OnIabSetupFinishedListener;
import com.lorsavia.android.Whistler.ecommerce.googleplay.IabResult;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSInAppProductListOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.DocumentProductData;
import com.lorsavia.webreader.view.data.response.InAppProductData;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHelper
{
	public static final  String SINGLE_ISSUE = "single_issue";

	private static final String logTag            = "PurchaseHelper";
	public static final  String SUBSCRIPTION      = "subscription";
	private static final String googleAccountType = "com.google";

	private static PurchaseHelper instance;
	
	private InAppProductsMetadata productMetadata;
	private List<DocumentProductData> productList;
	private HashMap<String, InAppProductData> productMap;
	
	private InAppProductData subscriptionProduct;
	private ServiceDelegate baseDelegate = null;
	/**
	 * Maps each Amazon RequestId returned by PurchasingService.purchase to the product id it was
	 * issued for, so code holding a RequestId can look up its product.
	 */
	public Map<RequestId, String> requestIds = new HashMap<RequestId, String>();
	public Map<String, List<String>> restoredProductList = new HashMap<String, List<String>>();
	private long startTimeMillis;
	private long endTimeMillis;

	private IabHelper googlePlayHelper;


	private PurchaseHelper()
	{
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PurchaseHelper getInstance()
	{
		if (instance == null)
		{
			instance = new PurchaseHelper();
		}
		return instance;
	}

	/**
	 * The id comes from getProductId and may be null. On Amazon a null id is only logged, but on
	 * Google the id and productType are passed on unchecked.
	 */
	public void initiatePurchase(final LorsaviaActivity activity, 
			DocumentMetadata metadata, final String productType) 
	{
		final String productId = getProductId(metadata, productType); 
		LogWrapper.d(logTag, "initiatePurchase for productId: " + productId);
		if (LorsaviaApplication.isAmazonApp())
		{
			if (productId != null)
			{
				initiateAmazonPurchase(productId);
			}
			else
			{
				LogWrapper.w(logTag, "not calling initiateAmazonPurchase: productId is null");
			}
		}
		else
		{
			initiateGooglePurchase(activity, productId, productType);
		}
	}

	public void initiatePurchase(final LorsaviaActivity activity, 
			String productId, boolean isSubscription) 
	{
		// The boolean is turned into the same type strings that getProductId and
		// initiateGooglePurchase compare against. A null id stops the purchase for both stores.
		final String productType = isSubscription ? SUBSCRIPTION : SINGLE_ISSUE; 
		if (productId != null)
		{
			LogWrapper.d(logTag, "initiating purchase for productId: " + productId
					+ " isSubscription: " + isSubscription);
			if (LorsaviaApplication.isAmazonApp())
			{
				initiateAmazonPurchase(productId);
			}
			else
			{
				initiateGooglePurchase(activity, productId, productType);
			}
		}
		else
		{
			LogWrapper.w(logTag, "Not initiating purchase: productId is null!");
		}
	}
	
	private void initiateGooglePurchase(final LorsaviaActivity activity,
			final String productId, String productType)
	{
		LogWrapper.d(logTag, "initiateGooglePurchase for " + productId);
	    // Calling getGooglePlayHelper() here creates the IabHelper and starts its setup if none
	    // exists yet, so it is non-null by the time the listeners below are registered.
	    final GooglePurchaseHelper helper = new GooglePurchaseHelper(
	    		getGooglePlayHelper(), activity, productId);
		// productType must be non-null: equals is called on it. Any value other than SUBSCRIPTION
		// takes the one-time purchase flow.
		if (productType.equals(SUBSCRIPTION))
		{
			// Because the helper already exists, this listener is called at once only when setup
			// has finished. It then receives a result with code 0 and the message "all set".
			getGooglePlayHelper(new OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		        	if (result.isSuccess())
		        	{
		        		// Request code 0, the GooglePurchaseHelper as callback, and the hashed
		        		// account string, which is null when no Google account is found.
		        		getGooglePlayHelper().launchSubscriptionPurchaseFlow(activity, productId, 
		        			0, helper, getGoogleAccount());
		        	}
		        	else
		        	{
		        		LogWrapper.w(logTag, "IapSetup ERROR");
		        	}
		        }
		      });
		}
		else
		{
			getGooglePlayHelper(new OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		        	if (result.isSuccess())
		        	{
		        		getGooglePlayHelper().launchPurchaseFlow(activity, productId, 
		        			0, helper, getGoogleAccount());
		        	}
		        	else
		        	{
		        		LogWrapper.w(logTag, "IapSetup ERROR");
		        	}
		        }
		      });
		}
	}

	public void initiateAmazonPurchase(String productId)
	{
		LogWrapper.d(logTag, "initiateAmazonPurchase for " + productId);
		// Tracking happens before the null check, so the screen is tracked even when no purchase
		// is sent.
		Tracker.trackInAppPurchaseScreen();
		if (productId != null)
		{
			RequestId requestId = PurchasingService.purchase(productId);
			LogWrapper.d(logTag, "initiateAmazonPurchase received requestId " +requestId);
			requestIds.put(requestId, productId);
		}
		else
		{
			LogWrapper.e(logTag, "Null productId!");
		}
	}


	public Map getProductMap()
	{
		return productMap;
	}
	
	/**
	 * A null list is ignored and the previous catalogue is kept. Otherwise productMap is rebuilt
	 * from scratch, a later product with a duplicate id replaces the earlier one, and
	 * subscriptionProduct becomes the last product whose type equals "subscription" exactly
	 * (case-sensitive).
	 */
	public synchronized void setProductList(List<DocumentProductData> productList)
	{
		if (productList != null)
		{
			this.productList = productList;
			productMap = new HashMap<String, InAppProductData>();
			for (DocumentProductData dpd : this.productList)
			{
				for (InAppProductData ipd : dpd.getProducts())
				{
					productMap.put(ipd.getProductId(), ipd);
					if (ipd.getProductType().equals(SUBSCRIPTION))
					{
						subscriptionProduct = ipd;
					}
				}
				
			}
		}
	}

	public List<DocumentProductData> getProductList()
	{
		return productList;
	}


	/**
	 * productMap must already be set by setProductList, because its keySet is read outside the try
	 * block. Exceptions thrown while querying are printed and then dropped.
	 */
	public void initiateGooglePlayInventory(final LorsaviaActivity activity)
	{
		LogWrapper.d(logTag, "initiateGooglePlayInventory");
		List<String> skus = new ArrayList<String>();
		skus.addAll(productMap.keySet());
		try
		{
			GooglePurchaseHelper helper = new GooglePurchaseHelper(
					getGooglePlayHelper(), activity, null);
			getGooglePlayHelper().queryInventoryAsync(true, skus, helper);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public boolean hasProductList()
	{
		return productList != null ? true : false;
	}

	/**
	 * Does nothing once a list is cached. The operation goes to the front of the service queue, so
	 * the catalogue is fetched before work that is already waiting.
	 */
	public void requestProductList(LorsaviaService service, ServiceDelegate delegate, Context activity)
	{
		if (productList == null)
		{
			ServiceOperation op = WSInAppProductListOperation.createProductListOperation(
					activity, service, delegate);
			LogWrapper.d(logTag, "requestProdcutList: adding " + op.getUrl());
			service.addOperationToFrontOfQueue(op, this);
		}
	}

	public InAppProductData getProductForId(String productId)
	{
		InAppProductData ipd = null;
		if (productMap != null && productId != null)
		{
			ipd = productMap.get(productId);
		}
		return ipd;
	}

	/**
	 * The id must be present in productMap, because the dereference below fails when remove
	 * returns null. The product is removed from the first document whose URL matches; productList
	 * is non-null here because setProductList assigns it together with productMap.
	 */
	public synchronized void removeProductForId(String productId)
	{
		if (productMap != null && productId != null)
		{
			// this should be the same object referenced in the productList
			InAppProductData ipd = productMap.remove(productId);
			for (DocumentProductData dpd : productList)
			{
				if (dpd.getDocumentUrl().equals(ipd.getDocumentUrl()))
				{
					List<InAppProductData> inList = dpd.getProducts();
					LogWrapper.d(logTag,  "removing invalid product id: " + ipd.getProductId());
					inList.remove(ipd);
					break;
				}
			}
		}
	}


	/**
	 * Only documents whose URL equals metadata.getUrl() are searched, and the first matching
	 * product wins. For SINGLE_ISSUE the product's documentId must also equal the metadata's. For
	 * SUBSCRIPTION any product of that type in the document matches. Type checks ignore case.
	 * Example: for type "single_issue" and documentId 7, a product of type "Single_Issue" with
	 * documentId 7 matches, and one with documentId 8 does not. Any other type yields null.
	 */
	public String getProductId(DocumentMetadata metadata, String productType)
	{
		String productId = null;
		if (productList != null && metadata != null && productType != null)
		{
			for (DocumentProductData dpd : productList)
			{
				if (dpd.getDocumentUrl().equals(metadata.getUrl()))
				{
					for (InAppProductData ipd : dpd.getProducts())
					{
						LogWrapper.d(logTag, "Found productId " + ipd.getProductId()
								+ " with productType " + ipd.getProductType());
						if ((productType.equalsIgnoreCase(SINGLE_ISSUE)
								&& ipd.getDocumentId() == metadata.getDocumentId()
								&& ipd.getProductType().equalsIgnoreCase(productType))
								|| 
							(productType.equalsIgnoreCase(SUBSCRIPTION)
								&& ipd.getProductType().equalsIgnoreCase(productType)))
						{
							LogWrapper.d(logTag, "Returning productId " + ipd.getProductId() 
									+ " for productType " + productType);
							productId = ipd.getProductId();
							break;
						}
					}
					// Stops at the first document that produced an id; a document with no match
					// lets the search go on to later entries with the same URL.
					if (productId != null)
					{
						break;
					}
				}
			}
		}
		if (productId == null)
		{
			LogWrapper.w(logTag, "getProductId: could not get productId for document: "
					+ metadata + " productType: " + productType);
		}
		return productId;
	}

	public ServiceDelegate getBaseDelegate()
	{
		LogWrapper.d(logTag, "getBaseDelegate: " + baseDelegate);
		return baseDelegate;
	}

	public void setBaseDelegate(ServiceDelegate baseDelegate)
	{
		LogWrapper.d(logTag, "setBaseDelegate: " + baseDelegate);
		this.baseDelegate = baseDelegate;
	}

	/**
	 * Appends five entries whose basename equals their product id; the first gets the package name
	 * as its type, and the others get "static-test".
	 */
	private void addTestProducts(List<InAppProductData> products)
	{
		// Google Play test IDs
		InAppProductData ipd = new InAppProductData();
		ipd.setProductId("com.lorsavia.android.Whistler.subscription.year1");
		ipd.setBasename("com.lorsavia.android.Whistler.subscription.year1");
		ipd.setProductType("com.lorsavia.android.Whistler");
		products.add(ipd);
		ipd = new InAppProductData();
		ipd.setProductId("android.test.purchased");
		ipd.setBasename("android.test.purchased");
		ipd.setProductType("static-test");
		products.add(ipd);
		ipd = new InAppProductData();
		ipd.setProductId("android.test.canceled");
		ipd.setBasename("android.test.canceled");
		ipd.setProductType("static-test");
		products.add(ipd);
		ipd = new InAppProductData();
		ipd.setProductId("android.test.item unavailable");
		ipd.setBasename("android.test.item unavailable");
		ipd.setProductType("static-test");
		products.add(ipd);
		ipd = new InAppProductData();
		ipd.setProductId("android.test.refunded");
		ipd.setBasename("android.test.refunded");
		ipd.setProductType("static-test");
		products.add(ipd);
	}

	public InAppProductData getSubscriptionProduct()
	{
		return subscriptionProduct;
	}

	public void setSubscriptionProduct(InAppProductData subscriptionProduct)
	{
		this.subscriptionProduct = subscriptionProduct;
	}

	/**
	 * With no helper, one is built on the application context and setup starts with the given
	 * listener, or with a default listener that only logs the outcome. With an existing helper, a
	 * non-null listener is called at once only if setup is done; otherwise it is not called.
	 */
	public IabHelper getGooglePlayHelper(OnIabSetupFinishedListener oisfl)
	{
		if (googlePlayHelper == null)
		{
			synchronized (this)
			{
				if (oisfl == null)
				{
					oisfl = new OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result)
						{
							if (!result.isSuccess())
							{
								LogWrapper.d(logTag, 
										"In-app Billing setup failed: " + result);
							}
							else
							{
								LogWrapper.d(logTag, 
										"In-app Billing is set up OK");
							}
						}
					};
				}
				googlePlayHelper = new IabHelper(
						LorsaviaApplication.getAppContext(), null);
				googlePlayHelper.startSetup(oisfl);
			}
		}
		else if (googlePlayHelper.isSetupDone() && oisfl != null)
		{
			// Called synchronously on the caller's thread, before this method returns.
			oisfl.onIabSetupFinished(new IabResult(0, "all set"));
		}
		return googlePlayHelper;
	}

	public IabHelper getGooglePlayHelper()
	{
		return getGooglePlayHelper(null);
	}

	/**
	 * Clearing the field makes the next getGooglePlayHelper call build a new helper and run setup
	 * again.
	 */
	public void disposeGooglePlayHelper()
	{
		if (googlePlayHelper != null)
		{
			googlePlayHelper.dispose();
		}
		googlePlayHelper = null;
	}

	public void restoreGoogleProducts(LorsaviaActivity activity)
	{
		LogWrapper.d(logTag, "restoring google products");
		GooglePurchaseHelper helper = new GooglePurchaseHelper(
				getGooglePlayHelper(), activity, null);
		// Restore mode is set before the query starts; no sku list is passed, and the first
		// argument is false.
		helper.setRestoreMode(true);
		getGooglePlayHelper().queryInventoryAsync(false, null, helper);
	}

	/**
	 * Returns the lowercase hex SHA-1 of the first "com.google" account name, 40 characters long,
	 * or null when there is no such account or any step throws.
	 */
	public static String getGoogleAccount()
	{
		String accountHash = null;
		String accountId = null;
		try
		{
			Account[] accounts = AccountManager.get(
					LorsaviaApplication.getAppContext()).getAccountsByType(
					googleAccountType);
			if ((accounts != null) && (accounts.length > 0))
			{
				accountId = accounts[0].name;
				LogWrapper.d(logTag, "Account found:" + accountId);
			}
			if (accountId != null)
			{
				MessageDigest mda = MessageDigest.getInstance("SHA1");
				mda.reset();
				mda.update(accountId.getBytes());
				byte byteData[] = mda.digest();
				accountHash = "";
				for (int i = 0; i < byteData.length; i++)
				{
					// Adding 0x100 forces three hex digits, and dropping the first keeps two: a
					// byte of 10 gives 266, then "10a", then "0a"; a byte of -1 gives 255 + 256 =
					// 511, then "1ff", then "ff".
					accountHash += Integer.toString((byteData[i] & 0xff)
							+ 0x100, 16).substring(1);
				}
			}
		}
		catch (Exception e)
		{
			LogWrapper.d(logTag, "failed to fetch account:" + e.getMessage());
			e.printStackTrace();
		}
		return accountHash;
	}

	public InAppProductsMetadata getProductMetadata()
	{
		return productMetadata;
	}

	public void setProductMetadata(InAppProductsMetadata productMetadata)
	{
		this.productMetadata = productMetadata;
	}


}
