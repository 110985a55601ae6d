/*
 * Shows one document's article navigator in a web view. Once the service binds, it fetches the
 * document's article list, collects the article ids, loads the navigator page and, when online,
 * downloads the articles behind a progress bar. The document is taken from the application and
 * kept, so a later call can tell whether the application has switched documents. Offline, it uses
 * cache files where they exist and registers a connectivity listener that reloads articles and the
 * navigator when the connection changes. Downloader callbacks drive the progress bar, and web view
 * callbacks clear loading or swap in the no-feeds view when the navigator page itself fails.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSArticleOperation;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.CachingWebViewClient;
import com.lorsavia.android.Whistler.util.Downloader;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class ArticleListActivity extends LorsaviaActivity implements ServiceDelegate, Downloader.DownloadListener {
    private static final String logTag = "ArticleListActivity";
    ListView articlesList;
    TextView noFeedsTextView;
    View noFeedsView;
    private LinkedList<ArticleData> articles;
    private DocumentMetadata currentDocument;
    Downloader downloader;
    ProgressBar progressBar;
    private String[] articleIds;
    private String inAppBannerLabel = "In-App Banner";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles);
        // The web view is shown at once while the list and no-feeds view start hidden; articles
        // load only after the service binds and calls serviceConnected.
        webView = (WebView) findViewById(R.id.webview_articles);
        webView.setVisibility(View.VISIBLE);
        articlesList = (ListView) findViewById(R.id.library_articles);
        articlesList.setVisibility(View.GONE);
        noFeedsView = findViewById(R.id.no_feeds);
        noFeedsTextView = (TextView) findViewById(R.id.no_feeds_textview);
        noFeedsView.setVisibility(View.GONE);
        doBindService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the application reports that the navigator URL needs reloading, the whole navigator
        // is rebuilt; otherwise only the article ids are refreshed from the list already held.
        if (((LorsaviaApplication) getApplication()).isWebViewReloadNeeded(url)) {
            showNavigator();
        } else {
            updateArticleIds(); // needed in some cases
        }
        if (isOffline())
            setProgressVisible(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Restores the tab activity's ad, which the connectivity listener hides when a connection
        // arrives.
        getLorsaviaApp().getTabActivity().setShowAd(true);
        super.onDestroy();
        Tracker.stopTimer();
    }

    @Override
    protected void onPause() {
        // Cancels the requests this screen queued and any running download before pausing.
        Tracker.stopTimer();
        if (lorsaviaService != null) {
            lorsaviaService.cancelRequests(this);
        }
        if (downloader != null) {
            downloader.cancelDownload();
        }
        super.onPause();
    }

    @Override
    public void serviceConnected() {
        if (isServiceBound()) {
            loadArticles();
        }
    }

    private synchronized void loadArticles() {
        // The identity check (==) only skips reloading when the application still holds the very
        // same document object and its articles have arrived (or there is no document). An unbound
        // service takes the same path, so no operation is queued without a service.
        if (((LorsaviaApplication) getApplication()).getCurrentDocument() == currentDocument
                && (articles != null || currentDocument == null) || !isServiceBound()) {
            updateArticleIds();
        } else {
            // Offline, the operation is built mainly to find its cache file name: it is queued
            // only when that file exists, and otherwise the navigator is loaded directly.
            if (isOffline()) {
                currentDocument = ((LorsaviaApplication) getApplication()).getCurrentDocument();
                WSArticleOperation op = WSArticleOperation.createArticleOperation(getBaseContext(), lorsaviaService,
                        this, currentDocument);
                String file = WSArticleOperation.getCacheFileName(op.getUrl(), op.getParamString());
                if (new File(file).exists()) {
                    if (lorsaviaService != null) {
                        lorsaviaService.addOperationToFrontOfQueue(op, this);
                    }
                } else {
                    loadNavigator();
                }
                LorsaviaActivity.ConnectivityListener connectionListener = new LorsaviaActivity.ConnectivityListener() {
                    // Captured when the listener is built inside the offline branch, so it starts
                    // true; the two callbacks flip it so the navigator reloads once per change of
                    // state rather than on every repeated event.
                    boolean wasOffline = isOffline();

                    @Override
                    public void onConnected() {
                        setLoading(true);
                        loadArticles();
                        // Back online, articles are requested again, the ad is hidden and the tab
                        // switches to online mode.
                        getLorsaviaApp().getTabActivity().setShowAd(false);
                        getLorsaviaApp().getTabActivity().switchToOnline();
                        if (wasOffline) {
                            loadNavigator();
                            wasOffline = false;
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        getLorsaviaApp().getTabActivity().switchToOffline();
                        if (!wasOffline) {
                            loadNavigator();
                            wasOffline = true;
                        }
                    }
                };
                // A new listener is registered on each offline pass through this method.
                registerConnectivityReceiver(connectionListener);
            } else {
                setLoading(true);
                currentDocument = ((LorsaviaApplication) getApplication()).getCurrentDocument();
                // For turnstyle documents the content-operation factory is used, with null and
                // true as its extra arguments; other documents get the plain article operation.
                WSArticleOperation op = isTurnstyle(currentDocument) ? WSArticleOperation
                        .createArticleContentOperation(getBaseContext(), lorsaviaService, this, currentDocument, null,
                                true) : WSArticleOperation.createArticleOperation(getBaseContext(), lorsaviaService,
                        this, currentDocument);
                if (lorsaviaService != null) {
                    lorsaviaService.addOperationToFrontOfQueue(op, this);
                } else {
                    setLoading(false);
                }
            }
        }
    }

    @Override
    public void didFailServiceOperation(WSBase responseData, int operationType) {
        // Failure only logs and clears loading; the navigator is not loaded and the articles keep
        // their previous value.
        LogWrapper.e(logTag, responseData.getMessage() + " : " + operationType);
        setLoading(false);
    }

    @Override
    public void didFinishServiceOperation(WSBase responseData, int operationType) {
        if (responseData != null) {
            switch (operationType) {
            case ServiceOperation.ARTICLE_ID:
                if (responseData instanceof ArticlesMetadata) {
                    // A response of another class leaves the earlier article list in place, and
                    // the ids and navigator are then refreshed from that older list if it exists.
                    articles = ((ArticlesMetadata) responseData).getArticles();
                }
                if (articles != null) {
                    updateArticleIds();
                    showNavigator();
                }
                break;
            default:
                break;
            }
        }
    }

    private synchronized void showNavigator() {
        // Ids are filled only when missing, and only after the navigator has been loaded;
        // downloads start only when online.
        loadNavigator();
        if (this.articleIds == null) {
            updateArticleIds();
        }
        if (!isOffline()) {
            startArticleDownload();
        }

    }

    @Override
    protected void updateArticleIds() {
        // With no article list yet nothing changes, so ids from an earlier call stay in place.
        if (this.articles != null) {
            // Screen tracking runs on every call, but only for DocumentDetails documents.
            if (currentDocument instanceof DocumentDetails) {
                Tracker.trackNavigatorScreen();
                Tracker.trackIssueDetailsView(currentDocument, ((DocumentDetails) currentDocument).getTitle());
            }
            // Ids are copied in list order into an array sized to the list, so three articles give
            // a three-element array, which is stored both here and in the application.
            String[] aids = new String[articles.size()];
            Iterator<ArticleData> iterator = articles.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                aids[i++] = iterator.next().getArticleId();
            }
            this.articleIds = aids;
            ((LorsaviaApplication) getApplicationContext()).setArticleIds(aids);
        }
    }

    @Override
    public boolean onSearchRequested() {
        LogWrapper.d(logTag, "onSearchRequested");
        boolean handled = false;

        // Offline, search is refused with a dialog and false is returned.
        if (!isOffline()) {
            LorsaviaApplication application = (LorsaviaApplication) getApplicationContext();
            if (application != null) {
                // search only the current issue
                application.setSearchEntireCollection(false);
            }
            handled = super.onSearchRequested();
        } else {
            showSearchOfflineDialog();
        }
        return handled;
    }

    private void loadNavigator() {
        if (currentDocument != null) {
            // Parameters are appended with '&' straight onto the navigator URL in a fixed order:
            // preview, version, replica, subscriber, session id, session count and session-issue
            // flag.
            url = currentDocument.getNavigatorUrl();
            if (!AuthenticationHelper.canAccessDocument(currentDocument)) {
                // Force navigator to show this as a preview
                url += "&preview=true";
            }
            // The version is added only when absent; if the package lookup fails, the URL goes out
            // without it.
            if (url.indexOf("version=") < 0) {
                try {
                    url += "&version=" + JSONServiceOperation.getVersion(getBaseContext());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (currentDocument.isReplica()) {
                url += "&replica=true";
            }

            LorsaviaApplication application = getLorsaviaApp();
            // The subscriber id is added only when one is set.
            if (application.getSubscriberId() != null) {
                url += "&subscriberId=" + application.getSubscriberId();
            }
            String sessionId = application.getSession();
            url += "&sessionId=" + sessionId;
            // The count sent is the value read before the increment call, whose result is not
            // used.
            int sessionCount = application.getSessionCount();
            url += "&sessionCount=" + sessionCount;
            application.getIncrementedSessionCount();

            // The first query only reads the flag; the second, passing true, records the issue in
            // the session as its comment says, so the flag sent reflects the state before this
            // load.
            boolean sessionContainsCurrentIssue = application.sessionContainsCurrentIssue(false);
            url += "&sessionIssue=" + (sessionContainsCurrentIssue ? "1" : "0");
            sessionContainsCurrentIssue = application.sessionContainsCurrentIssue(true); // update session with new
                                    // session issue

            CachingWebViewClient cachingClient = new CachingWebViewClient(currentDocument, articleIds, this);
            webView.setWebViewClient(cachingClient);
            webView.setWebChromeClient(new BrowserWebChromeClient(logTag));
            configureWebviewCache(webView);

            LogWrapper.i(logTag, "Load URL " + url);
            // Loading stays on until pageFinishedCallback clears it.
            setLoading(true);
            // Offline with a cached copy of this exact URL, the page comes from the cache;
            // otherwise, even offline, it is requested from the network.
            if (isOffline() && cachingClient.getCacheFile(url) != null)
                cachingClient.loadFromCache(url, webView);

            else
                webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // reset requesting activity
        Tracker.stopTimer();
        // Clears the activity waiting on authorization and makes the library tab current again
        // before leaving.
        getLorsaviaApp().setRequestingAuthorizationActivity(null);
        getLorsaviaApp().setCurrentTabId(LorsaviaApplication.LIBRARY_TAB_ID);
        super.onBackPressed();
    }

    private void setProgressVisible(int visibility) {
        // The kept bar is used when set, else the bar is found again. Hiding drops the kept
        // reference, so didFinishSingleDownload stops updating progress until startArticleDownload
        // looks the bar up again.
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        } else {
            findViewById(R.id.articles_progressbar).setVisibility(visibility);
        }
        if (visibility == View.GONE)
            progressBar = null;
        findViewById(R.id.articles_progressbar_text).setVisibility(visibility);
    }

    private void startArticleDownload() {
        progressBar = (ProgressBar) findViewById(R.id.articles_progressbar);
        // Non-replica documents hide the bar and download nothing.
        if (currentDocument!=null && currentDocument.isNonReplica()) // no need to download them
            setProgressVisible(View.GONE);
        else {
            downloader = new Downloader(currentDocument, this, this, lorsaviaService);
            // With no ids yet, no download starts and the bar is left as it was.
            if (articleIds != null) {
                // The returned count decides the case: zero, or being offline, hides the bar;
                // otherwise the maximum is set before the download starts, then the bar shows its
                // current progress.
                int articlesToDownload = downloader.downloadArticles(Arrays.asList(articleIds));
                if (!isOffline() && articlesToDownload > 0) {
                    progressBar.setMax(downloader.getMaxProgress());
                    downloader.startDownload();
                    setProgressVisible(View.VISIBLE);
                    progressBar.setProgress(downloader.getProgress());
                } else {
                    setProgressVisible(View.GONE);
                }
            }
        }
    }

    @Override
    public void didFinishSingleDownload() {
        // Progress updates are dropped once hiding has cleared the bar reference.
        if (downloader != null) {
            if (progressBar != null)
                progressBar.setProgress(downloader.getProgress());
        }

    }

    @Override
    public void didFinishAllDownloads() {
        setProgressVisible(View.GONE);
    }

    @Override
    public void didFailDownload() {
        setProgressVisible(View.GONE);
    }

    @Override
    public void pageFinishedCallback(WebView view, String url) {
        setLoading(false);
    }

    @Override
    public void pageReceivedErrorCallback(WebView view, String failingUrl) {
        // Only a failure of the navigator URL itself, and not of other resources it loads,
        // replaces the web view with the no-feeds view.
        if (url != null && failingUrl != null) {
            if (url.equals(failingUrl)) {
                noFeedsView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }
    }
}
