/*
 * Shows a web page of feeds inside a tab, or a "no feeds" view while the device is offline. On
 * creation and on each service connection, showFeeds registers a connectivity listener and then
 * either loads the page or shows the offline view. loadFeeds adds standard query arguments to the
 * collection's feed URL and loads it only when the page shown differs. The loading indicator is
 * turned on before a load and turned off by the page-finished and service callbacks. The ad banner
 * is hidden while this screen is resumed, and ads are re-enabled when it is destroyed.
 */
package com.lorsavia.android.Whistler.activities;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.BrowserWebViewClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class FeedsActivity extends LorsaviaActivity implements ServiceDelegate {

   private static final String TAG = "FeedsActivity";
   private static final int thumbWidth = 89;
   private static final int thumbHeight = 67;
   private int paddingDp = 12;
   private int textSizeDp = 12;
   /**
    * Unicode horizontal ellipsis, appended by truncateText after cutting the text.
    */
   private char ellipsis = 0x2026;
   String[] feedNames;
   /**
    * Filled from the display metrics in onCreate and used by truncateText to turn dp padding and
    * text size into pixels.
    */
   private float density, scaledDensity;
   LinearLayout feedLayout;
   View noFeedsView;
   /**
    * Three states: null until the first connectivity callback, then true or false. The listener
    * acts only when the state changes, so repeated callbacks do not switch tabs again.
    */
   Boolean offline = null;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.feeds);

      webView = (WebView) findViewById(R.id.webview_feeds);
      webView.setVisibility(View.VISIBLE);
      feedLayout = (LinearLayout) findViewById(R.id.feed_layout);

      noFeedsView = findViewById(R.id.no_feeds);
      noFeedsView.setVisibility(View.GONE);

      DisplayMetrics dmetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
      density = dmetrics.density;
      scaledDensity = dmetrics.scaledDensity;

      // Bind first so that serviceConnected can call showFeeds again when the service is ready.
      doBindService();
      showFeeds();

   }

   @Override
   protected void onStart() {
      super.onStart();
      Tracker.trackFeedNavigatorScreen();

   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onResume() {
      super.onResume();
      AdvertisementView adView = this.getLorsaviaApp().getTabActivity().getAdView();
      if(adView != null) {
         adView.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onDestroy() {
      this.getLorsaviaApp().getTabActivity().setShowAd(true);
      super.onDestroy();
   }

   @Override
   public void serviceConnected() {
      showFeeds();
   }

   public void serviceDisConnected() {
   }

   private synchronized void showFeeds() {
      // onConnected calls showFeeds again, which registers another listener and reloads the page
      // if needed. Ads are turned off on every switch back to online.
      registerConnectivityReceiver(new ConnectivityListener() {
         @Override
         public void onConnected() {
            if (offline == null || offline == true) {
               showFeeds();
               FeedsActivity.this.getLorsaviaApp().getTabActivity().setShowAd(false);
               FeedsActivity.this.getLorsaviaApp().getTabActivity().switchToOnline();
               offline = false;
            }
         }

         @Override
         public void onDisconnected() {
            if (offline == null || offline == false) {
               getLorsaviaApp().getTabActivity().switchToOffline();
               offline = true;
            }
         }
      });

      // Offline swaps in the no-feeds view and skips loadFeeds, so no URL is requested.
      if (this.isOffline()) {
         noFeedsView.setVisibility(View.VISIBLE);
         webView.setVisibility(View.GONE);
      } else {
         noFeedsView.setVisibility(View.GONE);
         webView.setVisibility(View.VISIBLE);
         loadFeeds();
      }

   }

   @Override
   public void didFailServiceOperation(WSBase response, int opNumber) {
      setLoading(false);
   }

   @Override
   public void didFinishServiceOperation(WSBase response, int opNumber) {
       setLoading(false);
   }

   /**
    * Nothing happens when the application has no collection yet.
    */
   private void loadFeeds() {
      LorsaviaApplication app = (LorsaviaApplication) getApplication();

      if (app.getCollection() != null) {
         String urlString = app.getCollection().getFeedsNavigationUrl();
         Map<String, String> argsMap = JSONServiceOperation.addStandardArguments(
               this.getApplicationContext(), null,
                                    false,
                                    true
         );

         StringBuilder sb = new StringBuilder();
         // The separator keeps any existing query. For example, a URL without a query plus {a="1
         // 2"} becomes "?a=1%202&", and the trailing "&" is then cut off.
         if (urlString.contains("?")) {
            sb.append("&");
         } else {
            sb.append("?");
         }
         for (String key : argsMap.keySet()) {
            sb.append(key).append("=").append(Uri.encode(argsMap.get(key))).append("&");
         }
         // With an empty argument map this removes the lone "?" or "&", so the URL is left
         // unchanged.
         sb.deleteCharAt(sb.length() - 1);

         String url = urlString + sb.toString();
         String currentUrl = webView.getUrl();
         // Comparing with the WebView's current URL stops a reconnect or service callback from
         // reloading the same page.
         if (currentUrl != null && currentUrl.equals(url)) {
            LogWrapper.d(TAG, "feed view already loaded");
         } else {
            webView.setWebViewClient(new BrowserWebViewClient(this));
            webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            WebSettings settings = webView.getSettings();
            settings.setAppCachePath(appCachePath);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            LogWrapper.i(TAG, "Load URL " + url);
            // Cleared in pageFinishedCallback.
            setLoading(true);
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
         }
      }
   }

   private String truncateText(String text, int columns) {

      // The column width minus padding on both sides and 2 extra pixels. For example, width 960, 2
      // columns and density 2 give 480 - 24*2 - 2 = 430. columns must not be zero.
      int lineWidth = feedLayout.getWidth() / columns - Math.round(this.paddingDp * density)
            * 2 - 2;

      Paint paint = new Paint();
      paint.setTextSize(textSizeDp * scaledDensity);
      paint.setTypeface(Typeface.DEFAULT_BOLD);

      // If the layout is not measured yet, the width is not positive and the text is returned
      // whole.
      if (lineWidth > 0) {
         // breakText returns how many leading characters fit within lineWidth at the bold scaled
         // text size.
         int breakIndex = paint.breakText(text, true, lineWidth, null);

         if (breakIndex < text.length()) {
            // leave room for ellipses
            breakIndex -= 2;
            text = text.substring(0, breakIndex) + ellipsis;
         }
      }

      return text;
   }

   @Override
   public boolean onSearchRequested() {
      // Returning true reports the search as handled without ever opening the search UI.
      return true;
   }

   @Override
   public void onBackPressed() {
      LorsaviaApplication app = (LorsaviaApplication) getApplication();
      // Back switches to the library tab instead of finishing this activity.
      app.setCurrentTabId(LorsaviaApplication.LIBRARY_TAB_ID);
      openTabs();
   }

   @Override
   public void pageFinishedCallback(WebView view, String url) {
      setLoading(false);

   }
}
