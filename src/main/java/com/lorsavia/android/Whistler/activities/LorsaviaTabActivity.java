/*
 * Hosts the app's main screen as a TabActivity with navigator, library and search tabs plus an
 * optional feeds tab, styling each tab button by hand and showing an advertisement strip in
 * portrait. onCreate builds the tabs and starts binding the background service. serviceConnected
 * then queues a one-item feed fetch, and its reply in didFinishServiceOperation decides whether
 * the feeds tab is added. The selected tab index is kept on the application object so onResume can
 * restore it, and onStart compares connectivity with the last check to switch the tab bar between
 * offline and online modes. Holding the library tab opens a code dialog that hashes the typed text
 * and compares it against fixed digests.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.ecommerce.PurchaseHelper;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.ServiceConnectionHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSFeedOperation;
import com.lorsavia.android.Whistler.util.AuditsHelper;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class LorsaviaTabActivity extends TabActivity implements ImageServiceDelegate, ServiceDelegate
{
    private static final String TAG = "LorsaviaTabActivity";

    /**
     * Hold time before a press on the library tab opens the code dialog: 8000 ms, that is 8
     * seconds of holding.
     */
    private static final int    CODE_DIALOG_DELAY_MS = 8000;

    /**
     * Static pixel sizes shared by every instance: navBarHeight is computed once by
     * calculateNavBarHeight and then reused, while dpUnit and tabPadding (1 dp and 8 dp in pixels)
     * are recomputed in each onCreate.
     */
    private static int           navBarHeight;
    private static int           dpUnit, tabPadding;

    ServiceConnectionHelper serviceConnectionHelper;
    private AdvertisementView adView = null;

    /**
     * Index of the library tab, used for the long-press listener and as the fallback tab in
     * onResume.
     */
    private final int startTab = LorsaviaApplication.LIBRARY_TAB_ID;
    /**
     * Set by codeDialogRunnable when the hold time runs out, so the matching ACTION_UP can be
     * consumed instead of selecting the tab.
     */
    private boolean codeDialogTriggered = false;
    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable, and
     * showDialog with it, run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable codeDialogRunnable = new Runnable() {
        public void run()
        {
            // Dialog id 1 is mapped to the enter-code dialog in onCreateDialog.
            codeDialogTriggered = true;
            showDialog(1);
        }
    };

    /**
     * Read only in serviceConnected; setShowAd changes it.
     */
    private boolean showAd = true;
    /**
     * Connectivity state seen at the last onCreate or onStart; onStart acts only when the current
     * state differs from it.
     */
    private boolean wasOffline;

    /**
     * Null until serviceConnected copies it from the helper, so calls made earlier, such as the
     * portrait ad setup in onCreate, receive null.
     */
    LorsaviaService lorsaviaService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogWrapper.d(TAG, "creating tabs ");
        setContentView(R.layout.main_tabs);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 1 dp and 8 dp converted to pixels and truncated; on a screen with density 2.0, dpUnit is
        // 2 and tabPadding is 16.
        dpUnit = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        tabPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

        final TabHost tabHost = getTabHost();

        // Tab for Navigator
        Intent navigatorIntent = new Intent().setClass(this, ArticleListActivity.class);
        // The order of addTab calls fixes the tab indices: navigator, library and search take the
        // first three, and the rest of the class addresses them through the application's tab id
        // constants.
        TabHost.TabSpec navigatorSpec = tabHost
                .newTabSpec("issues")
                .setIndicator(getString(R.string.navigator_tab),
                		getResources().getDrawable(R.drawable.ic_tab_navigator));
        navigatorSpec.setContent(navigatorIntent);
        tabHost.addTab(navigatorSpec);

        // Tab for Library
        Intent libraryIntent = new Intent().setClass(this, LibraryActivity.class);
        TabHost.TabSpec librarySpec = tabHost
                .newTabSpec("library")
                .setIndicator(getString(R.string.library_tab),
                		getResources().getDrawable(R.drawable.ic_tab_library));
        librarySpec.setContent(libraryIntent);
        tabHost.addTab(librarySpec);

        // Tab for Search
        Intent searchIntent = new Intent().setClass(this, SearchActivity.class);
        TabHost.TabSpec searchSpec = tabHost
                .newTabSpec("search")
                .setIndicator(getString(R.string.search_tab),
                		getResources().getDrawable(R.drawable.ic_tab_search));
        searchSpec.setContent(searchIntent);
        tabHost.addTab(searchSpec);

        // A long press on the library tab opens the enter code dialog
        tabHost.getTabWidget().getChildTabViewAt(startTab).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Captured before the switch resets the flag, so ACTION_UP can still report
                // whether the dialog already fired during this press.
                boolean returnValue = codeDialogTriggered;
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    codeDialogTriggered = false;
                    handler.removeCallbacks(codeDialogRunnable);
                    // Any pending callback is removed first, so only one timer runs per press.
                    handler.postDelayed(codeDialogRunnable, CODE_DIALOG_DELAY_MS);
                    break;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(codeDialogRunnable);
                    codeDialogTriggered = false;
                    // Returning true after the dialog fired consumes the release, so the tab is
                    // not also selected; in every other case false lets the tab's normal handling
                    // run.
                    return returnValue;
                case MotionEvent.ACTION_CANCEL:
                    codeDialogTriggered = false;
                    handler.removeCallbacks(codeDialogRunnable);
                }
                return false;
            }
        });



        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                ((LorsaviaApplication)getApplication()).setCurrentTabId(getTabHost().getCurrentTab());

                TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);

                // Closes any soft keyboard left open by the previous tab's screen.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

                // Hides the button at index 0 after every tab change; the tab itself stays in the
                // host.
                tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);

                // Search and feeds screens never show an ad. Other tabs ask for a new one only
                // once the service is bound, because getLorsaviaService is null before then.
                if(tabId != null && (tabId.equals("search") || tabId.equals("feeds"))) {
                    if(adView != null) adView.setVisibility(View.GONE);
                } else {
                    if(adView != null && isServiceBound()) adView
                            .getNewAdvertisement(getLorsaviaService());
                }
                // Restyles all buttons so the newly selected one gets white text and the others
                // grey.
                styleTabs(tabHost);
            }
        });

        // The feeds tab is added here only when an earlier feed check left the flag at 1;
        // otherwise didFinishServiceOperation may add it once the feed reply arrives.
        if(((LorsaviaApplication)getApplication()).getFeedsEnabled() == 1) {
            addFeedsTab();
        }

        final TabWidget tabWidget = tabHost.getTabWidget();
        styleTabs(tabHost);

        for(View view : tabWidget.getTouchables()) {
            view.setBackgroundColor(Color.BLACK);
        }

        tabHost.getCurrentTabView().setSelected(true);

        // Make the bottom strip invisible to get cleaner Nav Bar
        try {
            // Calls setStripEnabled by reflection. If that fails, the catch replaces the private
            // bottom strip drawables with an empty drawable instead. Every failure in the fallback
            // is swallowed, leaving the strip as it was.
            Method setStripEnabled = tabWidget.getClass().getDeclaredMethod("setStripEnabled",
                    Boolean.TYPE);
            setStripEnabled.invoke(tabWidget, false);
        } catch (Exception e) {
            try {
                Field leftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
                Field rightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
                // setAccessible is needed because these fields are private to TabWidget.
                if (!leftStrip.isAccessible()) {
                    leftStrip.setAccessible(true);
                }
                if (!rightStrip.isAccessible()) {
                    rightStrip.setAccessible(true);
                }
                leftStrip.set(tabWidget, getResources().getDrawable(R.drawable.empty));
                rightStrip.set(tabWidget, getResources().getDrawable(R.drawable.empty));
            } catch (NoSuchFieldException ex) {
            } catch (Exception ex) {
            }
        }

       // Make sure we show the ad for the initially selected screen
       if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
       {
           // The ad view is only looked up in portrait, so in landscape adView stays null and
           // every ad call in this class is skipped.
           adView = (AdvertisementView)findViewById(R.id.ad_switcher);
           if(adView != null) {
               // The service argument is null here, because lorsaviaService is set only in
               // serviceConnected, after the binding started below.
               adView.initAdvertisementView(null, getLorsaviaService(), this);
           }
       }

        // Bind the Lorsavia Service
        serviceConnectionHelper = new ServiceConnectionHelper(this);
        // lorsaviaService stays null until serviceConnected runs.
        serviceConnectionHelper.doBindService();

        ((LorsaviaApplication)getApplicationContext()).setTabActivity(this);


        // Masks out the size bits of screenLayout; small and normal sizes compare at or below
        // SCREENLAYOUT_SIZE_NORMAL, so only large and extra-large screens keep free rotation.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            // lock small and normal screens into portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        }

        // Seeds the offline flag so that the onStart following onCreate acts only if connectivity
        // changed in between.
        wasOffline = isOffline();
    }

    @Override
    protected void onResume()
    {
         super.onResume();

         // When already bound, every resume runs serviceConnected again, re-queuing the feed
         // check, the audit upload and the product list request.
         if(serviceConnectionHelper != null && serviceConnectionHelper.isServiceBound())
         {
             serviceConnected();
         }

         LorsaviaApplication app = ((LorsaviaApplication)getApplication());
         app.restorePrefs();

         TabHost tabHost = getTabHost();
         int tabid = ((LorsaviaApplication)getApplication()).getCurrentTabId();
         // A stored id of -1, or one not below the button count, falls back to the library tab;
         // for example, a stored 3 with only three buttons (no feeds tab) selects startTab.
         if(tabid != -1 && (tabid < tabHost.getTabWidget().getChildCount())) {
             tabHost.setCurrentTab(tabid);
         } else tabHost.setCurrentTab(startTab);

         // Make sure we show the ad for the current activity
         if(adView != null)
         {
             // Same rule as the tab-change listener: search and feeds hide the ad, and any other
             // screen requests a fresh one, with a null service if binding has not finished.
             if(getCurrentActivity() instanceof SearchActivity ||
                     getCurrentActivity() instanceof FeedsActivity)
             {
                 adView.setVisibility(View.GONE);
             } else {
                 adView.getNewAdvertisement(getLorsaviaService());
             }
         }

         // Passes what getAndClearNotificationMsg returns for the launching intent to Tracker.
         Tracker.trackPushNotificationEngaged(((LorsaviaApplication)getApplication()).getAndClearNotificationMsg(getIntent()));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        LorsaviaApplication app = ((LorsaviaApplication)getApplication());
        app.savePrefs();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The helper is created in onCreate, so it is non-null here for an activity that got past
        // onCreate.
        serviceConnectionHelper.doUnbindService();
    }

    @Override
    public void serviceConnected()
    {
        LogWrapper.d(TAG, "serviceConnected");

        lorsaviaService = serviceConnectionHelper.getLorsaviaService();

        // Queues a feed request with batch size 1 at the front of the service queue; the feed
        // reply is handled in didFinishServiceOperation, which adds the feeds tab or clears the
        // feeds flag.
        WSFeedOperation op = WSFeedOperation.createFeedOperationWithBatchSize(getBaseContext(), lorsaviaService, this, 1);
        lorsaviaService.addOperationToFrontOfQueue(op, this);

        // Make sure we show the ad for the current activity
        if(showAd && adView != null)
        {
            // The ad is shown only for screens other than search and feeds, and only while showAd
            // is true.
            if(!(getCurrentActivity() instanceof SearchActivity) &&
               !(getCurrentActivity() instanceof FeedsActivity))
            {
                adView.showAdvertisement(getLorsaviaService(), this);
            }
        }

        // See if any audits were saved during offline use and need to be uploaded
        LogWrapper.d(TAG, "check if any audits need uploading...");
        AuditsHelper ah = new AuditsHelper(this, lorsaviaService);
        ah.uploadOfflineAudits();

        CollectionMetadata coll = ((LorsaviaApplication)getApplicationContext()).getCollection();
        // The product list is requested only when the stored collection uses in-app purchase
        // authentication.
        if(AuthenticationHelper.hasInAppPurchaseAuthentication(coll, true))
        {
            PurchaseHelper.getInstance().requestProductList(lorsaviaService, this, getBaseContext());
        }
    }

    @Override
    public void serviceDisconnected()
    {
    }

    public boolean isServiceBound()
    {
        // False also before onCreate has created the helper.
        if(serviceConnectionHelper != null && serviceConnectionHelper.isServiceBound())
            return true;
        else return false;
    }

    @Override
    public void didFailServiceOperation(WSBase content,
                                        int operation) {
        LogWrapper.e(TAG, "service operation failed ");
    }

    @Override
    public void didFinishServiceOperation(WSBase content,
                                          int operation) {
        LogWrapper.d(TAG, "service operation finished " + operation);

        // A collection reply shows the devices-cleared toast, a feed reply is the feed check, a
        // subscriber reply queues a collection fetch, and a product list only logs. Any other code
        // is ignored.
        switch(operation)
        {
            // Reply to a collection request, such as the one queued in the SUBSCRIBER_ID case
            // below; it only shows a toast.
            case ServiceOperation.COLLECTION_ID:
                Toast.makeText(LorsaviaTabActivity.this, "Devices were cleared.", Toast.LENGTH_SHORT).show();
                break;

            case ServiceOperation.FEED_ID:
                if(content instanceof FeedMetadata)
                {
                    LinkedList<FeedData> feeds = ((FeedMetadata)content).getFeeds();
                    // A missing or empty list clears the flag but leaves an existing feeds tab in
                    // place.
                    if(feeds == null || feeds.isEmpty())
                    {
                        ((LorsaviaApplication)getApplication()).setFeedsEnabled(0);
                    } else
                    {
                        // Checked before the flag is set to 1, so a repeated non-empty reply, or
                        // one arriving after onCreate already added the tab, does not add a second
                        // feeds tab.
                        if(((LorsaviaApplication)getApplication()).getFeedsEnabled() != 1)
                        {
                            addFeedsTab();
                        }
                        ((LorsaviaApplication)getApplication()).setFeedsEnabled(1);
                    }
                }
                break;
                
            case ServiceOperation.SUBSCRIBER_ID:
                // Queues the collection fetch at the front of the queue, ahead of work already
                // waiting.
                WSCollectionOperation wsCollectionOp = WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this);
                lorsaviaService.addOperationToFrontOfQueue(wsCollectionOp, this);
                break;

            case ServiceOperation.PRODUCT_LIST_ID:
                LogWrapper.e(TAG, "The productlist is already being setup in library activity");
                break;
        }
    }


    /**
     * Appends the feeds tab after the three fixed tabs, so it takes the next index, then repeats
     * the black background and styling that onCreate applies to the other buttons. Callers avoid
     * duplicates by checking the feeds flag or the button count first.
     */
    public void addFeedsTab()
    {
        TabHost tabHost = getTabHost();

        // Tab for Feeds
        Intent feedsIntent = new Intent().setClass(getBaseContext(), FeedsActivity.class);
        TabHost.TabSpec feedsSpec = tabHost
                .newTabSpec("feeds")
                .setIndicator(getString(R.string.feeds_tab),
                		getResources().getDrawable(R.drawable.ic_tab_feeds));
        feedsSpec.setContent(feedsIntent);
        tabHost.addTab(feedsSpec);

        for(View view : tabHost.getTabWidget().getTouchables())
        {
            view.setBackgroundColor(Color.BLACK);
        }
        styleTabs(tabHost);
   }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Only a change since the last check acts: offline after online calls switchToOffline,
        // online after offline calls switchToOnline, and an unchanged state does nothing.
        boolean offline = isOffline();
        if(offline && !wasOffline)
            switchToOffline();
        else if(!offline && wasOffline)
            switchToOnline();
        // Connectivity is read again after the switch, and that value is stored for the next
        // onStart.
        wasOffline = isOffline();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    ///
    /// WSImageView Delegate
    ///

    @Override
    public void didFailLoadingImage(String url, WSImageView view)
    {
        LogWrapper.e(TAG, "loading image operation failed " + url);
    }

    @Override
    public void didFinishLoadingImage(String url, WSImageView view)
    {
        LogWrapper.d(TAG, "loading image operation succeeded: " + url);

    }

    public LorsaviaService getLorsaviaService()
    {
        return lorsaviaService;
    }

    public void showSearch()
    {
        getTabHost().setCurrentTab(LorsaviaApplication.SEARCH_TAB_ID);
    }

    /**
     * Each tab button must be a RelativeLayout; any other indicator layout would throw
     * ClassCastException at the cast below.
     */
    private void styleTabs(TabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();
        tabHost.getTabWidget().setPadding(0, 0, 0, 0);

        for(int x = 0;x < tabWidget.getChildCount();x++)
        {
            RelativeLayout cv = (RelativeLayout)tabWidget.getChildAt(x);
            setUpTabButton(cv);
        }

    }

    @Override
    public boolean onSearchRequested() {
        LorsaviaApplication app = (LorsaviaApplication)getApplicationContext();

        if(app != null)
        {
            app.setSearchRequested(true);
        }
        ((LorsaviaApplication)getApplication()).setCurrentTabId(LorsaviaApplication.SEARCH_TAB_ID);
        return true;
    }

    /**
     * Expects the icon at child 0 and the label at child 1 of the button; other layouts fail the
     * casts.
     */
    public void setUpTabButton(RelativeLayout cv) {

        cv.setPadding(0, 0, 0, 0);

        ImageView imgv = (ImageView)cv.getChildAt(0);
        TextView  txtv = (TextView)cv.getChildAt(1);

        // The selected button's label is white, and every other label is grey (0xFF666666).
        if (cv.isSelected()) {
            txtv.setTextColor(Color.WHITE);
        }
        else {
            txtv.setTextColor(0xFF666666);
        }

        txtv.setPadding(0, 0, 0, dpUnit);

        //workaround to get text below tab icons, as we can't just set a property in XML or at runtime
        if (navBarHeight <= 0) {
            calculateNavBarHeight( txtv );
        }

        imgv.setPadding(0, tabPadding, 0, dpUnit*2);

        // Every button gets the same fixed height, so the icon and the label below it fit inside.
        cv.getLayoutParams().height = navBarHeight;
    }

    /**
     * Sums the library icon's intrinsic height, the label text size, tabPadding and 5 dp. At
     * density 2.0, with an icon of 96 px and text of 24 px, this gives 96 + 24 + 16 + 10 = 146 px.
     */
    public void calculateNavBarHeight(TextView  txtv) {
        navBarHeight = getResources().getDrawable(R.drawable.ic_tab_library).getIntrinsicHeight();
        navBarHeight += (int) txtv.getTextSize();
        navBarHeight += tabPadding;
        navBarHeight += dpUnit * 5; // padding of the overall tab and relative layout
    }




    public void openBrowser(String url)
    {
        Intent intent = null;
        //handle special urls
        if (url.startsWith("market://"))
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            LogWrapper.i(TAG, "launching market activity");
        }
        // handle normal urls
        if(null == intent)
        {
            intent = new Intent(this, BrowserActivity.class);
            ((LorsaviaApplication)getApplication()).setBrowserUrl(url);
            LogWrapper.i(TAG, "launching browser activity ");
        }

        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Id 1 is the enter-code dialog. The Activity creates it once and keeps it, so state for
        // each showing is set in onPrepareDialog.
        switch(id) {
        case 1:
        {
            dialog = createEnterCodeDialog();
            break;
        }
        default:
        {
            dialog = super.onCreateDialog(id);
        }
        }
        return dialog;
    }

    /**
     * Builds the code dialog. Its OK handler either returns from staging to live, or hashes the
     * typed text and picks an action by comparing the digest with fixed values. Cancel just closes
     * the dialog.
     */
    private Dialog createEnterCodeDialog()
    {
        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.enter_code_dialog, null);
        final LorsaviaTabActivity activity = this;
        Dialog enterCodeDialog = new AlertDialog.Builder(LorsaviaTabActivity.this)
            .setTitle(R.string.enter_code_dialog_title)
            .setView(dialogView)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String toastString = null;
                    // In staging, OK means go live: no code is read, the flag is cleared, and the
                    // app restarts from SplashActivity.
                    if(JSONServiceOperation.isStaging())
                    {
                        toastString = "Reverted to using live.";
                        JSONServiceOperation.setIsStaging(false);
                        Intent intent = new Intent(activity, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        EditText enterCode = (EditText)dialogView.findViewById(R.id.enter_code_edit);
                        // The text is trimmed and lowercased before hashing, so case and
                        // surrounding spaces do not matter; only the MD5 digest is compared.
                        String codeOrIssue = enterCode.getText().toString().trim().toLowerCase();
                        String md5 = StringUtils.getMD5(codeOrIssue);
                        if(
                                md5.equals("ee7a3f1e08a55f9ef2f721b809129f69") ||
                                md5.equals("ef95ba0ecf33e053dddabdcff54ae88c")
                          )
                        {
                            LogWrapper.d(TAG, "Accepted, changing to use staging");
                            // Switches to staging, stores the typed code so onPrepareDialog shows
                            // it next time, and restarts from SplashActivity.
                            JSONServiceOperation.setIsStaging(true);
                            ((LorsaviaApplication)getApplication()).setEnterCodeDialogCode(codeOrIssue);
                            Intent intent = new Intent(activity, SplashActivity.class);
                            startActivity(intent);
                            finish();
                            toastString = "Accepted, changed to use staging.";
                        }
                        else if(
                                md5.equals("275c74140224026380b29b2412d25121") ||
                                md5.equals("dcaa9fd4f23aaf0c29f540becf35b46f")
                          )
                        {
                            // Throws out of the click handler on purpose; the exception is not
                            // caught here, so the app crashes.
                            throw(new RuntimeException("Test crash"));
                        }
                        else if(
                                md5.equals("eb55e0bea721a7ac401312b0322ec30d") ||
                                md5.equals("e07d6712509aee59c4ad199ffca9c759")
                                )
                        {
                            toastString = "ttydevice is no longer supported. Uninstall/reinstall the app instead.";
                        }
                        else if(md5.equals("94a08da1fecbb6e8b46990538c7b50b2"))
                        {
                            // troubleshooting code ... give details needed to find device
                            StringBuilder sb = new StringBuilder();

                            LorsaviaApplication app = (LorsaviaApplication)getApplication();
                            // The version stays empty if getVersion throws.
                            String version = "";
                            try {
                                version = JSONServiceOperation.getVersion(activity);
                            }
                            catch(Exception e) {}

                            String publicationName = LorsaviaApplication.getPublicationName();
                            String platform = LorsaviaApplication.isAmazonApp() ? "Amazon" : "Google";
                            String mfgr = Build.MANUFACTURER + " " + Build.MODEL + " - " + Build.VERSION.RELEASE;
                            sb.append("Publication Name : " + publicationName + "\n");
                            sb.append("App Version : " + version + "\n");
                            sb.append("Push Token : " + app.getPushToken() + "\n");
                            sb.append("Device Id : " + app.getStoredDeviceId() + "\n");
                            sb.append("Subscriber Id : " + app.getSubscriberId() + "\n");
                            sb.append("Platform : " + platform + "\n");
                            sb.append("Platform Info : " + mfgr  );

                            // A final copy, so the Copy listener below can read it.
                            final String summary = sb.toString();

                            Dialog alert = new AlertDialog.Builder(LorsaviaTabActivity.this)
                                    .setTitle(R.string.enter_code_dialog_title)
                                    .setMessage(sb.toString())
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("Copy", new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Copy puts the summary on the clipboard with an empty
                                            // label.
                                            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("", summary);
                                            clipboard.setPrimaryClip(clip);
                                        }
                                    })
                                    .create();
                            alert.show();

                            // No toast is shown, because the details alert already gives the
                            // result.
                            toastString = null;
                        }
                        else
                        {
                            toastString = "Invalid password!";
                        }
                    }

                    // Every branch that sets a message shows it here, after any restart call.
                    if(null != toastString)
                        Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, null).create();

        return enterCodeDialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case 1:
        {
            LogWrapper.d(TAG, "show dialog");
            // Refreshes the kept dialog on each showing: the field shows the last accepted code,
            // is disabled while staging, and the OK button is relabelled to go live in staging.
            EditText enterCodeEdit = (EditText)dialog.findViewById(R.id.enter_code_edit);
            String codeOrIssue = ((LorsaviaApplication)getApplication()).getEnterCodeDialogCode();
            enterCodeEdit.setText(codeOrIssue);
            enterCodeEdit.setEnabled(!JSONServiceOperation.isStaging());
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(JSONServiceOperation.isStaging() ? R.string.enter_code_dialog_go_live : R.string.alert_dialog_ok);
            break;
        }
        }
        super.onPrepareDialog(id, dialog);
    }

    public void switchToOffline()
    {
        // Offline mode moves only the buttons' selection to tab 0; the shown screen stays, so the
        // screen whose connectivity listener called this, such as the library, stays resumed and
        // still hears the connection return. It removes only the feeds button at index 3, while
        // the tab host itself keeps that tab.
        getTabWidget().setEnabled(false);
        getTabWidget().setCurrentTab(LorsaviaApplication.NAVIGATOR_TAB_ID);
        // More than three buttons means the feeds button is present at FEEDS_TAB_ID.
        if(getTabWidget().getTabCount() > 3)
        {
            getTabWidget().removeView(getTabWidget().getChildTabViewAt(LorsaviaApplication.FEEDS_TAB_ID));
        }
    }

    public void switchToOnline()
    {
        // The tab bar stays disabled while serviceConnected re-queues the feed check, the audit
        // upload and the product list request, then is enabled again.
        getTabWidget().setEnabled(false);
        serviceConnected();
        getTabWidget().setEnabled(true);
        // Re-adds the feeds tab when the flag says feeds exist and the button count is three or
        // fewer, as after switchToOffline removed the feeds button.
        if(((LorsaviaApplication)getApplication()).getFeedsEnabled() == 1
                && getTabWidget().getTabCount() <= 3)
        {
            addFeedsTab();
        }
    }

    public AdvertisementView getAdView() {
        return adView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(null != getTabHost())
        {
            // Only the library tab reacts. The activity hosted under the current tab tag is cast
            // to LibraryActivity and asked to show its issues again, so this depends on the stored
            // tab id matching the tab actually shown.
            int tabIdValue = ((LorsaviaApplication)getApplication()).getCurrentTabId();

            if(tabIdValue == LorsaviaApplication.LIBRARY_TAB_ID)
            {
                String tabId = getTabHost().getCurrentTabTag();
                Activity tabActivity = getLocalActivityManager().getActivity(tabId);
                ((LibraryActivity) tabActivity).showIssues();
            }
        }
    }

    public boolean isOffline()
    {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network, or one that is neither connected nor connecting, counts as offline.
        return networkInfo == null || !networkInfo.isConnectedOrConnecting();
    }

    public void setShowAd(boolean isShown) {
        showAd = isShown;
    }
}
