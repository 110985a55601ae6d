/*
 * Turns URLs that the embedded web content tries to load into native app actions, and passes
 * page-load events on to an activity. shouldOverrideUrlLoading sorts each URL by prefix into
 * logging, module commands, ad tracking, share links, external links, and app-scheme drilldowns.
 * Module requests for objects are answered asynchronously: handleObjectRequest builds a payload,
 * and sendObject serializes it to JSON, which triggerApiEvent fires back into the page as a jQuery
 * event. The current document, the paging values and the reported client API version are instance
 * state that persists across calls.
 */
package com.lorsavia.android.Whistler.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.ArticleActivity;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BrowserWebViewClient extends WebViewClient {

  public static final String COLLECTION_OBJECT = "WSCollection";
  public static final String DOCUMENT_OBJECT = "WSDocument";
  public static final String API_VERSION_OBJECT = "ApiVersion";
  public static final String PRODUCT_OBJECT = "WSInAppProductList";

  private static final String SIGN_IN_ACTION = "signin";
  private static final String BUY_ACTION = "buy";
  private static final String API_VERSION_VALUE = " 0.1";

  private static final String LOG_TAG = "BrowserWebViewClient";
  private final String ACTIVE_URL_PREFIX = "lorsaviaActive://";
  /**
   * Read once when the client is constructed; the app scheme below is taken from it at the same
   * time.
   */
  LorsaviaApplication application = (LorsaviaApplication) LorsaviaApplication.getAppContext();
  /**
   * Captured at construction; handleObjectRequest reads a fresh collection from the application
   * instead of this field.
   */
  final CollectionMetadata collection = application.getCollection();
  private final String appScheme = application.getLorsaviaAppScheme();
  private final String TRACKING_PREFIX = "texteritytracking://";
  private final String MODULE_PREFIX = "texteritymodule://";
  private final String EXTERNAL_PREFIX = "texteritymodule://external/";
  private final String BROWSER_PREFIX = "texteritymodule://browser/";
  private final String LOG_PREFIX = "texteritylog:";
  private final String REQUEST_OBJECT_PREFIX = "texteritymodule://requestobject/";
  private final String REQUEST_ACTION_PREFIX = "texteritymodule://requestaction/";
  private final String API_VERSION_PREFIX = "texteritymodule://apiversion/";
  /**
   * Set from apiversion module URLs and only logged.
   */
  private String clientApiVersion;

  /**
   * Paging values for WSCollection requests; they stay at their last values between requests and
   * start at 0, which means no limit.
   */
  private int firstResult;
  private int maxResults;

  /**
   * Receives the page-load callbacks; shouldOverrideUrlLoading and handleAction use the WebView's
   * context instead.
   */
  LorsaviaActivity activity = null;

  String adName = null;
  String[] documentArgs;
  private DocumentMetadata document;
  private final String SHARE_PREFIX = "texterityshare";
  /**
   * When true, plain links that are not anchors or emails are opened through the activity rather
   * than loaded in this WebView.
   */
  private boolean openUrlsInBrowser = true;
  public static final String httpWithoutColon = "http//";

  /**
   * Leaves the activity null, so onPageFinished and onReceivedError only run the base behaviour.
   */
  public BrowserWebViewClient() {
    super();
  }

  /**
   * Always assign a Current Document when creating a BrowserWebViewClient
   *
   * @param document
   */
  public BrowserWebViewClient(DocumentMetadata document, String[] args, LorsaviaActivity activity) {
    super();
    this.document = document;
    this.documentArgs = args;
    this.activity = activity;
  }

  /**
   * @param activity activity notified of page load events
   */
  public BrowserWebViewClient(LorsaviaActivity activity) {
    super();
    this.activity = activity;
  }

  /**
   * Prefixes are matched against a lowercased copy of the URL, but substrings that must keep their
   * case are cut from the original url at the same offsets. Returning true stops the WebView from
   * loading the URL. Returning false lets the WebView load it normally.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    adName = null;
    WebView.HitTestResult result = view.getHitTestResult();
    LogWrapper.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
    // Shadows the activity field; every branch below acts on the WebView's own context.
    LorsaviaActivity activity = (LorsaviaActivity) view.getContext();

    String passedInUrl = url.toLowerCase();

    // Check for the log first and handle accordingly
    if (passedInUrl.startsWith(LOG_PREFIX)) {
      Log.d(LOG_TAG, passedInUrl);
      return true;
    }

    // Kull out anything preceding texteritymodule://
    if (passedInUrl.contains("/" + MODULE_PREFIX)) {
      url = url.substring(passedInUrl.indexOf(MODULE_PREFIX));
      passedInUrl = passedInUrl.substring(passedInUrl.indexOf(MODULE_PREFIX));
    }

    // Conditionally handle this scheme
    if (passedInUrl.startsWith(MODULE_PREFIX)) {
      // The endsWith checks run before the prefix checks, so any module URL ending in /close or
      // /cached is handled as that command whatever its path.
      if (passedInUrl.endsWith("/close")) {
        activity.finish();
      } else if (passedInUrl.endsWith("/cached")) {
        // Add this ID to our list of cached documents
        if (activity != null && document != null && document.isNonReplica()) {
          activity.getLorsaviaApp().addDownloadedDocumentId(document.getDocumentId());
        }
      } else if (passedInUrl.startsWith(BROWSER_PREFIX)) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(url.substring(BROWSER_PREFIX.length()))));
      } else if (passedInUrl.startsWith(EXTERNAL_PREFIX)) {
        activity.openBrowser(url.substring(EXTERNAL_PREFIX.length()));
      } else if (passedInUrl.contains("/requestaction/updatesubscriber")) {
        // Parameters are parsed from the original url, so the keys keep their case.
        try {
          // call to setSubscriberId
          Map<String, List<String>> parameters = activity.getUrlParameters(url);
          // should have just one parameter for sub_id
          List<String> subIds = parameters.get("sub_id");
          if (null == subIds) {
            subIds = parameters.get("subscriberId"); // also support subscriberId
          }
          // Only the first value is used. The preferences are saved before the collection is
          // fetched again under the new subscriber.
          if (null != subIds && subIds.size() > 0) {
            String subId = subIds.get(0);
            application.setSubscriberId(subId);
            application.savePrefs();

            if (null != activity) {
              activity.fetchCollection();
            }
          }
          // close passed in - should we close this Browser?
          List<String> closeVals = parameters.get("close");
          boolean close = null != closeVals && closeVals.size() > 0 && closeVals.get(0)
              .equals("true");
          if (close && null != activity) {
            activity.finish();
          }
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

      }
      // Object request is in the form of
      // ex. texteritymodule://requestobject/WSCollection
      // ex. texteritymodule://requestobject/WSCollection?maxResults=10&firstResult=0
      else if (passedInUrl.startsWith(REQUEST_OBJECT_PREFIX)) {
        try {
          Map<String, List<String>> parameters = null;
          String strParams = url
              .substring(REQUEST_OBJECT_PREFIX.length());

          // Both branches parse the same parameters; the check only strips the query from the
          // object name.
          if (strParams.indexOf("?") > 0) {
            parameters = activity.getUrlParameters(passedInUrl);
            strParams = strParams.substring(0, strParams.indexOf("?"));
          } else {
            parameters = activity.getUrlParameters(passedInUrl);
          }

          handleObjectRequest(strParams, parameters, view);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (passedInUrl.startsWith(REQUEST_ACTION_PREFIX)) {
        // Unlike object requests, action parameters are parsed from the original url. handleAction
        // therefore looks up keys in camel case, such as productId and issueUrl. A missing
        // required key throws, and the catch here logs it.
        try {
          Map<String, List<String>> parameters = null;
          String strParams = url.substring(REQUEST_ACTION_PREFIX
              .length());

          if (strParams.indexOf("?") > 0) {
            parameters = activity.getUrlParameters(url);
            strParams = strParams.substring(0, strParams.indexOf("?"));
          } else {
            parameters = activity.getUrlParameters(url);
          }

          handleAction(strParams, parameters, view);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (passedInUrl.startsWith(API_VERSION_PREFIX)) {
        clientApiVersion = url.substring(API_VERSION_PREFIX.length());
        LogWrapper.i(LOG_TAG, "clientApiVersion: " + clientApiVersion);
      }
      // always return true cuz we are handling/blocking all of texteritymodule://
      return true;
    } else if (passedInUrl.startsWith(TRACKING_PREFIX)) {
      // The tracking keys (tracking, trackingid, name) are read from the lowercased URL. Their
      // values are lowercased too, which is why the comparisons ignore case.
      passedInUrl = passedInUrl.substring(TRACKING_PREFIX.length());
      Map<String, List<String>> parameters = null;
      // The click targets keep their case, so they are read from the original url
      Map<String, List<String>> clickParameters = null;
      try {
        parameters = activity.getUrlParameters(passedInUrl);
        clickParameters = activity.getUrlParameters(url);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      if (null != parameters) {
        //TODO: do we need to call Tracker.trackClickedLink or rvTracker.trackClickedLink?
        String tracking = parameters.get("tracking").get(0);
        List<String> trackingIdList = parameters.get("trackingid");
        if (null != trackingIdList && trackingIdList.size() > 0) {
          String trackingId = parameters.get("trackingid").get(0);

          // Click events log the ad click and open its target through the activity, then return
          // false.
          if (tracking.equalsIgnoreCase("details_banner_click")) {
            String click = clickParameters.get("click").get(0);
            Tracker.trackClickedAd(Tracker.AdType.INAPP_BANNER, Tracker.AdLocation.CONTENTS,
                trackingId, click);
            activity.openBrowser(click);
            return false;
          } else if (tracking.equalsIgnoreCase("articlefullPageAd_click")) {
            String click = clickParameters.get("click").get(0);
            // The ad name is the current document's short title, or empty when no document is set.
            String name = (null != activity && null != document) ? document.getShortTitle() : "";
            Tracker
                .trackClickedAd(Tracker.AdType.ARTICLE_INTERSTITIAL.value(), name, trackingId,
                    click);
            activity.openBrowser(click);
            return false;
          } else if (tracking.equalsIgnoreCase("articleFullPageAd")) {
            String name = (null != activity && null != document) ? document.getShortTitle() : "";
            Tracker.trackViewedAd(Tracker.AdType.ARTICLE_INTERSTITIAL.value(), name, trackingId,
                null);
          } else {
            // Any other tracking id counts as a viewed banner ad in the contents
            Tracker
                .trackViewedAd(Tracker.AdType.INAPP_BANNER, Tracker.AdLocation.CONTENTS, trackingId,
                    null);
          }
        } else {
          // Without a tracking id, only an article interstitial view is recorded, and it uses the
          // name parameter as the ad identifier.
          if (tracking.equalsIgnoreCase("articleFullPageAd")) {
            adName = parameters.get("name").get(0);
            String name = (null != activity && null != document) ? document.getShortTitle() : "";
            LogWrapper.d(LOG_TAG, "track interstitial ad viewed");
            Tracker.trackViewedAd(Tracker.AdType.ARTICLE_INTERSTITIAL.value(), name, adName, null);
          }
        }
      }
      return false; // false cuz we aren't interfering with anything else
    }

    // URLs outside the app scheme
    else if (!passedInUrl.startsWith(appScheme) && !passedInUrl.startsWith(appScheme.toLowerCase())) {
      // Share URLs share the article named by the articleid parameter
      if (passedInUrl.startsWith(SHARE_PREFIX)) {
        if (activity instanceof ArticleActivity) {
          try {
            Map<String, List<String>> parameters = null;
            // Finds the article from the articleid parameter, makes it current, then shares it. A
            // failure in any step is logged, and the URL is still consumed.
            parameters = activity.getUrlParameters(passedInUrl, true);
            String articleId = parameters
                .get("articleid").get(0);
            if (articleId != null) {
              ((ArticleActivity) activity).setCurrentArticleId(articleId);
              ((ArticleActivity) activity).findMatchingArticle();
              ((ArticleActivity) activity).shareArticle();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return true;
      } else {
        // Clicked link or image link
        if (result != null
            && (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result
            .getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
          String resultUrl = url;

          // dynamic check for links / urls
          // ex.
          // <li><a href="javascript://" onclick="window.location.href =
          // 'lorsaviaActive://http://wallpapers.free-review.net/wallpapers/21/Acura-R33-Classic.jpg';
          // return false;"></a>Image 1</li>
          if (resultUrl != null
              && (resultUrl.startsWith(ACTIVE_URL_PREFIX) || resultUrl
              .startsWith(ACTIVE_URL_PREFIX.toLowerCase()))) {
            resultUrl = resultUrl.substring(ACTIVE_URL_PREFIX.length());

            if (resultUrl.startsWith(httpWithoutColon)) {
              resultUrl = "http://" + resultUrl.substring(httpWithoutColon.length());
            }
          }

          if (activity instanceof ArticleActivity) {
            ArticleData article = ((ArticleActivity) activity).getArticle();
            MediaData mediaData = null;

            // Checks if media is attached to the article. If so, check if
            // resultUrl matches with existing media data
            if (article.getMedia() != null) {
              // Media is matched by exact, case-sensitive URL equality, and the first match wins.
              for (MediaData m : article.getMedia()) {
                if (m.getUrl().equals(resultUrl)) {
                  mediaData = m;
                  break;
                }
              }
            }
            LogWrapper.d(LOG_TAG,
                "shouldOverrideUrlLoading: openMediaPlayer " + resultUrl);

            // Open media content if mediaData is not null. Else, open web
            // content
            if (mediaData != null) {
              PopupHelper.openURL((LorsaviaActivity) view
                  .getContext(), mediaData);
            } else {
              // Track clicked links for articles
              if (activity != null && activity instanceof ArticleActivity) {
                // Links in turnstyle articles are opened but not tracked.
                if (!((ArticleActivity) activity).isTurnstyle())
                  Tracker.trackClickedLink(document, resultUrl,
                      null, article.getTitle(), null);
              }

              LogWrapper
                  .d(LOG_TAG,
                      "shouldOverrideUrlLoading: openBrowser "
                          + resultUrl);
              // Offline, the link is neither opened nor loaded; the URL is still consumed.
              if (null != activity && activity.isOffline()) {
                activity.showOfflineWarning();
              } else {
                // There is an issue with opening youtube videos in a new activity and back button not working
                // may need to set this in an intent filter to allow opening youtube videos from other apps
                if (resultUrl.contains("youtube")) {
                  activity.startActivity(new Intent(Intent.ACTION_VIEW,
                      Uri.parse(resultUrl)));
                } else {
                  activity.openBrowser(resultUrl);
                }
              }
            }
            return true;
          } else {
            // Not an article, so open web content
            activity.openBrowser(resultUrl);
            return true;
          }
        } else if (result != null
            && (result.getType() == WebView.HitTestResult.EMAIL_TYPE)) {
          // The email address is tracked from the lowercased URL, but the email client gets the
          // original url.
          if (activity instanceof ArticleActivity) {
            // Track clicked links for articles
            if (activity != null && activity instanceof ArticleActivity) {
              ArticleData article = ((ArticleActivity) activity)
                  .getArticle();
              if (!((ArticleActivity) activity).isTurnstyle()) {
                Tracker.trackClickedLink(document, passedInUrl, null,
                    article.getTitle(), null);
              }
            }
          }

          LogWrapper.d(LOG_TAG, "shouldOverrideUrlLoading: openEmailClient "
              + passedInUrl);
          activity.openEmailClient(url);
          return true;
        } else if (openUrlsInBrowser) {
          activity.openBrowser(url);
          return true;
        }
        return false;
      }
    }
    // Only URLs in the app scheme reach this point. An intent from the application takes
    // precedence over a document lookup.
    LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();

    // This is to handle using an app schtick to support a drilldown.
    // The app and the HTML are symbiotic in how they interact. The content
    // in the HTML references content in the App and vice versa.
    Intent intent = app.getIntentForUrl(passedInUrl);

    if (intent != null) {
      activity.startActivity(intent);
    } else {
      // Normalizes the URL to a path with no query before the lookup. For example, "abc/issue?p=1"
      // becomes "/abc/issue".
      if (!passedInUrl.startsWith("/"))
        passedInUrl = "/" + passedInUrl;

      int parameterIndex = passedInUrl.indexOf('?');
      String docUrl = passedInUrl;

      if (parameterIndex > 0)
        docUrl = passedInUrl.substring(0, parameterIndex);

      // Look for the document for this url...
      DocumentMetadata doc = app.getDocumentMetadata(docUrl);

      // ...if we don't have a doc metadata, fall back on the original document
      if (doc == null)
        doc = document;

      // Clears any article selection on the page; the try/catch keeps pages without AppSearch from
      // raising errors.
      view.loadUrl("javascript:try {AppSearch.deselectAllArticles(); } catch (err) { } ");

      boolean hasAccess = AuthenticationHelper.hasUaeAuthentication(doc);

      // With access, the resolved document becomes current before the account activity opens.
      // Without access, an alert shows the no-access error, titled with the document's short title
      // or left empty.
      if (hasAccess) {
        if (doc != null) {
          app.setCurrentDocument(doc);
        }
        AuthenticationHelper.openAccountActivity(activity);
      } else {
        new AlertDialog.Builder(activity)
            .setTitle((doc != null) ? doc.getShortTitle() : "")
            .setMessage(R.string.no_access_error)
            .setPositiveButton(android.R.string.ok, null).show();
      }
    }

    return true;
  }

  /**
   * Action names are lowercased and matched by substring, and buy is checked first. A name
   * containing both buy and signin therefore starts a purchase.
   */
  private void handleAction(String strParams, Map<String, List<String>> parameters,
                            WebView view) {
    strParams = strParams.toLowerCase();
    if (strParams.contains(BUY_ACTION)) {
      LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
      // productId is required. isSubscription defaults to false, and any value other than "true"
      // (case ignored) also gives false.
      String productId = parameters.get("productId").get(0);
      boolean isSubscription = false;
      if (parameters.containsKey("isSubscription")) {
        isSubscription = Boolean.parseBoolean(parameters.get("isSubscription").get(0));
      }
      PurchaseHelper.getInstance().initiatePurchase(activity, productId, isSubscription);
    } else if (strParams.contains(SIGN_IN_ACTION)) {
      LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
      String email = null;
      if (parameters.containsKey("email")) {
        email = parameters.get("email").get(0);
      }
      String issueUri = null;
      if (parameters.containsKey("issueUrl")) {
        issueUri = parameters.get("issueUrl").get(0);
      }
      LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
      // The document is the one at issueUrl when that parameter is given, otherwise this client's
      // document. If neither is found, it falls back to the application's current document.
      DocumentMetadata doc = (issueUri != null) ? app.getDocumentMetadata(issueUri) : document;
      if (null == doc) {  // fallback to CurrentDocument
        doc = app.getCurrentDocument();
      }
      // Without an email, the authentication screen opens for the document. With an email, only a
      // LibraryActivity signs in directly; other activities do nothing.
      if (null == email) {
        AuthenticationHelper.openAuthenticationIntent(activity, doc, false);
      } else {
        if (activity instanceof LibraryActivity) {
          LibraryActivity libActivity = (LibraryActivity) activity;
          libActivity.signIn(email);
        }
      }
    }
  }

  /**
   * Runs script by loading a javascript: URL. eventParams is inserted into the argument array
   * unchanged, so callers must pass valid, already-quoted JavaScript.
   */
  private void triggerApiEvent(String eventName, String eventParams, WebView view) {
    // Triggers a jQuery event on the page's window with the given parameters
    String javascript = "javascript: try { $(window).trigger('" + eventName
        + "',[ " + eventParams + " ]); } catch (err) { console.log('Error triggering API event: '+err); }";
    LogWrapper.d(LOG_TAG, javascript);
    view.loadUrl(javascript);
  }

  /**
   * Serializes the object with Jackson and fires API_OBJECT with the arguments 'success', the
   * object name and the JSON text. A null object sends nothing, and serialization errors are only
   * logged.
   */
  public void sendObject(String objectName, Object object, WebView view) {
    if (null != object) {
      try {
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = mapper.writeValueAsString(object);
        // Note: jsonString may contain backslashes and single quote marks and these need to be escaped
        LogWrapper.d(LOG_TAG, jsonString);
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, {"a":"it's"} is sent as '{"a":"it\'s"}'.
        String eventParameters = "'success', '" + objectName + "' , '" + jsonString.replace("\\", "\\\\").replace("'", "\\'") + "'";
        triggerApiEvent("API_OBJECT", eventParameters, view);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds the payload for a named object and sends it only when it is not null. Unknown names,
   * and WSDocument without a documenturl, send nothing. Lookups use lowercase keys because the
   * parameters were parsed from the lowercased URL.
   */
  private void handleObjectRequest(String strParams, Map<String, List<String>> parameters,
                                   WebView view) {
    Object payload = null;
    LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
    if (strParams.equals(COLLECTION_OBJECT)) {
      CollectionMetadata collection = app.getCollection();
      if (collection != null) {
        List<String> firstResults = parameters.get("firstresult");
        if (firstResults != null && firstResults.size() > 0) {
          // A non-numeric value throws NumberFormatException, which the caller's catch logs.
          firstResult = Integer.parseInt(firstResults.get(0));
        }
        List<String> maxResultsList = parameters.get("maxresults");
        if (maxResultsList != null && maxResultsList.size() > 0) {
          maxResults = Integer.parseInt(maxResultsList.get(0));
        }

        // Get cached documents. If it's empty, use the Collection documents.
        List<DocumentMetadata> docMetadata = app.getAllDocuments();

        // The application's document list is filled from the collection on first use. It keeps the
        // full list even after the collection's own list is cut down below.
        if (docMetadata == null) {
          docMetadata = collection.getDocuments();
          app.setAllDocuments(docMetadata);
        }

        if (docMetadata != null) {
          // The window always starts at index 0 and grows by firstResult. For example, 25
          // documents with firstResult 10 and maxResults 10 give the first 20, with hasMore true.
          // With maxResults 0, all documents are sent and hasMore is false.
          if (maxResults > 0 && docMetadata.size() > (firstResult + maxResults)) {
            docMetadata = docMetadata.subList(0, (firstResult + maxResults));
            collection.setHasMore(true);
          } else {
            collection.setHasMore(false);
          }

          // determine if any doc is authorized
          for (DocumentMetadata doc : docMetadata) {
            // Only documents not yet authorized are checked again, and the result is stored on the
            // shared metadata objects.
            if (!doc.isAuthorized()) {
              // call to AuthenticationHelper to set
              doc.setAuthorized(AuthenticationHelper.canAccessDocument(doc));
            }
          }

          // This replaces the collection's document list with the possibly shortened one, so a
          // later request reads that list unless the application cache is used.
          collection.setDocuments(docMetadata);
        }
        payload = collection;
      }
    } else if (strParams.equals(PRODUCT_OBJECT)) {
      PurchaseHelper pH = PurchaseHelper.getInstance();
      payload = pH.getProductMetadata(); // could be null
    } else if (strParams.equals(DOCUMENT_OBJECT) && parameters.containsKey("documenturl")) {
      DocumentDetails details = app.getDocumentDetails(parameters.get("documenturl").get(0));
      payload = details; // can be null
      if (null != payload && !details.isAuthorized()) {
        details.setAuthorized(AuthenticationHelper.canAccessDocument(details));
      }
    } else if (strParams.equals(API_VERSION_OBJECT)) {
      // Serialized as a JSON string, leading space included.
      payload = API_VERSION_VALUE;
    }
    if (null != payload) {     // only return an object if there is something to return
      sendObject(strParams, payload, view);
    }
  }

  /**
   * The document supplies ad names, cached-document ids, and the fallbacks for drilldowns and
   * sign-in.
   */
  public DocumentMetadata getDocument() {
    return document;
  }

  public void setDocument(DocumentMetadata document) {
    this.document = document;
  }

  /**
   * Clears the loading state and reports the finished page, but only when an activity was supplied
   * to the constructor.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    if (activity != null) {
      activity.setLoading(false);
      activity.pageFinishedCallback(view, url);
    }
  }

  /**
   * Clears the loading state on a load error so the activity does not stay in loading.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);

    if (activity != null) {
      activity.setLoading(false);
      activity.pageReceivedErrorCallback(view, failingUrl);
    }
  }

  /**
   * Delegates to the base class only.
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
  }

  /**
   * Controls whether plain links are opened through the activity or left to the WebView.
   */
  public boolean isOpenUrlsInBrowser() {
    return openUrlsInBrowser;
  }

  public void setOpenUrlsInBrowser(boolean openUrlsInBrowser) {
    this.openUrlsInBrowser = openUrlsInBrowser;
  }
}
