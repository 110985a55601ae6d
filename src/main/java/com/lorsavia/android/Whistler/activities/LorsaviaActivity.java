/*
 * Base activity for the app's screens: it binds to the background service through a helper, shows
 * a loading dialog, numbered alert dialogs and a server message dialog, opens the other screens
 * and outside apps, and reports lifecycle events to the tracker. onCreate sets process-wide image
 * size limits, opens the database adapter and may lock the orientation. onDestroy cancels this
 * activity's pending requests, unbinds, and closes the database. Document and collection requests
 * go to the front of the service's queue, but only while the service field is set. The current
 * document, the page list and the browser URL reach the next screen through the application
 * object, not intent extras. It also parses and builds URLs, shares articles through the system
 * chooser, sets up web views, and sends them appear and disappear events on resume and pause.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.adapters.DatabaseAdapter;
import com.lorsavia.android.Whistler.service.ServiceConnectionHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSDocumentOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageButtons;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LorsaviaActivity extends Activity implements ServiceDelegate {
  private static final String TAG = "LorsaviaActivity";

  /**
   * Read by the request methods and onDestroy. It is null until setLorsaviaService is called, and
   * onDestroy sets it back to null.
   */
  protected LorsaviaService lorsaviaService;
  /**
   * Passed to the application's reload check before appear and disappear events are sent to the
   * web view.
   */
  protected String url;
  
  /**
   * Non-null only while the loading dialog is showing. updateLoadingDialog uses it to make
   * repeated show calls no-ops.
   */
  private ProgressDialog loadingDialog;

  /**
   * Set by registerConnectivityReceiver. onPause and onDestroy unregister it and clear it back to
   * null.
   */
  protected BroadcastReceiver connectivityReceiver;

  private DatabaseAdapter db;

  /**
   * Ids handed to showDialog, which routes them to onCreateDialog. DIALOG_OFFLINE_WARNING is
   * private and is reached only through showOfflineWarning.
   */
  public static final int DIALOG_SEARCH_OFFLINE = 1;
  public static final int DIALOG_OFFLINE = 2;
  public static final int DIALOG_SAVE = 3;
  public static final int DIALOG_ALREADY_SAVED = 4;
  public static final int DIALOG_MESSAGE = 5;
  private static final int DIALOG_OFFLINE_WARNING = 6;
  
  /**
   * Sent with the login as query parameters of the shortening request built in shortenUrl.
   */
  private static final String API_KEY = "YOUR_BITLY_API_KEY";
  private static final String BITLY_LOGIN = "YOUR_BITLY_LOGIN";

  static final String DOCUMENT_TYPE = "com.lorsavia.document";
  static final String REPLICA_TYPE = "replica";
  static final String ARTICLE_TYPE = "article";

  /**
   * A string resource id. It is read only when the loading dialog is built, so a subclass must set
   * it before the first setLoading(true).
   */
  protected int loadingMessage = R.string.loading_message;

  /**
   * Matches at most 90 characters from the start, backing off to the last word boundary. Since '.'
   * does not match a newline, the match never goes past the title line. For example, the title
   * "Big news today" matches whole, because "today" is followed by the newline.
   */
  private static final Pattern SUMMARY_PATTERN = Pattern.compile("^.{0,90}\\b");

  /**
   * Created in onCreate and set to null in onDestroy. After that, doBindService does nothing and
   * isServiceBound returns false.
   */
  ServiceConnectionHelper serviceConnectionHelper;

  /**
   * Request code for both share choosers, so their result comes back with this code.
   */
  static final int SHARE_REQUEST_CODE = 1;

  /**
   * When null, the device appear and disappear events are skipped.
   */
  protected WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    serviceConnectionHelper = new ServiceConnectionHelper(this);

    // The limits are static, so they are computed once per process, by the first activity that
    // finds either one still zero.
    if (ImageServiceOperation.IMAGE_HEIGHT_LIMIT == 0 || ImageServiceOperation.IMAGE_WIDTH_LIMIT == 0) {
      DisplayMetrics dm = getResources().getDisplayMetrics();
      // In landscape, width and height are swapped, so the width limit always comes from the
      // portrait width. For example, a 480x800 portrait screen gives 960x1600.
      if (isPortraitOrientation()) {
        ImageServiceOperation.IMAGE_WIDTH_LIMIT = 2 * dm.widthPixels;
        ImageServiceOperation.IMAGE_HEIGHT_LIMIT = 2 * dm.heightPixels;
      } else {
        ImageServiceOperation.IMAGE_WIDTH_LIMIT = 2 * dm.heightPixels;
        ImageServiceOperation.IMAGE_HEIGHT_LIMIT = 2 * dm.widthPixels;
      }
      // On releases up to Android 2.3.3 each limit is capped at 1536. The 960x1600 example becomes
      // 960x1536.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        ImageServiceOperation.IMAGE_WIDTH_LIMIT = Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, 1536);
        ImageServiceOperation.IMAGE_HEIGHT_LIMIT = Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, 1536);
      }
      LogWrapper.d(TAG, "IMAGE LIMIT: " + ImageServiceOperation.IMAGE_WIDTH_LIMIT + "," + ImageServiceOperation.IMAGE_HEIGHT_LIMIT);
    }
    
    db = new DatabaseAdapter(this);

    Configuration config = getResources().getConfiguration();
    // Small and normal screens are locked to portrait, following the sensor. Large and extra-large
    // screens keep their free rotation.
    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }
  
  /**
   * Returns the first line of /proc/meminfo as raw text, not a number, or null if reading fails.
   * The reader is closed in finally even when readLine throws.
   */
  public static String getTotalRAM() {
    RandomAccessFile reader = null;
    String load = null;
    try {
        reader = new RandomAccessFile("/proc/meminfo", "r");
        load = reader.readLine();
    } catch (IOException ex) {
        ex.printStackTrace();
    } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
    }

    return load;
}

  @Override
  protected void onResume() {
    super.onResume();
    LorsaviaApplication application = getLorsaviaApp();
    // Managed dialogs are built by onCreateDialog the first time an id is shown and reused on
    // later showDialog calls.
    if (application != null && application.getMessageData() != null) {
      showDialog(DIALOG_MESSAGE);
    }
    if (application != null) {
      Intent intent = getIntent();
      // Runs on resume as well as in onStart, so a notification carried by the intent is reported
      // on each of these callbacks.
      String notificationMsg = application.getAndClearNotificationMsg(intent);
      Tracker.trackPushNotificationEngaged(notificationMsg);
    }
    
    // Tells the page the screen is visible again. Its counterpart is sent from onPause.
    sendDeviceDidAppear();
  }

  // override to do something when the service is bound
  @Override
  public void serviceConnected() {

  }

  // override to do something when the service is unbound
  @Override
  public void serviceDisconnected() {

  }

  /**
   * Does nothing once onDestroy has cleared the helper.
   */
  protected void doBindService() {
    if (serviceConnectionHelper != null) {
      serviceConnectionHelper.doBindService();
    }
  }

  /**
   * Cancels this activity's queued requests before unbinding. Any exception from either step is
   * printed and swallowed, so teardown goes on.
   */
  void cancelRequestsAndUnbind() {
    try {
      if (lorsaviaService != null) {
        lorsaviaService.cancelRequests(this);
      }
      if (serviceConnectionHelper != null) {
        serviceConnectionHelper.doUnbindService();
      }
    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  public boolean isServiceBound() {
    return serviceConnectionHelper != null ? serviceConnectionHelper.isServiceBound() : false;
  }

  public boolean isPortraitOrientation() {
    int orientation = getResources().getConfiguration().orientation;
    return orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pending requests are cancelled before unbinding, while lorsaviaService is still set. The
    // field is cleared only afterwards.
    cancelRequestsAndUnbind();
    // Dismisses the loading dialog if it is still showing, so it is not left attached to a
    // destroyed activity.
    setLoading(false);
    lorsaviaService = null;
    if (connectivityReceiver != null) {
      // Goes through the overriding unregisterReceiver below, which swallows the error if the
      // receiver is not registered.
      this.unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
    serviceConnectionHelper = null;
    // db is created in onCreate, so closing it here assumes onCreate has run.
    db.close();
  }

  public void openFeeds() {
    Intent intent = new Intent(this, FeedsActivity.class);
    startActivity(intent);
    LogWrapper.i(TAG, "launched feeds activity ");
  }

  public void openTabs() {
	  // A failure to start the tab screen is printed and swallowed.
	  try{
		    Intent intent = new Intent(this, LorsaviaTabActivity.class);
		    startActivity(intent);
		    LogWrapper.i(TAG, "launched tabs ");
	  }
	  catch(Exception e){
		  e.printStackTrace();
	  }
  }

  public void openReplica(DocumentMetadata documentMetadata) {
    Intent intent = getReplicaActivityIntent(documentMetadata);
    startActivity(intent);
    LogWrapper.i(TAG, "launched replica activity " + documentMetadata.getUrl());
  }

  /**
   * Besides building the intent, this changes the application's current document even if the
   * intent is never started. It prefers the cached DocumentDetails for the metadata and falls back
   * to the metadata itself.
   */
  public Intent getReplicaActivityIntent(DocumentMetadata documentMetadata) {
    Intent intent = new Intent(this, ReplicaActivity.class);
    LorsaviaApplication app = (LorsaviaApplication) getApplication();
    DocumentDetails currentDocument = app.getDocumentDetails(documentMetadata);
    if (currentDocument != null) {
      app.setCurrentDocument(currentDocument);
    } else {
      app.setCurrentDocument(documentMetadata);
    }
    return intent;
  }

  public void openArticleList(DocumentMetadata documentMetadata) {
    Tracker.trackNavigatorScreen();
    Intent intent = getArticleListIntent(documentMetadata);
    startActivity(intent);
    LogWrapper.i(TAG, "launched article list activity ");
  }

  /**
   * Like the replica intent, the document travels through the application's current document, not
   * through an extra.
   */
  public Intent getArticleListIntent(DocumentMetadata documentMetadata) {
    Intent intent = new Intent(this, ArticleListActivity.class);
    LorsaviaApplication app = (LorsaviaApplication) getApplication();
    app.setCurrentDocument(documentMetadata);

    return intent;
  }

  /**
   * The page list is handed over through the application before the screen starts.
   */
  public void openActives(List<PageMetadata> list) {
    Intent intent = new Intent(this, ActivesActivity.class);
    LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
    app.setPageList(list);

    startActivity(intent);
    LogWrapper.i(TAG, "launched actives activity ");
  }

  protected void updateArticleIds() {

  }

  public void openArticle(String currentArticleId, boolean isFeed, String[] articleIdList,
      int[] documentIdList) {
    Intent intent = getArticleActivityIntent(currentArticleId, isFeed, articleIdList, documentIdList);
    startActivity(intent);
    LogWrapper.i(TAG, "launched articles activity ");
  }

  /**
   * The target screen reads these four extras by these exact keys.
   */
  public Intent getArticleActivityIntent(String currentArticleId, boolean isFeed, String[] articleIdList,
      int[] documentIdList) {
    Intent intent = new Intent(this, ArticleActivity.class);

    intent.putExtra("currentArticleId", currentArticleId);
    intent.putExtra("isFeed", isFeed);
    intent.putExtra("documentIdList", documentIdList);
    intent.putExtra("articleIdList", articleIdList);
    return intent;
  }

  /**
   * Market links, .mp3 and .mp4/.3gp URLs get a view intent with a matching type. Any other URL
   * leaves intent null.
   */
  public void openBrowser(String url) {
    Intent intent = null;

    if (url.startsWith("market://")) {
      // market link
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      LogWrapper.i(TAG, "launching market activity");
    } else if (url.endsWith(".mp3")) {
      // audio link
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(url), "audio/*");

    } else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
      // video link
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(url), "video/*");

    }

    try {
      startActivity(intent);
    } catch (Exception e) {
    	// The in-app browser fallback is built only when intent is null, so it relies on the first
    	// startActivity failing for a null intent. A media intent with no handler is retried as it
    	// is, and its second failure is only printed.
    	e.printStackTrace();
      // if neither of the methods above launched an intent app open activity
      if (intent == null) {
        intent = new Intent(this, BrowserActivity.class);
        LorsaviaApplication application = (LorsaviaApplication) getApplication();
        application.setBrowserUrl(url);
        LogWrapper.i(TAG, "launching browser activity ");
      }
      try {
        startActivity(intent);
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }

  }

  /**
   * The media screen reads these four extras by these exact keys.
   */
  public void openMediaPlayer(String link,String title,String page,String popupType) {
    Intent intent = new Intent(this, MediaPlayerActivity.class);
    intent.putExtra("URL", link);
    intent.putExtra("TITLE", title);
    intent.putExtra("PAGE", page);
    intent.putExtra("POPUP_TYPE", popupType);

    startActivity(intent);
    LogWrapper.i(TAG, "launched mediaplayer activity ");
  }

  /**
   * The module screen receives the article title under the key "DOCUMENT".
   */
  public void openModule(String link, String moduleType,String titleArticle,String page,String moduleTitle) {
    Intent intent = new Intent(this, ModuleActivity.class);
    intent.putExtra("URL", link);
    intent.putExtra("DOCUMENT", titleArticle);
    intent.putExtra("PAGE", page);
    intent.putExtra("MODULE_TYPE",moduleType);
    intent.putExtra("MODULE_TITLE", moduleTitle);

    startActivity(intent);
    LogWrapper.i(TAG, "launched Module activity ");
  }

  /**
   * Sends an ACTION_SENDTO intent for the given URI. When no mail app can take it, the error is
   * logged and a toast asks the user to set up email.
   */
  public void openEmailClient(String mailUri) {
    try {
      Uri uri = Uri.parse(mailUri);
      Intent i = new Intent(Intent.ACTION_SENDTO, uri);
      startActivity(i);

      LogWrapper.i(TAG, "launched emailclient");
    } catch (Exception e) {
      e.printStackTrace();
      LogWrapper.w(TAG, "Error launching email client.");
      Toast.makeText(this, "Error launching email client.  Make sure email is set up on this device.", Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * True when at least one activity in the default category handles the bare action. The check
   * uses no data or type.
   */
  public static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Mirrors the last value passed to setLoading.
   */
  boolean loading = false;

  public boolean isLoading() {
    return loading;
  }

  /**
   * Every loading change goes through here, so the flag and the dialog stay in step.
   */
  public void setLoading(boolean loading) {
    this.loading = loading;
    if (loading)
      showLoadingDialog();
    else
      hideLoadingDialog();
  }

  private void showLoadingDialog() {
    updateLoadingDialog(true);
  }

  private void hideLoadingDialog() {
    updateLoadingDialog(false);
  }

  /**
   * Synchronized so two callers cannot both see a null dialog and create two. Showing while
   * already shown, or hiding while hidden, does nothing.
   */
  private synchronized void updateLoadingDialog(boolean show) {
    if (show) {
      if (loadingDialog == null) {
        final LorsaviaActivity activity = this;
        loadingDialog = new ProgressDialog(this) {
          @Override
          public void onBackPressed() {
            // When a subclass's backPressedOnLoadingDialog returns true, the back press is
            // consumed and the dialog stays open.
            if (!activity.backPressedOnLoadingDialog()) {
              super.onBackPressed();
            }
          }
        };
        loadingDialog.setTitle("");
        loadingDialog.setMessage(getString(loadingMessage));
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
      }
    } else if (loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
  }

  public LorsaviaService getLorsaviaService() {
    return lorsaviaService;
  }

  public void setLorsaviaService(LorsaviaService lorsaviaService) {
    this.lorsaviaService = lorsaviaService;
  }

  @Override
  protected void onPause() {
    // The tracker timer is stopped before the framework's onPause runs.
    Tracker.stopTimer();
    super.onPause();
    // The receiver is dropped on every pause, so a screen that wants connectivity updates must
    // register again when it resumes.
    if (connectivityReceiver != null) {
      LogWrapper.d(TAG, "Unregister connectivity receiver");
      unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }

    setLoading(false);
    
    sendDeviceWillDisappear();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    LogWrapper.d(TAG, "onSaveInstanceState: " + outState.keySet().toString());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Application preferences are restored before the framework restores view state, so that state
    // is in place when the views come back.
    LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
    app.restorePrefs();
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    LogWrapper.d(TAG, "onStart " + this);

    // Activity has become visible
    // 1) restart pending timed events
    Tracker.restartEvents(this.getClass());
    Tracker.startFlurryTracking(this);
    // 2) check to see if we received a notification
    LorsaviaApplication application = getLorsaviaApp();
    if (application != null) {
      Intent intent = getIntent();
      String notificationMsg = application.getAndClearNotificationMsg(intent);
      Tracker.trackPushNotificationEngaged(notificationMsg);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    LogWrapper.d(TAG, "onStop " + this);
    
    // Activity is no longer visible
    // 1) pause timed events
    Tracker.stopTimer();
    Tracker.stopFlurryTracking(this);
  }

  /**
   * Fires a 'devicewilldisappear' jQuery event on the page's window. The try/catch inside the
   * script ignores pages without jQuery or a handler, and the Java catch swallows any failure
   * here.
   */
  private void sendDeviceWillDisappear() {
    try {
      // Skipped when the application reports that this URL's web view needs a reload.
      if (webView != null && !((LorsaviaApplication) getApplication()).isWebViewReloadNeeded(url)) {
        String js = "javascript:try { $(window).trigger('devicewilldisappear'); } catch (err) { }";
        Log.d(TAG, "sending -> " + js);
        webView.loadUrl(js);
      }
    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  /**
   * Same as sendDeviceWillDisappear, but fires 'devicedidappear' from onResume.
   */
  private void sendDeviceDidAppear() {
    try {
      if (webView != null && !((LorsaviaApplication) getApplication()).isWebViewReloadNeeded(url)) {
        String js = "javascript:try { $(window).trigger('devicedidappear'); } catch (err) { }";
        Log.d(TAG, "sending -> " + js);
        webView.loadUrl(js);
      }
    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  /**
   * Reports offline both when there is no active network and when the active network is not yet
   * connected.
   */
  public boolean isOffline() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = manager.getActiveNetworkInfo();
    return netInfo == null || !netInfo.isConnected();
  }

  /**
   * Runs on the UI thread, so it can be called from any thread. The receiver is built only when
   * the field is null, so while it is set, a later call keeps the listener captured by the earlier
   * call.
   */
  public void registerConnectivityReceiver(final ConnectivityListener listener) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
    	  if (connectivityReceiver == null) {
    		  connectivityReceiver = new BroadcastReceiver() {
    			  @Override
    			  public void onReceive(Context context, Intent intent) {
    				  boolean offline = isOffline();
    				  if (!offline) {
    					  // On reconnect, the service's HTTP client is refreshed before the
    					  // listener is told.
    					  LorsaviaService.refreshHttpClient();
    					  listener.onConnected();
    				  } else {
    					  listener.onDisconnected();
    				  }
    			  }
    		  };

    		  
    	  }
    	  // Registers on every call, including when the receiver already existed.
    	  LorsaviaActivity.this.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
      }
    });
  }

  public DatabaseAdapter getDb() {
    return db;
  }

  public void showSearchOfflineDialog() {
    showDialog(DIALOG_SEARCH_OFFLINE);
  }

  public void showOfflineDialog() {
    showDialog(DIALOG_OFFLINE);
  }
  
  public void showOfflineWarning(){
	  showDialog(DIALOG_OFFLINE_WARNING);
  }

  /**
   * An id of -1 shows the already-saved dialog. Any other value shows the saved confirmation.
   */
  public void showSaveDialog(long id) {
    if (id != -1) {
      showDialog(DIALOG_SAVE);
    } else {
      showDialog(DIALOG_ALREADY_SAVED);
    }
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case DIALOG_SEARCH_OFFLINE:
      dialog = createSearchOfflineDialog();
      break;
    case DIALOG_OFFLINE:
      dialog = createOfflineDialog();
      break;
    case DIALOG_OFFLINE_WARNING:
        // Shares the offline layout but only dismisses, while DIALOG_OFFLINE finishes the
        // activity.
        dialog = createOfflineDialog(false);
        break;
    case DIALOG_SAVE:
      dialog = createSaveDialog();
      break;
    case DIALOG_ALREADY_SAVED:
      dialog = createAlreadySaveDialog();
      break;
    case DIALOG_MESSAGE:
      // Assumes the application still holds message data when this dialog is first built.
      dialog = createMessageDialog(getLorsaviaApp().getMessageData());
      break;  
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  protected Dialog createSearchOfflineDialog() {
    return new AlertDialog.Builder(LorsaviaActivity.this).setTitle(R.string.search_offline_dialog_title)
        .setMessage(R.string.search_offline_dialog_text).setPositiveButton(R.string.alert_dialog_ok, null).create();

  }

  protected Dialog createOfflineDialog() {
	  return createOfflineDialog(true);
  }
  
  /**
   * With finishOnDismiss true, both the OK button and cancelling (for example with back) close the
   * whole activity. With false, they only close the dialog.
   */
  protected Dialog createOfflineDialog(final boolean finishOnDismiss) {
    final Activity activity = this;
    return new AlertDialog.Builder(LorsaviaActivity.this).setTitle(R.string.offline_dialog_title)
        .setMessage(R.string.offline_dialog_text).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (finishOnDismiss) {
              activity.finish();
            } else {
              dialog.dismiss();
            }
          }
        }).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (finishOnDismiss) {
              activity.finish();
            } else {
              dialog.dismiss();
            }
          }
        }).create();
  }

  protected Dialog createSaveDialog() {
    return new AlertDialog.Builder(LorsaviaActivity.this).setTitle(R.string.save_dialog_title)
        .setMessage(R.string.save_dialog_text).setPositiveButton(R.string.alert_dialog_ok, null).create();
  }

  protected Dialog createAlreadySaveDialog() {
    return new AlertDialog.Builder(LorsaviaActivity.this).setTitle(R.string.save_dialog_title)
        .setMessage(R.string.already_saved_dialog_text).setPositiveButton(R.string.alert_dialog_ok, null).create();
  }
  
  /**
   * Not cancelable, so only a button closes it. Each button opens its link, if it has one, and
   * clears the application's message data so onResume does not show the message again.
   */
  private Dialog createMessageDialog(MessageData data) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
    .setMessage(data.getMessage());
    builder.setCancelable(false);
    final List<MessageButtons> buttons = data.getButtons();
    
    if(buttons != null) {
      for (int i = 0;i< buttons.size();i++) {
        final MessageButtons button = buttons.get(i);

        String text = button.getText();
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String link = button.getLink();
            if (!StringUtils.isEmpty(link)) {
              openBrowser(link);
            }
            LorsaviaApplication application = getLorsaviaApp();
            if (application != null) {
              application.setMessageData(null);
            }
          }
        };
        
        // Android dialogs hold at most three buttons. Button 0 is positive. With exactly two
        // buttons, case 1 falls through, so the second becomes negative. With three, they are
        // positive, neutral and negative. A fourth or later button is only logged.
        switch (i) {
        case 0:
          builder.setPositiveButton(text, listener);
          break;
        case 1:
          if (buttons.size() > 2) {
            builder.setNeutralButton(text, listener);
            break;
          }
        case 2:
          builder.setNegativeButton(text, listener);
          break;
        default:
          LogWrapper.d(TAG, "ERROR: Android only handles having 3 buttons");
        }
      }
    } else {
      // With no button list, a single Close button just clears the message data.
      builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          LogWrapper.d(TAG, "got click");
          LorsaviaApplication application = getLorsaviaApp();
          if (application != null) {
            application.setMessageData(null);
          }
        }
      });
    }
    return builder.create();
    
  }

  public LorsaviaApplication getLorsaviaApp() {
    return (LorsaviaApplication) getApplication();
  }

  /**
   * Swaps the view for one inflated from the layout id, at the same index in the same parent. The
   * view must have a ViewGroup parent, and callers must keep the returned view, since the old one
   * is detached.
   */
  public View switchRootLayout(View layout, int id) {
    final ViewGroup parent = (ViewGroup) layout.getParent();
    int index = parent.indexOfChild(layout);
    parent.removeView(layout);
    // Inflating against the parent without attaching gives the new view the parent's layout
    // params, and addView then places it at the old index.
    layout = getLayoutInflater().inflate(id, parent, false);
    parent.addView(layout, index);

    return layout;
  }

  public void displayChooser(ArticleData article) {
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());

    // The share URL is used as given and is not passed through shortenUrl.
    String shortUrl = article.getShareUrl();

    // The teaser follows a newline, and SUMMARY_PATTERN stops at that newline, so only the title
    // feeds the summary.
    String articleText = article.getTitle() + "\n" + article.getTeaser();
    Matcher matcher = SUMMARY_PATTERN.matcher(articleText);
    // The body is the share URL, a newline, the cut summary and "...". A title with no word in its
    // first line, such as an empty one, gives an empty summary.
    String body = shortUrl + "\n" + (matcher.find() ? matcher.group(0) : "") + "...";
    share.putExtra(Intent.EXTRA_TEXT, body);

    Intent intent = Intent.createChooser(share, getResources().getString(R.string.send_article_to));
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    startActivityForResult(intent, SHARE_REQUEST_CODE);
  }

  /**
   * REPLICA_TYPE picks the replica body text, and any other type picks the article text. type must
   * be non-null.
   */
  public void displayChooser(String url, DocumentMetadata doc, String type) {
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title_msg) + " "
        + doc.getShortTitle());

    if (type.equals(REPLICA_TYPE)) {
      share.putExtra(Intent.EXTRA_TEXT, url + getResources().getString(R.string.share_replica_body_msg) + " "
          + doc.getShortTitle());
    } else {
      share.putExtra(Intent.EXTRA_TEXT, url + getResources().getString(R.string.share_article_body_msg) + " "
          + doc.getShortTitle());
    }
    Intent intent = Intent.createChooser(share, getResources().getString(R.string.send_article_to));
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    startActivityForResult(intent, SHARE_REQUEST_CODE);
  }

  /**
   * Makes a blocking network call, so it has to run off the main thread. It returns null on any
   * failure or when status_code is not 200. A 200 reply without data.url gives an empty string.
   */
  public String shortenUrl(String longUrl) {
    String shortUrl = null;
    try {
      String urlJsonSpec = "http://api.bit.ly/v3/shorten?login=" + BITLY_LOGIN + "&apiKey=" + API_KEY + "&longUrl="
          + URLEncoder.encode(longUrl, "UTF-8") + "&format=json";
      URL url = new URL(urlJsonSpec);
      URLConnection connection = url.openConnection();
      InputStream input = connection.getInputStream();
      ObjectMapper mapper = new ObjectMapper();
      JsonNode jsonNode = mapper.readValue(input, JsonNode.class);
      if (jsonNode.get("status_code").asInt() == 200) {
        JsonNode data = jsonNode.get("data");
        shortUrl = data.path("url").asText();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return shortUrl;
  }

  /**
   * Hook for the loading dialog's back button. Returning true keeps the dialog open, and this
   * default returns false.
   */
  public boolean backPressedOnLoadingDialog() {
    return false;
  }

  /**
   * Swallows the exception thrown for a receiver that is not registered, so calling this twice
   * does no harm.
   */
  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    try {
      super.unregisterReceiver(receiver);
    } catch (Exception e) {
      LogWrapper.d(TAG, "Failed at unregistering broadcast receiver " + " " + e.toString());
    }
  }

  public void requestDocumentDetails(DocumentMetadata doc) {
    requestDocumentDetails(doc, false);
  }

  public void requestDocumentDetails(DocumentMetadata doc, boolean force) {
    try {
      // Because && binds before ||, force alone is enough. Without force, the doc must be
      // non-null, not already a DocumentDetails, and not cached in the application.
      if (doc != null && !(doc instanceof DocumentDetails) && getLorsaviaApp().getDocumentDetails(doc) == null
          || force) {
        // Only a forced call reaches here with a null doc. It then falls back to the collection's
        // first document. With no collection, doc stays null and the getUrl call below throws into
        // the catch.
        if (doc == null){
          if (getLorsaviaApp().getCollection() != null) {
            doc = getLorsaviaApp().getCollection().getDocuments().get(0);
          }
        }
        // The operation is built even when lorsaviaService is null, but it is queued only when
        // the service is bound. Any exception is logged and swallowed.
        WSDocumentOperation operation = WSDocumentOperation.createDocumentOperation(getBaseContext(), lorsaviaService,
            this, doc.getUrl(), this);
        if (lorsaviaService != null) {
          lorsaviaService.addOperationToFrontOfQueue(operation, this);
        }
      }
    }catch(Exception e){
    	e.printStackTrace();
    }
  }

  public Map<String, String> getInterIssueLinkUrl(String url) {
    Map<String, String> map = null;

    if (url != null) {
      map = new HashMap<String, String>();

      Pattern pattern = Pattern.compile("#pg\\d+");
      Matcher matcher = pattern.matcher(url);
      String page = null;
      // Keeps the last "#pg<digits>" match, and its digits become the page. For example, "#pg7"
      // gives "7".
      while (matcher.find()) {
        page = matcher.group();
      }

      // The character class splits on runs of slash, comma, '?', '=' and '&'. The "//" after the
      // scheme counts as one separator, so parts[2] and parts[3] are the first two path segments.
      String[] parts = url.split("[/,?,=,&]+");
      String docUrl = parts.length > 3 ? "/" + parts[2] + "/" + parts[3] : null;

      map.put("url", docUrl);

      DocumentMetadata doc = getLorsaviaApp().getDocumentMetadata(docUrl);

      if (doc != null) {
        try {
          // A URL that only contains "folio" inside a longer word, or ends with a "folio" segment,
          // runs past the array. The error is caught, and the map just lacks "folio".
          if (page == null && url.contains("folio")) {
            int i = 0;
            int len = parts.length;
            while (i < len && !parts[i].equalsIgnoreCase("folio")) {
              i++;
            }
            map.put("folio", parts[i + 1]);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (page != null) {
          map.put("page", page.substring(3));
        } else {
          // With no page anchor, the sixth part is the page. Shorter URLs get "-1".
          if (parts.length > 5 && parts[5] != null) {
            map.put("page", parts[5]);
          } else {
            map.put("page", "-1");
          }
        }
        LogWrapper.d(TAG, map.toString());
      } else {
        map = null;
      }
    }
    return map;
  }
  
  @Override
  public boolean onSearchRequested() {
	LogWrapper.d(TAG, "onSearchRequested");
    // Always returns true, so the platform search UI is never opened. Offline, a dialog is shown.
    // Online, the search tab screen is opened.
    if (isOffline()) {
      showSearchOfflineDialog();
    } else {
      LorsaviaApplication ctx = (LorsaviaApplication) getApplicationContext();
      if (ctx != null) {
        ctx.setSearchRequested(true);
      }
      LorsaviaApplication application = (LorsaviaApplication) getApplication();
      application.setCurrentTabId(LorsaviaApplication.SEARCH_TAB_ID);

      Intent intent = new Intent(this, LorsaviaTabActivity.class);
      startActivity(intent);
    }

    return true;
  }

  /**
   * Parses with keepZeroLengthValues false. The flag does not change the parsing below.
   */
  public Map<String, List<String>> getUrlParameters(String u) throws UnsupportedEncodingException {
    return getUrlParameters(u, false);
  }

  /**
   * Returns null when the string is not a valid URL.
   */
  public String getUrlPath(String url) {
    String path = null;
    try {
      URL u = new URL(url);
      path = u.getPath();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return path;
  }

  /**
   * Returns null when the string is not a valid URL.
   */
  public String getUrlHost(String url) {
    String host = null;
    try {
      URL u = new URL(url);
      host = u.getHost();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return host;
  }

  public Map<String, List<String>> getUrlParameters(String u, boolean keepZeroLengthValues)
      throws UnsupportedEncodingException {
    final Map<String, List<String>> params = new HashMap<String, List<String>>();

    // Only the text between the first and second '?' is parsed, and a fragment is not removed. For
    // example, "x?a=1&a=2&b#t" gives a=[1,2] and b=[""] plus "#t" attached to b's value.
    final String[] urlParts = u.split("\\?");
    if (urlParts.length > 1) {
      final String query = urlParts[1];
      for (final String param : query.split("&")) {
        // Anything after a second '=' is dropped, so "k=a=b" stores "a".
        final String[] pair = param.split("=");
        final String key = URLDecoder.decode(pair[0], "UTF-8");
        String value = "";
        if (pair.length > 1) {
          value = URLDecoder.decode(pair[1], "UTF-8");
        }

        List<String> values = params.get(key);
        if (values == null) {
          values = new ArrayList<String>();
          params.put(key, values);
        }
        // Repeated keys collect their values in URL order, and a key without '=' gets an empty
        // value.
        values.add(value);
      }
    }

    return params;
  }

  public String getContactUsUrlWithParams() {
    String url = getLorsaviaApp().getCollection().getContactUs();
    if(url != null){
      final String MOD = url.contains("?") ? "&subscriberId=" : "?subscriberId=";

      LorsaviaApplication application = (LorsaviaApplication) getApplication();

      final String sid = application != null ? application.getSubscriberId() : null;

      url = url + (sid != null ? MOD + sid : MOD);
    }
  
    return url;
  }

  /**
   * WebView client callback that hides the loading dialog once the page has finished loading.
   */
  public void pageFinishedCallback(WebView view, String u) {
    setLoading(false);
  }

  /**
   * On a load error the dialog is hidden the same way, so it does not stay stuck on screen.
   */
  public void pageReceivedErrorCallback(WebView view, String url) {
    setLoading(false);
  }
  
  public boolean isTurnstyle(DocumentMetadata document) {
    // True for a null document, or for a non-replica document on releases after Android 2.3.3.
    return document == null || (document.isNonReplica() && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1);
  }
  
  public void showToast(int resId, int duration) {
   Toast.makeText(this, resId, duration).show(); 
   Log.d(TAG, "TOAST :" + resId);
  }
  
  /**
   * Enables JavaScript, DOM storage, file access, databases and a 50 MB app cache in the app's
   * cache directory. When offline, it prefers cached pages over the network.
   */
  public void configureWebviewCache(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setAppCacheMaxSize( 50 * 1024 * 1024 ); // 50MB
    settings.setAppCachePath(getCachePath());
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAppCacheEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);

    if (isOffline()) {
      settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
    
    settings.setDatabaseEnabled(true);
    final String databasePath = "/data/data/" + getApplicationContext().getPackageName() + "/databases/";
    // The database path is set only on releases before KitKat.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      settings.setDatabasePath(databasePath);
    }
  }
  
  public String getCachePath() {
    return getApplicationContext().getCacheDir().getAbsolutePath();
  }
  
  /**
   * Does nothing while the service is unbound. Otherwise the collection request jumps ahead of
   * queued work.
   */
  public void fetchCollection() {
    if (lorsaviaService != null) {
      WSCollectionOperation operation = WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this);
      lorsaviaService.addOperationToFrontOfQueue(operation, this);
    }
  }
  
  public WebView getWebView() {
    return webView;
  }

  public void setWebView(WebView webView) {
    this.webView = webView;
  }
  
  /**
   * Called from the receiver built in registerConnectivityReceiver, once per connectivity
   * broadcast: onConnected when a network is connected, onDisconnected otherwise.
   */
  interface ConnectivityListener {
    public abstract void onConnected();    

    public abstract void onDisconnected();          
  }  
}
