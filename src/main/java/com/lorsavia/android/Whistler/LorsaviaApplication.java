/*
 * Application subclass that holds process-wide state for the app's activities: display class,
 * reading position, the loaded collection and current document, ad rotation, subscription checks
 * and analytics sessions. onCreate must run first, because the static helpers read appContext and
 * the status bar and tablet values it sets. A subset of the fields is saved to SharedPreferences
 * by savePrefs and reloaded by restorePrefs, and several setters call savePrefs right away.
 * Document details are registered through weak references so they can be found by id or url. Push
 * payloads become notifications whose tap intent comes from getIntentForNotification, then
 * getIntentForUrl, then buildIntentForDocumentUrl; a document link needs the collection and tab
 * activity set.
 */
package com.lorsavia.android.Whistler;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.lorsavia.android.Whistler.activities.BrowserActivity;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.SplashActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.util.ExceptionHandler;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps track of state of application, shared members and values
 * coordinates setup of the application, restoring saved instance data, etc.
 */
public class LorsaviaApplication extends Application
{
    // tab identifiers that act as the bridge between the tab host and the individual tabs
    public static final int NAVIGATOR_TAB_ID = 0;
    public static final int LIBRARY_TAB_ID = 1;
    public static final int SEARCH_TAB_ID = 2;
    public static final int FEEDS_TAB_ID = 3;

    /**
     * A fixed id, so notify() replaces the previous push notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Extra key placed on the notification tap intent and read back, then blanked, by
     * getAndClearNotificationMsg.
     */
    public static final String NOTIFICATION_MESSAGE = "notification_msg";

    /**
     * Set in onCreate and null before it, so getMixpanel and getPublicationName need onCreate to
     * have run; isAmazonApp checks for null instead.
     */
    private static Context appContext;

    /**
     * Fallback heights by density bucket; getWindowSize replaces them with the measured top of the
     * visible frame.
     */
    private static final int STATUS_BAR_HEIGHT_HDPI = 38;  // as defined for HDPI devices
    private static final int STATUS_BAR_HEIGHT_MDPI = 25;  // as defined for MDPI devices
    private static final int STATUS_BAR_HEIGHT_LDPI = 19;  // as defined for LDPI devices

    /**
     * Static and shared by all callers of getStatusBarHeight; it stays 0 until onCreate runs.
     */
    private static int statusBarHeight = 0;
    /**
     * Static and true when the process starts; shouldDisplayMessageDialog clears it, so the
     * message dialog is offered once per process.
     */
    private static boolean messageDialogPending = true;
    private MessageData messageData;
    private boolean largeScreen;
    /**
     * Static so isTablet can be called without an instance; computed once in onCreate from the
     * screen diagonal.
     */
    private static boolean tablet;

    // preference keys
    public static final String PREFS_NAME =    "TtyPrefs";
    private static final String PREF_KEY_TEXT_SIZE =   "textSize";
    private static final String PREF_KEY_ENTER_CODE_DIALOG_CODE = "enterCodeDialogCode";
    private static final String PREF_KEY_BROWSER_URL = "extBrowserUrl";
    private static final String PREF_KEY_RFA_END =  "rfaEnd";
    private static final String PREF_KEY_SUBID =  "subid";
    private static final String PREF_KEY_SUB_VAL_TIME = "subValTime";
    private static final String PREF_KEY_EMAIL_ADDRESS =  "emailAddress";
    private static final String PREF_KEY_DEVICE_ID =   "deviceid";
    private static final String PREF_KEY_SALT =        "NaCl";
    /**
     * Used as a prefix with the message id appended, e.g. message 7 is counted under
     * "message_displayed7".
     */
    private static final String PREF_KEY_MESSAGE_DISPLAYED = "message_displayed";
    /**
     * Both id sets are stored as comma-joined strings with a trailing comma, e.g. "4,9,".
     */
    private static final String PREF_KEY_DOWNLOADED_DOCS = "downloaded_docs";
    private static final String PREF_KEY_VIEWED_DOCS = "viewed_docs";

    /**
     * Session id, first session id and last-active time, which keep analytics sessions going
     * across process restarts.
     */
    private static final String PREF_KEY_TRACKING_SESSION = "trackingSession";
    private static final String PREF_KEY_TRACKING_SESSION_FIRST = "trackingSessionFirst";
    private static final String PREF_KEY_TRACKING_LAST_ACTIVE = "trackingLastActive";

    private static final String TAG = "LorsaviaApplication";

    // the current subscription state
    private String subscriberId;
    private String emailAddress;
    private String salt;
    /**
     * Epoch millis of the last successful validation, compared against the frequency in
     * subscriptionNeedsValidation; restorePrefs defaults it to 0.
     */
    private long subscriptionValidationTime;

    /**
     * Start of the custom scheme; getLorsaviaAppScheme appends the collection name to it.
     */
    private static final String lorsaviaAppScheme = "lorsavia";

    private String deviceId;
    private String pushToken;
    private String amazonUserId;

    /**
     * Zero, the default, means unset, and subscriptionNeedsValidation then always answers false.
     */
    private long subscriptionValidationFrequency;

    // alert state
    private String enterCodeDialogCode;
    private String browserUrl;

    // temporary references passed to subactivities
    CollectionMetadata collection;

    /**
     * Saved as a decimal string of epoch millis and parsed back in restorePrefs.
     */
    private Date refUrlAccessEndDate;

    private boolean advertisementInitialized = false;
    private float advertisementScaleFactor;

    /**
     * Starts at -1 before any caller sets it; this class gives no other meaning to its values.
     */
    private int feedsEnabled = -1;

    // current document specifiers
    private int currentDocumentIndex;
    private String currentFeedTitle;
    private boolean searchRequested;

    // current tabId
    int currentTabId = -1;

    // current page, selected folio
    int currentPage = 0;
    String currentFolio = null;

    // when returning from view, go back to this document, page
    int goBackToPage = 0;
    /**
     * Document and page to return to, kept here between activities.
     */
    DocumentMetadata goBackToDocument;

    // set when text size changes
    private int textSize = 2;  // 0 - Smallest  1 - Smaller  2 - Normal  3 - Larger  4 - Largest
    /**
     * Indexed by textSize, which starts at 2 ("NORMAL") and is saved as that int.
     */
    private final String[] TEXT_SIZE_NAMES = { "SMALLEST", "SMALLER", "NORMAL", "LARGER", "LARGEST" };

    /**
     * May hold a DocumentDetails subclass instance; getCurrentDocumentDetails checks for that
     * before it searches the registry.
     */
    DocumentMetadata currentDocument;
    private List<PageMetadata> pageList;

    private boolean loginStateChange = false;
    private boolean purchaseStateChange = false;

    private LorsaviaTabActivity tabActivity;
    private LorsaviaActivity requestingAuthorizationActivity;

    private boolean googleRestoreRequested = false;

    private boolean searchEntireCollection = false;
    /**
     * Grows by one for every candidate examined in getAdvertisement and is used modulo the list
     * size, so rotation continues across calls.
     */
    private int advertisementIndex = 0;

    List<AdvertisementMetadata> advertisements;
    HashSet<Integer> downloadedDocumentIds;
    HashSet<Integer> viewedDocumentIds;
    /**
     * Weak references, so the registry does not keep details objects alive; cleared entries are
     * skipped during searches but never removed.
     */
    List<WeakReference<DocumentDetails>> documentDetailsRefs;
    /**
     * Kept as a string and parsed on each read by getBpaAccessTimeout.
     */
    private String bpaAccessTimeout = null;
    private int scrollPosition;

    private int sessionCount;
    private String session;
    private String firstSession;
    /**
     * Inactivity limit in milliseconds, derived in onCreate from a resource given in minutes.
     */
    private long sessionMaxInactive;
    private long sessionLastActive;
    private List<String> sessionContainsIssues;  // an array to prevent firing events * times for 1 issue in 1 session
    private String[] articleIds;

    /**
     * Built in onCreate as the app_url resource plus "://"; getDocumentMetadata strips it from
     * incoming links.
     */
    private String lorsaviaAppUrlPrefix;  // url prefix of the app's own links

    /**
     * Only replaced by a larger list; see setAllDocuments.
     */
    private List<DocumentMetadata> allDocuments;

    @Override
    public void onCreate()
    {
        // The steps below run once per process, before any activity is created.
        super.onCreate();

        // reference to application
        appContext = getApplicationContext();

        // register handler for uncaught exceptions
        ExceptionHandler.register(appContext);

        // detect display resolution
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from the default display, so they describe the physical screen in raw
        // pixels.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // keep status bar size
        switch (dm.densityDpi)
        {
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = STATUS_BAR_HEIGHT_HDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = STATUS_BAR_HEIGHT_MDPI;
                break;
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = STATUS_BAR_HEIGHT_LDPI;
                break;
            // Other densities, such as extra-high, use the medium value until getWindowSize
            // measures the real height.
            default:
                statusBarHeight = STATUS_BAR_HEIGHT_MDPI;
        }

        // Raw pixels, not density-independent units: a 720x1280 screen counts as large because its
        // shorter side is at least 600.
        largeScreen = (Math.min(dm.widthPixels, dm.heightPixels) >= 600);

        // tablet/phone is based on diagonal measurement of about 7" and we already have the screen density
        float widthInches = (float) dm.widthPixels / dm.xdpi;
        // Physical size in inches is pixels divided by the dots per inch on each axis.
        float heightInches = (float) dm.heightPixels / dm.ydpi;
        // Diagonal by Pythagoras, e.g. 1080x1920 at 440 dpi gives about 2.45 and 4.36 inches, so
        // about 5.0 inches, which counts as a phone.
        double xyInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        // The threshold sits just under 7 inches so that 7-inch devices whose reported dpi makes
        // them measure a little small still count as tablets.
        tablet = (xyInches > 6.9);  // slightly less than 7"

        boolean isDebuggable = isDebuggable();

        // Debug logging is on when the build is debuggable or the showDebugStatements resource is
        // "true".
        LogWrapper.isDebug = isDebuggable;

        // enable WebView debugging in non-production builds
        if (isDebuggable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            try
            {
                // The method is looked up by reflection and invoked with a null receiver because
                // it is static; any failure is only printed.
                Method setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", Boolean.TYPE);
                setWebContentsDebuggingEnabled.invoke(null, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // initialize session management
        String sTimeout = appContext.getString(R.string.sessionTimeout);
        try {
            long sessionTimeout = Long.parseLong(sTimeout);
            // Minutes to milliseconds, e.g. a resource value of "30" gives 30 * 60 * 1000 =
            // 1,800,000.
            sessionMaxInactive = sessionTimeout * 60L * 1000L;
        } catch (NumberFormatException e) {
            // A non-numeric resource falls back to 30 minutes, i.e. 1,800,000 ms.
            sessionMaxInactive = 30 * 60 * 1000;  // protect ourselves against bad
        }
        LogWrapper.w(TAG,"sessionMaxInactive (sec) " + sessionMaxInactive);

        lorsaviaAppUrlPrefix = appContext.getString(R.string.app_url) + "://";
    }

    public boolean isDebuggable()
    {
        // Debug mode is on when either the manifest debuggable flag is set or the resource string
        // equals "true" ignoring case.
        final boolean isDebuggable = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        final boolean debugStatements = "true".equalsIgnoreCase(appContext.getString(R.string.showDebugStatements));

        return (isDebuggable || debugStatements);
    }

    /**
     * Gets a reference to the preference storage editor for the application.
     */
    public SharedPreferences.Editor getPreferenceEditor()
    {
        // Each call returns a new editor; nothing is stored until the caller commits or applies
        // it.
        SharedPreferences settings = getSharedPreferences(LorsaviaApplication.PREFS_NAME, MODE_PRIVATE);
        return settings.edit();
    }

    /**
     * Write current application preference/state.
     */
    public void savePrefs()
    {
        // Writes every persisted field in one editor, so a value set without savePrefs being
        // called is saved by the next call from any other path.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_KEY_TEXT_SIZE, textSize);
        editor.putString(PREF_KEY_ENTER_CODE_DIALOG_CODE, enterCodeDialogCode);

        // The end date is only written when set, so a null in memory leaves any earlier stored
        // value in place.
        if (refUrlAccessEndDate != null)
        {
            editor.putString(PREF_KEY_RFA_END, String.valueOf(refUrlAccessEndDate.getTime()));
        }

        editor.putString(PREF_KEY_SUBID, subscriberId);
        editor.putString(PREF_KEY_EMAIL_ADDRESS, emailAddress);
        editor.putString(PREF_KEY_SALT, salt);
        editor.putString(PREF_KEY_DEVICE_ID, deviceId);

        editor.putLong(PREF_KEY_SUB_VAL_TIME, subscriptionValidationTime);

        if (downloadedDocumentIds != null)
        {
            // Ids are joined with a trailing comma, e.g. {4, 9} gives "4,9,"; String.split drops
            // the trailing empty piece on reload.
            StringBuilder docIds = new StringBuilder();
            for (Integer docId : downloadedDocumentIds)
            {
                docIds.append(docId);
                docIds.append(",");
            }

            editor.putString(PREF_KEY_DOWNLOADED_DOCS, docIds.toString());
        }

        if (viewedDocumentIds != null)
        {
            StringBuilder docIds = new StringBuilder();
            for (Integer docId : viewedDocumentIds)
            {
                docIds.append(docId);
                docIds.append(",");
            }

            editor.putString(PREF_KEY_VIEWED_DOCS, docIds.toString());
        }

        editor.putString(PREF_KEY_BROWSER_URL, getBrowserUrl());

        editor.putString(PREF_KEY_TRACKING_SESSION, session);
        // The first-session key is written only when absent, so it keeps the earliest session id
        // ever saved; isFirstTimeUser compares against it.
        if (!sp.contains(PREF_KEY_TRACKING_SESSION_FIRST))
        {
            editor.putString(PREF_KEY_TRACKING_SESSION_FIRST, session);
        }
        editor.putLong(PREF_KEY_TRACKING_LAST_ACTIVE, sessionLastActive);

        // commit writes synchronously and blocks the caller until the preferences file is written.
        editor.commit();
    }

    /**
     * Restore application preference/state.
     */
    public void restorePrefs()
    {
        // Overwrites the in-memory fields with stored values, with null for missing keys, so
        // calling it after a setter that did not save discards that change.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // read current preference values
        textSize = prefs.getInt(PREF_KEY_TEXT_SIZE, 2);
        // An empty string, not null, is the default for the code when nothing was saved.
        enterCodeDialogCode = prefs.getString(PREF_KEY_ENTER_CODE_DIALOG_CODE,  "");

        String sRefUrlAccessEnd = prefs.getString(PREF_KEY_RFA_END,  null);

        if (sRefUrlAccessEnd != null)
        {
            try
            {
                // A value that does not parse leaves refUrlAccessEndDate unchanged.
                refUrlAccessEndDate = new Date(Long.parseLong(sRefUrlAccessEnd));
            }
            catch (NumberFormatException e)
            {
                // ignore, webservice validation will have to determine access
                e.printStackTrace();
            }
        }

        // A default of 0 means that once a frequency is set, validation is due at once.
        subscriptionValidationTime = prefs.getLong(PREF_KEY_SUB_VAL_TIME, 0);
        subscriberId = prefs.getString(PREF_KEY_SUBID, null);
        emailAddress = prefs.getString(PREF_KEY_EMAIL_ADDRESS, null);
        salt = prefs.getString(PREF_KEY_SALT, null);
        deviceId = prefs.getString(PREF_KEY_DEVICE_ID, null);

        // previously downloaded issues
        String downloadedDocs = prefs.getString(PREF_KEY_DOWNLOADED_DOCS, null);
        if (downloadedDocs != null)
        {
            downloadedDocumentIds = new HashSet<Integer>();
            // Example: "4,9," gives ["4", "9"], and each is parsed to an Integer in the set.
            String[] docIds = downloadedDocs.split(",");
            for (String docId : docIds)
            {
                downloadedDocumentIds.add(Integer.parseInt(docId));
            }
        }

        // previously viewed issues
        String viewedDocs = prefs.getString(PREF_KEY_VIEWED_DOCS, null);
        if (viewedDocs != null)
        {
            viewedDocumentIds = new HashSet<Integer>();
            String[] viewedDocIds = viewedDocs.split(",");
            for (String docId : viewedDocIds)
            {
                viewedDocumentIds.add(Integer.parseInt(docId));
            }
        }

        // Restores the URL saved by savePrefs, which getIntentForUrl may have set from an external
        // link.
        setBrowserUrl(prefs.getString(PREF_KEY_BROWSER_URL, null));

        // retrieve inactivity tracking
        setSession(prefs.getString(PREF_KEY_TRACKING_SESSION, null));
        // The first session id is also loaded, so isFirstTimeUser can tell a returning user.
        setFirstSession(prefs.getString(PREF_KEY_TRACKING_SESSION_FIRST, null));
        // Last-active time only moves forward: the stored value is adopted only when it is newer
        // than the in-memory one, so activity recorded in this process is not rolled back.
        Long prevTracking = prefs.getLong(PREF_KEY_TRACKING_LAST_ACTIVE, 0);
        Long currentTracking = getSessionLastActive();
        if (prevTracking > currentTracking)
        {
            setSessionLastActive(prevTracking);
        }
    }

    public void incrementMessageDisplayCount(int messageId)
    {
        // Reads the stored count, adds one and writes it back with commit.
        int count = getMessageDisplayCount(messageId);

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Example: message 7 shown twice before is stored as 3 under "message_displayed7".
        editor.putInt(PREF_KEY_MESSAGE_DISPLAYED + messageId, ++count);
        editor.commit();
    }

    public int getMessageDisplayCount(int messageId)
    {
        int count = 0;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        count = sp.getInt(PREF_KEY_MESSAGE_DISPLAYED + messageId, 0);

        return count;
    }

    public boolean shouldDisplayMessageDialog()
    {
        boolean result = false;

        // True on the first call in a process only; later calls, such as those from activity
        // resumes, get false.
        if (messageDialogPending)
        {
            // clean up initial state so that evaluates in the initial service
            // chain still run, but not on later resume()'s
            messageDialogPending = false;
            result = true;
        }

        return result;
    }

    public CollectionMetadata getCollection()
    {
        return collection;
    }

    public void setCollection(CollectionMetadata value)
    {
        collection = value;
    }

    public DocumentMetadata getCurrentDocument()
    {
        // When no document is set, the first document of the collection is chosen lazily, using
        // its registered details object when one exists.
        if (((currentDocument == null) && (collection != null)))
        {
            List<DocumentMetadata> documents = collection.getDocuments();
            if (documents != null)
            {
                // Returns null when the registry is empty or holds no live entry with the same
                // document id.
                DocumentDetails d = getDocumentDetails(documents.get(0));
                if (d != null)
                {
                    currentDocument = d;
                }
                else
                {
                    currentDocument = documents.get(0);
                }
            }
        }
        return currentDocument;
    }

    public DocumentDetails getCurrentDocumentDetails()
    {
        DocumentDetails details = null;
        // A current document that is already a details object is returned without searching the
        // registry.
        if (currentDocument instanceof DocumentDetails)
        {
            details = (DocumentDetails) currentDocument;
        }
        else if (currentDocument != null)
        {
            details = getDocumentDetails(currentDocument);
        }
        return details;
    }

    public void setCurrentDocument(DocumentMetadata value)
    {
        if (value != null)
        {
            LogWrapper.d(TAG, "setCurrentDocument: " + value.getUrl());
        }
        currentDocument = value;
    }

    public int getCurrentTabId()
    {
        return currentTabId;
    }

    public void setCurrentTabId(int value)
    {
        currentTabId = value;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Update the "current page" for navigating back onto the document.
     */
    public void setCurrentPage(int value)
    {
        currentPage = value;
    }

    /**
     * Update the "current folio" of article list for navigating back onto the document.
     */
    public String getCurrentFolio()
    {
        return currentFolio;
    }

    public void setCurrentFolio(String value)
    {
        currentFolio = value;
    }

    public List<AdvertisementMetadata> getAdvertisements()
    {
        return advertisements;
    }

    public void setAdvertisements(List<AdvertisementMetadata> value)
    {
        // A null list is ignored and the previous advertisements are kept.
        if (value != null)
        {
            advertisements = value;
        }
    }

    public synchronized AdvertisementMetadata getAdvertisement()
    {
        AdvertisementMetadata ad = null;
        
        if (advertisements != null)
        {
          // The size label depends on screen class and, for large screens, orientation: portrait
          // and landscape labels for large screens, and one label for small screens.
          String match = null;
          if (largeScreen)
          {
              boolean portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
              if (portrait)
              {
                  match = "ipad";
              }
              else
              {
                  match = "ipad-landscape";
              }
          }
          else
          {
              match = "iphone";
          }
  
          // At most one full pass, starting at the rotating index, e.g. with 3 ads and index 4 the
          // scan starts at entry 1, then 2, then 0.
          int total = advertisements.size();
          for (int i = 0; i < total; i++)
          {
              // The index advances for every examined entry, rejected ones included, so the next
              // call starts after the last one looked at.
              int currentIndex = advertisementIndex++ % total;
              ad = advertisements.get(currentIndex);
              String size = ad.getSize();
              // The ad's size is compared with the label ignoring case; the first match ends the
              // search.
              if (match.equalsIgnoreCase(size))
              {
                  break;
              }
              else
              {
                  // when no size specified and is a small screen, return iPhone size
                  if (!largeScreen && StringUtils.isEmpty(size))
                  {
                      break;
                  }
                  // A rejected candidate is cleared so that null is returned when no entry fits
                  // after the full pass.
                  ad = null;
              }
          }
        }
        
        return ad;
    }

    public String getCurrentFeedTitle()
    {
        return currentFeedTitle;
    }

    public void setCurrentFeedTitle(String value)
    {
        currentFeedTitle = value;
    }

    public boolean isAdvertisementInitialized()
    {
        return advertisementInitialized;
    }

    public void setAdvertisementInitialized(boolean value)
    {
        advertisementInitialized = value;
    }

    public void setTabActivity(LorsaviaTabActivity value)
    {
        tabActivity = value;
    }

    public LorsaviaTabActivity getTabActivity()
    {
        return tabActivity;
    }

    public int getFeedsEnabled()
    {
        return feedsEnabled;
    }

    public void setFeedsEnabled(int value)
    {
        feedsEnabled = value;
    }

    public int getCurrentDocumentIndex()
    {
        return currentDocumentIndex;
    }

    public void setCurrentDocumentIndex(int value)
    {
        currentDocumentIndex = value;
    }

    public void setAdvertisementScaleFactor(float value)
    {
        advertisementScaleFactor = value;
    }

    /**
     * How much to scale the ad image so that it fits horizontally.
     */
    public float getAdvertisementScaleFactor()
    {
        return advertisementScaleFactor;
    }

    public boolean isSearchEntireCollection()
    {
        return searchEntireCollection;
    }

    public void setSearchEntireCollection(boolean value)
    {
        searchEntireCollection = value;
    }

    public String getTextSize()
    {
        // Maps the stored index to its name, with a negative index giving "".
        return (textSize < 0 ? "" : TEXT_SIZE_NAMES[textSize]);
    }

    public void setTextSize(String value)
    {
        // Exact, case-sensitive match against the names; an unknown value leaves textSize
        // unchanged.
        for (int i = 0; i < TEXT_SIZE_NAMES.length; i++)
        {
            if (TEXT_SIZE_NAMES[i].equals(value))
            {
                textSize = i;
                break;
            }
        }
    }
    
    public void setTextSizeLarger()
    {
        // The change is tracked even when the size is already at the limit and does not change.
        Tracker.trackTextSize(true);
        // Clamped at the last index, 4 ("LARGEST").
        if (textSize < (TEXT_SIZE_NAMES.length - 1))
        {
            textSize++;
        }
    }
    
    public void setTextSizeSmaller()
    {
        Tracker.trackTextSize(false);
        // Clamped at 0 ("SMALLEST").
        if (textSize > 0)
        {
            textSize--;
        }
    }

    public void setEnterCodeDialogCode(String value)
    {
        enterCodeDialogCode = value;
    }

    public String getEnterCodeDialogCode()
    {
        return enterCodeDialogCode;
    }

    public String getBrowserUrl()
    {
        return browserUrl;
    }

    public void setBrowserUrl(String value)
    {
        this.browserUrl = value;
    }

    public List<PageMetadata> getPageList()
    {
        return pageList;
    }

    public void setPageList(List<PageMetadata> value)
    {
        this.pageList = value;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public void setRefUrlAccessEndDate(Date value)
    {
        refUrlAccessEndDate = value;
        // Saved at once so the access end date survives a restart.
        savePrefs();
    }

    public Date getRefUrlAccessEndDate()
    {
        return refUrlAccessEndDate;
    }

    public void setSubscriberId(String value)
    {
        if (value != null)
        {
            // Saving and super-property registration happen only when the id really changes;
            // setting the same id again does nothing more.
            boolean sameSubscriber = (subscriberId != null && value.equals(subscriberId));

            subscriberId = value;

            if (!sameSubscriber)
            {
                savePrefs();

                // new subscriber id, so update the properties
                Tracker.registerSuperProperties();
            }
        }
    }

    public String getSubscriberId()
    {
        // A null id triggers restorePrefs, which reloads every persisted field; if no id was
        // stored it stays null and the next call reloads again.
        if (subscriberId == null)
        {
            restorePrefs();
        }

        return subscriberId;
    }

    public void setEmailAddress(String value)
    {
        // Saved prefs are loaded first, so the lazy restore in getSubscriberId keeps this address.
        getSubscriberId();
        emailAddress = value;
        savePrefs();
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setSalt(String value)
    {
        // Not saved here; the salt is written on the next savePrefs call from any path.
        salt = value;
    }

    public String getSalt()
    {
        return salt;
    }

    public MessageData getMessageData()
    {
        return messageData;
    }

    public void setMessageData(MessageData value)
    {
        messageData = value;
    }

    /**
     * Keeps track of the height of the Android status bar for manual
     * layout adjustments.
     * 
     * @return height of the device's status bar
     */
    public static int getStatusBarHeight(Activity activity)
    {
        // Measures the activity's window; on any failure the density-based or previously measured
        // value is returned.
        try
        {
            LorsaviaApplication.getWindowSize(activity);
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * Measures the visible display frame of the activity and keeps its top as the status bar height.
     */
    public static Rect getWindowSize(Activity activity)
    {
        // Fills the rectangle with the visible part of the window in pixels.
        Rect rect= new Rect();
        Window windowInfo = activity.getWindow();
        windowInfo.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the height taken by the status bar, e.g. a top of 63
        // gives 63 pixels.
        statusBarHeight = rect.top;
        return rect;
    }

    public String getStoredDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String value)
    {
        deviceId = value;
    }

    public String getPushToken()
    {
        return pushToken;
    }

    public void setPushToken(String value)
    {
        pushToken = value;
    }

    public Integer getBpaAccessTimeout()
    {
        // Null gives -1; any other value is parsed, and a non-numeric string throws
        // NumberFormatException.
        return ((bpaAccessTimeout == null) ? -1 : Integer.parseInt(bpaAccessTimeout));
    }

    public void setBpaAccessTimeout(String value)
    {
        bpaAccessTimeout = value;
    }

    public void setSubscriptionValidationFrequency(long value)
    {
        LogWrapper.d(TAG, "setSubscriptionValidationFrequency: " + value);

        subscriptionValidationFrequency = value;
    }

    /**
     * Determines whether the elgibility of the user should be checked with the webservice.
     * If the frequency is not set (default initial state), always return FALSE.
     * 
     * @return TRUE if the subscription needs to be validated
     */
    public boolean subscriptionNeedsValidation()
    {
        boolean result = false;

        if (subscriptionValidationFrequency == 0)
        {
            LogWrapper.w(TAG, "subscriptionNeedsValidation: frequency is not set, returning false");
        }
        else
        {
            long currentTime = new Date().getTime();

            LogWrapper.d(TAG, "subscriptionNeedsValidation: " + currentTime + " - " + subscriptionValidationTime + " >" + subscriptionValidationFrequency);

            // Example: a frequency of 3,600,000 ms with the last validation 4,000,000 ms ago gives
            // true; a never-validated time of 0 always gives true once a frequency is set.
            if (currentTime - subscriptionValidationTime > subscriptionValidationFrequency)
            {
                result = true;
            }
        }

        return result;
    }

    public void resetSubscriptionValidationTime()
    {
        // Stamps the current time in memory only; the next savePrefs call stores it.
        subscriptionValidationTime = new Date().getTime();

        LogWrapper.d(TAG, "resetSubscriptionValidationTime: " + subscriptionValidationTime);
    }

    public String getAmazonUserId()
    {
        return amazonUserId;
    }

    public void setAmazonUserId(String value)
    {
        amazonUserId = value;
    }

    public static boolean isAmazonApp()
    {
        Context context = getAppContext();
        boolean result = false;

        // True only when the licensing resource is not the first store name tested and the
        // marketplace resource equals the second, both compared ignoring case.
        if (context != null && !context.getString(R.string.licensing).equalsIgnoreCase("google"))
        {
            String marketplace = context.getString(R.string.marketplace);
            if (marketplace != null && marketplace.equalsIgnoreCase("amazon"))
            {
                result = true;
            }
        }

        return result;
    }
    
    public void updateAuthorizedInDocumentDetails(List<DocumentMetadata> metaDocs)
    {
        // For each metadata entry, the authorized flag is copied to the first live details object
        // with the same URL (case-sensitive); cleared references are skipped.
        if (metaDocs != null && documentDetailsRefs != null)
        {
            for (DocumentMetadata meta : metaDocs)
            {
                int i = 0;

                for (WeakReference<DocumentDetails> documentRef : documentDetailsRefs)
                {
                    if (documentRef.get() != null)
                    {
                        DocumentDetails doc = documentRef.get();

                        if (doc.getUrl().equals(meta.getUrl()))
                        {
                            doc.setAuthorized(meta.isAuthorized());
                            break;
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Keeps a weak reference to the document details unless details with the same url are already held.
     * 
     * @param doc
     */
    public void addDocumentDetails(DocumentDetails doc)
    {
        if (doc != null)
        {
            // The registry list is created lazily on the first registration.
            if (documentDetailsRefs == null)
            {
                documentDetailsRefs = new ArrayList<WeakReference<DocumentDetails>>();
            }
            
            LogWrapper.d(TAG, "addDocumentDetails adding " + doc.getUrl());
            
            int i = 0;

            // A live entry with the same URL, compared case-sensitively, means the first
            // registered object is kept and the new one is dropped.
            for (WeakReference<DocumentDetails> documentRef : documentDetailsRefs)
            {
                if (documentRef.get() != null)
                {
                    if (documentRef.get().getUrl().equals(doc.getUrl()))
                    {
                        return;
                    }
                }
                i++;
            }

            documentDetailsRefs.add(new WeakReference<DocumentDetails>(doc));
        }
    }

    public DocumentDetails getDocumentDetails(DocumentMetadata doc)
    {
        DocumentDetails result = null;
        
        // With no registry, null is returned even when the argument itself is a details object.
        if (documentDetailsRefs == null)
        {
            return result;
        }
        else if (doc instanceof DocumentDetails)
        {
            result = (DocumentDetails) doc;
            return result;
        }
        else 
        {            
            int i = 0;

            for (WeakReference<DocumentDetails> documentRef : documentDetailsRefs)
            {
                if (documentRef.get() != null)
                {
                    result = documentRef.get();
                    
                    // Matches on the int document id; the first live match wins.
                    if (result.getDocumentId() == doc.getDocumentId())
                    {
                        break;
                    }
                    
                    // Reset after each mismatch so that null is returned when no entry matches.
                    result = null;
                }
        
                i++;
            }
        }
        
        return result;
    }

    public DocumentDetails getDocumentDetails(String url)
    {
        DocumentDetails result = null;
        
        // Looks up by URL ignoring case; null or no match gives null.
        if (url == null)
        {
            return result;
        }
        
        if (documentDetailsRefs == null)
        {
            // A missing registry is created here, so later registrations append to it.
            documentDetailsRefs = new ArrayList<WeakReference<DocumentDetails>>();
            return result;
        }
        else
        {            
            int i = 0;

            for (WeakReference<DocumentDetails> documentRef : documentDetailsRefs)
            {
                if (documentRef.get() != null)
                {
                    result = documentRef.get();
                    
                    if (result.getUrl().equalsIgnoreCase(url))
                    {
                        break;
                    }
                    
                    result = null;
                }
        
                i++;
            }
        }
        
        return result;
    }

    public DocumentMetadata getDocumentMetadata(String url)
    {
        // Needs a loaded collection; otherwise there is nothing to search.
        if (url == null || collection == null)
        {
            return null;
        }

        // trim trailing slashes
        if (url.endsWith("/"))
        {
            // Removes one trailing slash, e.g. "/issue5/" becomes "/issue5".
            url = url.substring(0, url.length() - 1);
        }

        // strip off the url prefix
        if (url.contains(lorsaviaAppUrlPrefix))
        {
            url = "/" + url.substring(url.indexOf(lorsaviaAppUrlPrefix) + lorsaviaAppUrlPrefix.length(), url.length());
        }

        List<DocumentMetadata> docs = collection.getDocuments();
        for (DocumentMetadata doc : docs)
        {
            String docUrl = doc.getUrl();
            // Document URLs get the same trailing-slash trim, so "/issue5/" and "/issue5" match.
            if (docUrl.endsWith("/"))
            {
            	docUrl = docUrl.substring(0, docUrl.length() - 1);
            }

            // Compared ignoring case; the first matching document in collection order is returned.
            if (docUrl.equalsIgnoreCase(url))
            {
                return doc;
            }
        }

        return null;
    }

    public int getScrollPosition()
    {
        return scrollPosition;
    }

    public void setScrollPosition(int value)
    {
        scrollPosition = value;
    }

    public boolean isLoginStateChange()
    {
        return loginStateChange;
    }

    public void setLoginStateChange(boolean value)
    {
        loginStateChange = value;
    }
    
    public LorsaviaActivity getRequestingAuthorizationActivity()
    {
        return requestingAuthorizationActivity;
    }

    public void setRequestingAuthorizationActivity(LorsaviaActivity requestingAuthorizationActivity)
    {
        this.requestingAuthorizationActivity = requestingAuthorizationActivity;
    }

    public DocumentMetadata getGoBackToDocument()
    {
        return goBackToDocument;
    }

    public void setGoBackToDocument(DocumentMetadata goBackDocument)
    {
        this.goBackToDocument = goBackDocument;
    }

    public int getGoBackToPage()
    {
        return goBackToPage;
    }

    public void setGoBackToPage(int goBackToPage)
    {
        this.goBackToPage = goBackToPage;
    }

    public void addDownloadedDocumentId(int documentId)
    {
        if (downloadedDocumentIds == null)
        {
            downloadedDocumentIds = new HashSet<Integer>();
        }
        
        // A set, so a repeated id is stored once; the whole state is saved at once.
        downloadedDocumentIds.add(documentId);
        savePrefs();
    }

    public boolean isDocumentDownloaded(int documentId)
    {
        return ((downloadedDocumentIds) != null && (downloadedDocumentIds.contains(documentId)));
    }

    public void setCurrentDocumentViewed()
    {
        if (viewedDocumentIds == null)
        {
            viewedDocumentIds = new HashSet<Integer>();
        }
        
        // Uses the current document's id, so a current document must be set first; the change is
        // saved at once.
        viewedDocumentIds.add(currentDocument.getDocumentId());
        savePrefs();
    }

    public boolean isCurrentDocumentViewed()
    {
        // False when nothing has been viewed yet; otherwise checks the current document's id.
        return ((viewedDocumentIds) != null && (viewedDocumentIds.contains(currentDocument.getDocumentId())));
    }

    public boolean isSearchRequested()
    {
        LogWrapper.d(TAG, "isSearchRequested: " + searchRequested);

        return searchRequested;
    }

    public void setSearchRequested(boolean value)
    {
        LogWrapper.d(TAG, "setSearchRequested: " + value);

        searchRequested = value;
    }

    public boolean isPurchaseStateChange()
    {
        return purchaseStateChange;
    }

    public void setPurchaseStateChange(boolean value)
    {
        this.purchaseStateChange = value;
    }

    public boolean isGoogleRestoreRequested()
    {
        return googleRestoreRequested;
    }

    public void setGoogleRestoreRequested(boolean value)
    {
        this.googleRestoreRequested = value;
    }

    public static boolean isTablet()
    {
        return tablet;
    }

    public String getLorsaviaAppScheme()
    {
        return (collection == null ? "" : (lorsaviaAppScheme + collection.getCollection().replace("_", "") + "://"));
    }

    /**
     * Method to allow dynamic addition of a notification in the notification bar.
     *
     * @param payload The push notification data passed to the app.
     */
    public void sendNotification(Bundle payload) {
        // Only these two keys are passed on; a missing key becomes a null value and the defaults
        // below apply.
        Map<String, String> pushMessageMap = new HashMap<>();
        pushMessageMap.put("default", payload.getString("default"));
        pushMessageMap.put("custom_push_url", payload.getString("custom_push_url"));
        this.sendNotification(pushMessageMap);
    }

    /**
     * Method to allow dynamic addition of a notification in the notification bar.
     *
     * @param pushMessage the message from the server
     */
    public void sendNotification(Map<String, String> pushMessage) {
        // The resource message is used unless the payload carries a "default" text.
        String msg = getString(R.string.new_issue_default_message);

        String defaultMsg = pushMessage.get("default");
        if (defaultMsg != null) {
            msg = defaultMsg;
        }

        String customPushUrl = pushMessage.get("custom_push_url");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The stored context is this Application, so the cast gives the same shared state.
        LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
        CollectionMetadata collection = app.getCollection();
        String title = collection != null ? collection.getTitle() : "";

        // getIntentForNotification always returns an intent, falling back to the splash launcher.
        Intent intent = app.getIntentForNotification(customPushUrl);
        intent.putExtra(LorsaviaApplication.NOTIFICATION_MESSAGE, msg);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
        // delivers the latest message and URL.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.push_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg).setAutoCancel(true);


        mBuilder.setContentIntent(contentIntent);
        // Reusing NOTIFICATION_ID replaces an earlier notification instead of stacking a new one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public Intent getIntentForNotification(String customPushUrl)
    {
        Intent intent = null;

        // Without a URL, or when getIntentForUrl resolves nothing (unknown or inaccessible
        // document), the splash launcher intent below is used.
        if (customPushUrl != null) {
            intent = getIntentForUrl(customPushUrl);
        }

        if (intent != null)
        {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target to the front
            // instead of stacking a duplicate.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // Action MAIN with the LAUNCHER category makes the tap behave like starting the app
            // from the home screen.
            intent = new Intent(appContext, SplashActivity.class);

            // expected behavior when our app is launched directly from phone
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        return intent;
    }

    private Intent buildIntentForDocumentUrl(String url, LorsaviaActivity currentActivity, DocumentMetadata doc)
    {
        String articleId = null, pg = null, folio = null;

        try
        {
            // Parameter names match regardless of case; their values keep it.
            Map<String, List<String>> params = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            // Any failure while reading parameters leaves article id, page and folio null, and the
            // document's default view is chosen.
            params.putAll(currentActivity.getUrlParameters(url,true));
            // Only the first value of each parameter is used.
            if (params.containsKey("articleid"))
            {
                articleId = params.get("articleid").get(0);
            }
            if (params.containsKey("pg"))
            {
                pg = params.get("pg").get(0);
            }
            if (params.containsKey("folio"))
            {
                folio = params.get("folio").get(0);
            }
        }
        catch (Exception e)
        {
            // eat this one
            e.printStackTrace();
        }

        // The document becomes current before the intent is built, so the target activities read
        // it from here.
        if (doc != null)
        {
            setCurrentDocument(doc);
        }

        Intent intent;
        // An article id wins over page and folio and opens the article view with the stored
        // article id list.
        if (articleId != null)
        {
            intent = currentActivity.getArticleActivityIntent(articleId, false, articleIds, null);
        }
        else
        {
            // goes to TOC when no article or page specified and document type is NOT replica
            if (doc.isNonReplica() && doc.isHasArticles() && pg == null && folio == null)
            {
                // Table of contents: a non-replica document with articles and neither page nor
                // folio opens the article list, with the page reset to -1.
                setCurrentPage(-1);
                intent = currentActivity.getArticleListIntent(doc);
            } else {
                // Precedence is page, then folio, then -1, e.g. "?pg=12&folio=A" sets page 12 and
                // ignores the folio; a non-numeric page throws NumberFormatException.
                if (pg != null)
                {
                    setCurrentPage(Integer.parseInt(pg));
                }
                else
                {
                    if (folio != null)
                    {
                        // Only the folio is set; currentPage keeps its previous value.
                        setCurrentFolio(folio);
                    }
                    else
                    {
                        setCurrentPage(-1);
                    }
                }

                intent = currentActivity.getReplicaActivityIntent(doc);
            }
        }
        return intent;
    }

    public Intent getIntentForUrl(String customPushUrl)
    {
        Intent intent = null;
        Context context = getApplicationContext();

        DocumentMetadata doc = null;

        // The url keeps its case; only the keywords below are matched regardless of case.
        String link = customPushUrl;
        link = link.substring(getLorsaviaAppScheme().length());

        // Cutting the scheme may leave "http//"; the missing colon is restored.
        if (link.toLowerCase().startsWith("http//")) {
            link = "http://" + link.substring("http//".length());
        }

        // Links starting with "library", ignoring case, open the library.
        if (link.toLowerCase().startsWith("library"))
        {
            intent = new Intent(context, LibraryActivity.class);
        }
        else if (link.toLowerCase().startsWith("external/"))
        {
            // The rest of an external link is stored as browserUrl, which savePrefs also persists,
            // before the browser activity opens.
            String path = link.substring("external/".length());
            setBrowserUrl(path);
            intent = new Intent(context, BrowserActivity.class);
        }
        else
        {
            // Any other link is treated as a document path and given a leading slash.
            String path = link.startsWith("/") ? link : ("/" + link);

            // A query string is cut off for the document lookup only; the full link still goes to
            // buildIntentForDocumentUrl for its parameters.
            doc = getDocumentMetadata((path.indexOf('?') > 0) ? path.substring(0, path.indexOf('?')) : path);

            if (doc != null)
            {
                // An inaccessible document leaves the intent null, so the caller falls back to the
                // splash launcher.
                if (AuthenticationHelper.canAccessDocument(doc))
                {
                    LorsaviaTabActivity tabAct = getTabActivity();
                    // Needs a tab activity registered through setTabActivity; its current activity
                    // builds the target intents.
                    LorsaviaActivity currentActivity = (LorsaviaActivity) tabAct.getCurrentActivity();
                    intent = buildIntentForDocumentUrl(link, currentActivity, doc);
                }
            }
        }

        return intent;
    }

    public static MixpanelAPI getMixpanel()
    {
        Context context = getAppContext();
        // The token comes from resources; MixpanelAPI.getInstance returns the library's shared
        // instance for that token.
        String mixpanelToken = context.getString(R.string.mixpanelToken);

        LogWrapper.d(TAG, "Mixpanel Token " + mixpanelToken);

        return MixpanelAPI.getInstance(context, mixpanelToken);
    }

    public static String getPublicationName()
    {
        Context context = getAppContext();
        String publicationName = context.getString(R.string.publicationName);

        LogWrapper.d(TAG, "publicationName :" + publicationName);

        return publicationName;
    }

    /**
     *
     * @return Session ID to register with Mixpanel.  Returns existing session if still active.
     *  Generates a session ID if there is no existing session.
     */
    public String getSession()
    {
        // determine if in a prior session
        long now = new Date().getTime();
        // Idle time is measured from the last-active stamp that restorePrefs or an earlier call
        // left.
        long sinceActive = now - getSessionLastActive();

        synchronized (this)
        {
            // A new session starts when none exists or the idle time exceeds the limit, e.g. 40
            // idle minutes against a 30-minute limit.
            if (null == session || sinceActive > sessionMaxInactive)
            {
                // The id is the current epoch millis, a dash and 8 random characters; the count
                // and issue list are reset and the new id is saved.
                session = now + "-" + StringUtils.generateRandomString(8);
                sessionCount = 0;
                sessionContainsIssues = new ArrayList<String>();
                savePrefs();
            }
        }

        // Every call stamps activity, so any call to this method extends the current session.
        setSessionLastActive(now);

        return session;
    }

    public boolean isWebViewReloadNeeded(String url)
    {
        boolean result = false;
        if (url != null)
        {
            // A URL without the current "sessionId=<id>" needs a reload; the getSession call may
            // roll over the session and also counts as activity.
            String sessionStr = "sessionId=" + getSession();
            if (url.indexOf(sessionStr) < 0)
            {
                result = true;
            }
        }
        return result;
    }

    public int getIncrementedSessionCount()
    {

        // Kept in memory only; getSession resets it to 0 when a new session starts.
        return ++sessionCount;
    }

    public int getSessionCount()
    {
        return sessionCount;
    }

    public boolean sessionContainsCurrentIssue(boolean addToArray)
    {
        boolean result = false;

        // No current document or short title means nothing can be recorded, and false is returned.
        if (getCurrentDocument() == null || getCurrentDocument().getShortTitle() == null)
        {
            return result;
        }

        String curIssue = getCurrentDocument().getShortTitle();
        // A session restored from preferences keeps its id, but the list is only created by
        // getSession when a session starts, so it may still be null here.
        if (sessionContainsIssues == null)
        {
            // shouldn't happen
            sessionContainsIssues = new ArrayList<String>();
        }

        // Example: the first call with addToArray true records the issue and returns false; later
        // calls in the same session return true.
        if (sessionContainsIssues.contains(curIssue))
        {
            // already counted for this session
            result = true;
        }
        else if (addToArray)
        {
            sessionContainsIssues.add(curIssue);
        }

        return result;
    }

    /**
     * Store session id name.
     *
     * @param value Mixpanel session id
     */
    public void setSession(String value)
    {
        session = value;
    }

    public void setFirstSession(String value) { firstSession = value; };

    public boolean isFirstTimeUser() {
        // True when either id is missing or both match; false only after a later session replaced
        // the first stored one.
        if (session == null || firstSession == null || session.equals(firstSession)) {
            return true;
        } else {
            return false;
        }
    }
    public void setSessionLastActive(Long value)
    {
        // Set from getSession on each call and from restorePrefs only when the stored time is
        // newer.
        sessionLastActive = value;
    }

    public Long getSessionLastActive()
    {
        return sessionLastActive;
    }

    /**
     * Reads the notification message from the intent extras and clears it there.
     * @param intent
     * @return message if not null (and clear it out) or null if null
     */
    public String getAndClearNotificationMsg(Intent intent)
    {
        String msg = null;
        if ((intent != null) && (intent.getExtras() != null))
        {
            msg = intent.getExtras().getString(NOTIFICATION_MESSAGE);
            // getExtras returns a copy, so the intent itself is updated; blanking the extra stops
            // the same message being shown again, and later reads return "".
            intent.putExtra(NOTIFICATION_MESSAGE, ""); // set it to something harmless so we don't loop, looping was bad.
        }

        return msg;
    }

    public String[] getArticleIds()
    {
        return articleIds;
    }

    public void setArticleIds(String[] articleIds)
    {
        this.articleIds = articleIds;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files are installed here so their classes can load before onCreate runs.
        MultiDex.install(this);
    }

    public List<DocumentMetadata> getAllDocuments() {
        return allDocuments;
    }

    public void setAllDocuments(List<DocumentMetadata> allDocuments) {
        // Replaced only when nothing is held yet or the new list is larger, e.g. a held list of 10
        // is kept when a list of 8 or a null arrives.
        if (this.allDocuments == null ||
            (allDocuments != null && allDocuments.size() > this.allDocuments.size())) {
            this.allDocuments = allDocuments;
        }
    }
}
