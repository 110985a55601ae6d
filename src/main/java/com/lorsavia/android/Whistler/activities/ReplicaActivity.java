package com.lorsavia.android.Whistler.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.adapters.LandscapePageAdapter;
import com.lorsavia.android.Whistler.adapters.PageAdapter;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSArticleOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSPagesOperation;
import com.lorsavia.android.Whistler.touch.ZoomTouchListener;
import com.lorsavia.android.Whistler.util.AuditsHelper;
import com.lorsavia.android.Whistler.util.Downloader;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.PopupHelper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.ImageGallery;
import com.lorsavia.android.Whistler.widgets.LinkView;
import com.lorsavia.android.Whistler.widgets.ReplicaMenuView;
import com.lorsavia.android.Whistler.widgets.TextActivesButton;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Shows an issue as page images in a gallery, with tappable link overlays, media and popup icons,
 * a text button, a seek-bar menu and a background download of the issue. issueDocument starts as
 * whatever the application holds and is replaced by DocumentDetails once they arrive; many methods
 * cast it to DocumentDetails, so they must not run before that swap.
 */
public class ReplicaActivity extends SecureActivity implements ImageServiceDelegate, ServiceDelegate, Downloader.DownloadListener, ImageGallery.ImageGalleryDelegate, ReplicaMenuView.ReplicaDelegate, TextActivesButton.TextActivesDelegate
{
    private final static String TAG = "ReplicaActivity";

    public static final String MOBILE_IMG = "/mobile/";
    public static final String MOBILE_IMG2 = "/mobile2/";
    /**
     * updatePreview swaps the first MOBILE_TN2 segment of a thumbnail URL for MOBILE_TN when
     * useTnFallback is true.
     */
    public static final String MOBILE_TN = "/mobile_tn/";
    public static final String MOBILE_TN2 = "/mobile_tn2/";

    /**
     * Fed by the touch listener on every LinkView, so a fling that starts on a link still pages
     * the gallery through GestureListener instead of becoming a click.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureListener());
    DocumentMetadata issueDocument;
    ProgressBar progressBar;
    PageAdapter pageAdapter;
    /**
     * Null until a PAGES_ID reply arrives; onResume, serviceConnected and the DOCUMENT_ID branch
     * all treat null as the signal to request pages.
     */
    PagesMetadata pagesMetadata;
    /**
     * A gallery adapter position, not a page number; pageAdapter maps it to one or more pages
     * through getPagesForPosition and getPageNumberForPosition.
     */
    int pagePosition;
    /**
     * Reset to false by every requestPages call and set true by the ARTICLE_ID reply;
     * startIssueDownload does nothing until this and pagesMetadata are both set.
     */
    boolean articlesLoaded;
    ImageGallery pageGallery;
    private TextActivesButton textActivesButton;
    private FrameLayout mediaLayout;
    private FrameLayout linksLayout;
    /**
     * Stays null until articles are loaded; updateTextButtonState treats null as no text for every
     * page.
     */
    private List<String> articleIds;
    private AuditsHelper auditsHelper;
    private ReplicaMenuView menuView;
    private SeekBar seekBar;
    /**
     * Measured once from the window size in showPages while still zero, then reused to size pages
     * and to clamp media icon positions.
     */
    private int viewHeight;
    private int viewWidth;

    /**
     * Page numbers whose links request is still outstanding for the position on screen;
     * showPagePosition replaces the list and handlePagesResult removes numbers as replies arrive.
     */
    private List<Integer> pendingLinkPages;
    /**
     * First page number of the position whose links were last requested; flashLinks only runs when
     * it matches the page at pagePosition.
     */
    private int currentPageNumber = 0;

    private Downloader downloader;
    private boolean useTnFallback = false;
    /**
     * True while an internal link jump animates the seek bar; it stops gallery selections from
     * reaching showPagePosition and stops flashLinks.
     */
    private boolean selectionSuppressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Clears cached images before the layout is built so earlier pages are not shown;
        // doBindService then leads to serviceConnected.
        ImageServiceOperation.clearImageCache();
        init();
        doBindService();
    }

    /**
     * Inflates the layout and picks issueDocument: the application's current document when it is
     * already DocumentDetails, else cached details for it, else the plain metadata while details
     * are requested. Runs again from onConnected after connectivity returns.
     */
    public void init()
    {
        setContentView(R.layout.replica);
        // The freshly inflated layout no longer holds the old menu, so these are cleared and
        // createMenuView builds a new menu inside the new layout.
        menuView = null;
        seekBar = null;

        textActivesButton = (TextActivesButton) findViewById(R.id.replica_text_actives);
        textActivesButton.setTextActivesDelegate(this);
        mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
        linksLayout = (FrameLayout) findViewById(R.id.links_layout);

        DocumentMetadata currentDocument = ((LorsaviaApplication) getApplication()).getCurrentDocument();
        DocumentMetadata documentFromApp = currentDocument;
        if (!(currentDocument instanceof DocumentDetails))
        {
            documentFromApp = ((LorsaviaApplication) getApplication()).getDocumentDetails(currentDocument);
            if (documentFromApp == null)
            {
                LogWrapper.w(TAG, "Need to wait a moment until we get documentDetails");

                // show an empty spinner while we wait
                setLoading(true);
                requestDocumentDetails(currentDocument);
                // The plain metadata is kept meanwhile; the DOCUMENT_ID reply replaces it with the
                // details.
                documentFromApp = currentDocument;
            }
        }
        issueDocument = documentFromApp;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Tracker.trackReplicaScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results of launched activities are only logged.
        LogWrapper.d(TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cleared so that a suppression still set from a link jump does not keep blocking
        // showPagePosition and flashLinks after returning to the screen.
        selectionSuppressed = false;

        // Pages are fetched again when the application moved to another document or none are held;
        // unbound, the request waits for serviceConnected. Otherwise the gallery is rebuilt from
        // the held pagesMetadata.
        if (((LorsaviaApplication) getApplication()).getCurrentDocument() != issueDocument || pagesMetadata == null)
        {
            if (isServiceBound())
            {
                requestPages();
            }
        }
        else if (isServiceBound() && pagesMetadata != null)
        {
            setLoading(true);
            showPages();
        }
        // No download runs offline, so the progress bar and its label are hidden.
        if (isOffline())
        {
            setProgressVisibility(View.GONE);
        }
    }

    @Override
    public void serviceConnected()
    {
        // Details are requested first when missing; the pages request then comes from the details
        // result, because showPages needs DocumentDetails.
        auditsHelper = new AuditsHelper(this, lorsaviaService);
        if (!(issueDocument instanceof DocumentDetails))
        {
            requestDocumentDetails(issueDocument);
        }
        else if (pagesMetadata == null)
        {
            requestPages();
        }
    }

    /**
     * Shows the spinner, registers a reconnect listener when connectivityReceiver is null, and, if
     * access is allowed, queues the pages request at the front and the articles request at the
     * back. Without access it starts login and finishes this activity.
     */
    synchronized private void requestPages()
    {
        setLoading(true);
        // The check keeps a second listener from being registered while connectivityReceiver is
        // set.
        if (connectivityReceiver == null)
        {
            LogWrapper.d(TAG, "getDocumentPages");
            //
            // Request the pages again once network connectivity returns.
            //
            registerConnectivityReceiver(new ConnectivityListener()
            {
                @Override
                public void onConnected()
                {
                    // init rebuilds the layout and issueDocument before the pages are requested
                    // again.
                    init();
                    requestPages();

                    getLorsaviaApp().getTabActivity().setShowAd(false);
                    getLorsaviaApp().getTabActivity().switchToOnline();
                }

                @Override
                public void onDisconnected()
                {
                    getLorsaviaApp().getTabActivity().switchToOffline();
                }
            });
        }
        if (lorsaviaService == null)
        {
            lorsaviaService = getLorsaviaService();
        }
        if (lorsaviaService != null)
        {

            if (!AuthenticationHelper.canAccessDocument(issueDocument))
            {
                createLogin(issueDocument);
                finish();
            }
            else
            {
                // Prefers the application's current details, falling back to its current metadata
                // so the pages request still has a document.
                issueDocument = ((LorsaviaApplication) getApplication()).getCurrentDocumentDetails();
                if (issueDocument == null)
                {
                    issueDocument = ((LorsaviaApplication) getApplication()).getCurrentDocument();
                }
                if (issueDocument != null)
                {
                    WSPagesOperation wsOperation = WSPagesOperation.createPagesOperation(getBaseContext(), lorsaviaService, this, issueDocument, this);
                    // Front of the queue, so the pages reply comes ahead of work already queued,
                    // including the articles request queued just after.
                    lorsaviaService.addOperationToFrontOfQueue(wsOperation, this);

                    // Reset before the new articles request so a download started from showPages
                    // waits for the new article list.
                    articlesLoaded = false;
                    requestArticles();
                }
            }
        }
    }

    @Override
    public void didFailServiceOperation(WSBase result, int methodId)
    {
        switch (methodId)
        {
            case ServiceOperation.PAGES_ID:
                // we couldn't get the image for some reason
                addImageUnavailable();
                break;
            default:
                break;
        }
        setLoading(false);

    }

    /**
     * Removes every child of replica_layout, including the gallery and any menu view, and puts a
     * centered message in their place.
     */
    public void addImageUnavailable()
    {
        TextView text = new TextView(this);
        text.setText(getString(R.string.image_unavailable_long));
        text.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        viewLayout.gravity=Gravity.CENTER;
        text.setLayoutParams(viewLayout);
        FrameLayout layout = (FrameLayout) findViewById(R.id.replica_layout);
        layout.removeAllViews();
        layout.addView(text);
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int methodId)
    {
        // A null reply is ignored and the spinner is left as it was.
        if (result == null)
        {
            return;
        }

        switch (methodId)
        {
            case ServiceOperation.PAGES_ID:
                // A reply that is not PagesMetadata keeps the pages held before, and showPages
                // still runs when there are some.
                if (result instanceof PagesMetadata)
                {
                    pagesMetadata = (PagesMetadata) result;
                }
                if (pagesMetadata != null)
                {
                    showPages();
                    // auditsHelper is created in serviceConnected, which comes before any reply
                    // here.
                    auditsHelper.sendAudit(issueDocument, isOffline());
                }
                setLoading(false);
                break;
            case ServiceOperation.ARTICLE_ID:
                if (result instanceof ArticlesMetadata)
                {
                    ArticlesMetadata articles = (ArticlesMetadata) result;
                    // The ids come first because updateTextButtonState treats a null list as no
                    // text; rerunning it now enables the button for the position already shown.
                    setArticleIds(articles.getArticles());
                    articlesLoaded = true;
                    if (pageAdapter != null)
                    {
                        updateTextButtonState(pageAdapter.getPagesForPosition(pagePosition));
                    }
                    if (!isOffline())
                    {
                        // Whichever of showPages and this reply comes second starts the download;
                        // for example, when pages arrive first startIssueDownload returns early
                        // until articlesLoaded turns true here.
                        startIssueDownload();
                    }
                }
                break;
            case ServiceOperation.PAGE_LINKS_ID:
                handlePagesResult(result);
                break;
            //
            // Document details
            //
            case ServiceOperation.DOCUMENT_ID:
                // Both details and plain metadata replies count; a plain reply is resolved to
                // cached details.
                if (result instanceof DocumentMetadata)
                {
                    DocumentDetails document = null;
                    if (result instanceof DocumentDetails)
                    {
                        document = (DocumentDetails) result;
                    }
                    else
                    {
                        // When the reply is only metadata, the details held for it are looked up;
                        // issueDocument can then be null, and addDocumentDetails is handed that null.
                        document = getLorsaviaApp().getDocumentDetails((DocumentMetadata) result);
                    }
                    issueDocument = document;
                    //
                    // Add to the global hash
                    //
                    ((LorsaviaApplication) getApplicationContext()).addDocumentDetails(document);
                    setLoading(false);
                    // Pages are requested only after the details are in place, because building
                    // the gallery casts issueDocument to DocumentDetails.
                    if (pagesMetadata == null)
                    {
                        requestPages();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads only the first page in a links reply. A page number not in pendingLinkPages belongs to
     * a position no longer shown and adds nothing; exceptions are printed and swallowed.
     */
    private void handlePagesResult(WSBase result)
    {
        try
        {
            // WSPageLinks data - populate the links
            if (linksLayout != null)
            {
                if (result instanceof PagesMetadata)
                {
                    PagesMetadata metadata = (PagesMetadata) result;
                    PageMetadata page = metadata.getPages().get(0);
                    int pageNumber = page.getPageNumber();
                    if (pendingLinkPages.contains(pageNumber))
                    {
                        // An Integer object makes List.remove(Object) run; remove(int) would treat
                        // the page number as an index.
                        pendingLinkPages.remove(new Integer(pageNumber));
                        addLinkViews(page);
                    }
                    // Links flash once every page of the position has replied and the current
                    // image is loaded; if the image loads later, didFinishLoadingImage does the
                    // flashing.
                    if (pendingLinkPages.size() == 0)
                    {// flash when we have all the links
                        WSImageView imageView = getCurrentImageView();
                        if (imageView != null && imageView.isLoaded())
                        {
                            flashLinks();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds one transparent LinkView per link, placed at the link's raw coordinates;
     * updateLinkPositions later rescales them. Links whose target starts with "javascript" are
     * skipped.
     */
    private void addLinkViews(PageMetadata page)
    {
        List<LinkData> links = null;
        // The link set must match the adapter chosen by orientation in showPages, since
        // coordinates differ between the portrait and landscape layouts.
        if (isPortraitOrientation())
        {
            links = page.getLinks();
        }
        else
        {
            links = page.getLandscapeLinks();
        }
        // add links in reverse order
        for (int i = links.size() - 1; i >= 0; i--)
        {
            final LinkData linkData = links.get(i);

            final String link = linkData.getLink();
            // A null link is kept: it stands for a jump within this issue through destPageNumber.
            if (link == null || !link.startsWith("javascript"))
            {
                LinkView view = new LinkView(this);
                view.setLinkData(linkData);

                FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                viewLayout.gravity = Gravity.TOP | Gravity.LEFT;
                // Raw page coordinates: x=10, y=20, x2=110, y2=70 give margins 10 and 20 and a 100
                // by 50 view until updateLinkPositions rescales it.
                viewLayout.leftMargin = linkData.getX();
                viewLayout.topMargin = linkData.getY();
                viewLayout.width = linkData.getX2() - linkData.getX();
                viewLayout.height = linkData.getY2() - linkData.getY();
                view.setLayoutParams(viewLayout);

                // Fully transparent, so only the yellow background set in flashLinks is ever seen.
                view.setBackgroundColor(Color.argb(0, 255, 255, 0));
                view.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // When the detector reports a fling the touch is consumed and no click
                        // fires; otherwise the view handles it and onClick can run.
                        return gestureDetector.onTouchEvent(event);
                    }
                });

                // Looks the folio up by page number minus one, so pages are expected in order with
                // page n at index n-1.
                final String folio = pagesMetadata.getPages().get(page.getPageNumber() - 1).getFolio();
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if (link != null)
                            {
                                // A non-null map is treated as a link into another document; its
                                // url, page and optional folio keys are read.
                                Map<String, String> mapUrl = getInterIssueLinkUrl(link);
                                if (mapUrl != null)
                                {
                                    Tracker.trackClickedLink(issueDocument, link, folio, null, null);
                                    DocumentMetadata newDoc = getLorsaviaApp().getDocumentMetadata(mapUrl.get("url"));
                                    // Saves the current document and page so onBackPressed can
                                    // return to them.
                                    getLorsaviaApp().setGoBackToDocument(issueDocument);
                                    getLorsaviaApp().setGoBackToPage(getLorsaviaApp().getCurrentPage());
                                    // A page value that does not parse throws
                                    // NumberFormatException, caught at the end of onClick.
                                    int page = Integer.parseInt(mapUrl.get("page"));
                                    getLorsaviaApp().setCurrentPage(page);
                                    getLorsaviaApp().setCurrentPage(Integer.parseInt(mapUrl.get("page")));
                                    if (mapUrl.containsKey("folio"))
                                    {
                                        getLorsaviaApp().setCurrentFolio(mapUrl.get("folio"));
                                    }
                                    openReplica(newDoc);
                                }
                                else
                                {
                                    // External links open in the browser only online.
                                    if (!isOffline())
                                    {
                                        Tracker.trackClickedLink(issueDocument, link, folio, null, null);
                                        openBrowser(link);
                                    }
                                    else
                                    {
                                        showOfflineWarning();
                                    }
                                }
                            }
                            else
                            {
                                final int destPageNumber = linkData.getDestPageNumber();

                                LogWrapper.d(TAG, "going to page " + destPageNumber);
                                // A negative destination means no page to go to, and the tap does
                                // nothing.
                                if (destPageNumber >= 0)
                                {
                                    // The menu is opened so the seek bar can visibly step to the
                                    // destination.
                                    openOptionsMenu();

                                    final int pagePosition = pageAdapter.getPositionForPageNumber(destPageNumber);
                                    // Direction compares the target position with the seek bar's
                                    // zero-based page; for example progress 3 and target position
                                    // 8 step forward by 1.
                                    final int step = (pagePosition > seekBar.getProgress() ? 1 : -1);
                                    // Suppression stops each intermediate gallery selection from
                                    // loading links and media.
                                    selectionSuppressed = true;
                                    ((LorsaviaApplication) getApplication()).setCurrentPage(pageAdapter.getPageNumberForPosition(pagePosition));

                                    pageGallery.setSelection(pagePosition);
                                    // Each message moves the seek bar by one step and reposts
                                    // itself after 1 ms until progress equals pagePosition - 1;
                                    // with progress 3 and position 8 it passes 4, 5, 6 and 7, then
                                    // takes the final branch.
                                    Handler handler = new Handler()
                                    {
                                        @Override
                                        public void handleMessage(Message msg)
                                        {
                                            if (seekBar.getProgress() != (pagePosition - 1))
                                            {
                                                int progress = seekBar.getProgress() + step;
                                                seekBar.setProgress(progress);
                                                sendEmptyMessageDelayed(1, 1);
                                            }
                                            else
                                            {
                                                closeOptionsMenu();
                                                hideOptionsMenu();

                                                // showPagePosition then overwrites this with the
                                                // first page number of the position.
                                                currentPageNumber = destPageNumber;
                                                selectionSuppressed = false;
                                                pageGallery.setVisibility(View.VISIBLE);
                                                // Marks the selection as user made so
                                                // showPagePosition stores the page in the
                                                // application.
                                                pageGallery.setUserChangedSelection(true);
                                                pageGallery.setSelection(pagePosition);
                                                showPagePosition(pagePosition);
                                            }
                                        }

                                        ;
                                    };
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                linksLayout.addView(view);
            }
        }
    }

    /**
     * A null list leaves the previous ids; otherwise ids are kept in article order and later
     * passed to openArticle.
     */
    private void setArticleIds(LinkedList<ArticleData> articles)
    {
        if (articles != null)
        {
            List<String> ids = new ArrayList<String>();
            for (ArticleData article : articles)
            {
                ids.add(article.getArticleId());
            }
            articleIds = ids;
        }
    }

    /**
     * Builds the gallery adapter from pagesMetadata and selects the start page: the stored folio
     * first, then the stored page, then the document's initial page. This is
     * what first shows the pages. It needs issueDocument to be DocumentDetails.
     */
    synchronized private void showPages()
    {
        Rect rect = LorsaviaApplication.getWindowSize(ReplicaActivity.this);
        // Kept once nonzero, so later calls reuse the first measurement.
        if (viewHeight == 0)
        {
            viewHeight = rect.bottom - rect.top;
        }
        if (viewWidth == 0)
        {
            viewWidth = rect.right - rect.left;
        }
        LogWrapper.d(TAG, "showPages viewWidth " + viewWidth + " viewHeight " + viewHeight);

        pageGallery = (ImageGallery) findViewById(R.id.pages_gallery);
        // Portrait and landscape use different adapters, and addLinkViews and addMediaViews choose
        // matching data sets by the same orientation test.
        if (isPortraitOrientation())
        {
            pageAdapter = new PageAdapter(pagesMetadata, this, lorsaviaService, LorsaviaApplication.getStatusBarHeight(this), pageGallery, viewWidth, viewHeight);
        }
        else
        {
            pageAdapter = new LandscapePageAdapter(pagesMetadata, this, lorsaviaService, LorsaviaApplication.getStatusBarHeight(this), pageGallery, viewWidth, viewHeight);
        }

        pageGallery.setAdapter(pageAdapter);

        int currentPageNumber = ((LorsaviaApplication) getApplication()).getCurrentPage();
        String currentFolio = ((LorsaviaApplication) getApplication()).getCurrentFolio();
        // A stored folio wins over the stored page; for example folio A3 matching page 5 gives
        // page 5, clears the folio and stores page 5 as current.
        if (currentFolio != null)
        {
            for (PageMetadata page : pagesMetadata.getPages())
            {
                if (currentFolio.equalsIgnoreCase(page.getFolio()))
                {
                    currentPageNumber = page.getPageNumber();
                    ((LorsaviaApplication) getApplication()).setCurrentFolio(null);
                    ((LorsaviaApplication) getApplication()).setCurrentPage(currentPageNumber);
                    break;
                }
            }
        }
        // A page below 1, such as the 0 set by onBackPressed, falls back to the document's initial
        // page.
        if (currentPageNumber < 1)
        {
            if (issueDocument == null)
            {
                issueDocument = (DocumentDetails) ((LorsaviaApplication) getApplication()).getCurrentDocument();
            }
            currentPageNumber = ((DocumentDetails) issueDocument).getInitialPage();
        }
        if (seekBar != null)
        {
            // The seek bar is zero-based: 24 pages give a range of 0 to 23, and page 5 sets
            // progress 4.
            seekBar.setMax(((DocumentDetails) issueDocument).getNumPages() - 1);
            seekBar.setProgress(currentPageNumber - 1);
        }
        Tracker.trackIssueReplicaView(((DocumentDetails) issueDocument).getTitle());
        pagePosition = pageAdapter.getPositionForPageNumber(currentPageNumber);
        pageGallery.setSelection(pagePosition);

        pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // Selections without a view, or during a link jump, are ignored.
                if (!selectionSuppressed && v != null)
                {
                    showPagePosition(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // The download still waits here until the articles have loaded.
        if (!isOffline())
        {
            startIssueDownload();
        }
        setLoading(false);
    }

    /**
     * Loads everything for one gallery position: stored page, text button, media icons, link
     * requests, seek bar and tracking. Exceptions are printed and swallowed.
     */
    private void showPagePosition(final int position)
    {
        try
        {
            // The first and last positions are never shown as pages; selection moves with
            // animation to 1 or count - 2, for example position 11 of 12 goes to 10, and the
            // listener fires again.
            if (position == 0)
            {
                pageGallery.setSelection(1, true);
            }
            else if (position > pageGallery.getCount() - 2)
            {
                pageGallery.setSelection(pageGallery.getCount() - 2, true);
            }
            else
            {
                // Only user-made selections are stored as the application's current page.
                if (pageGallery.isUserChangedSelection())
                {
                    final int pageNumber = pageAdapter.getPageNumberForPosition(position);
                    ((LorsaviaApplication) getApplication()).setCurrentPage(pageNumber);
                }

                pagePosition = position;
                List<PageMetadata> pages = pageAdapter.getPagesForPosition(position);

                updateTextButtonState(pages);
                addMediaViews(pages);
                hideOptionsMenu();
                updateImageList(position);

                int pageNumber = pages.get(0).getPageNumber();

                if (linksLayout != null)
                {
                    // Running flash animations are cleared before the views are removed.
                    linksLayout.clearAnimation();
                    for (int i = 0; i < linksLayout.getChildCount(); i++)
                    {
                        View view = linksLayout.getChildAt(i);
                        if (view instanceof LinkView)
                        {
                            view.clearAnimation();
                        }
                    }
                    linksLayout.removeAllViews();

                    currentPageNumber = pageNumber;
                    // A new list drops the pages still pending for the previous position, so their
                    // late replies are ignored by handlePagesResult.
                    pendingLinkPages = new LinkedList<Integer>();
                    for (PageMetadata page : pages)
                    {
                        int page2 = page.getPageNumber();
                        pendingLinkPages.add(page2);
                        // send the links request off for processing
                        WSPageLinksOperation wsOperation = WSPageLinksOperation.createPageLinksOperation(getBaseContext(), lorsaviaService, this, issueDocument, page2, pageAdapter);
                        lorsaviaService.addOperationToFrontOfQueue(wsOperation, this);
                    }
                }

                if (seekBar != null && pages != null)
                {
                    if (pages.size() > 0)
                    {
                        // Progress is the first page number minus one, matching the seek bar's
                        // zero-based range.
                        seekBar.setProgress(pageNumber - 1);
                    }
                }

                Tracker.trackIssuePageView(issueDocument, pages);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs both pagesMetadata and articlesLoaded. downloadIssue returns the amount to fetch; only
     * online and above zero is the download started and the bar shown, so an issue already fully
     * held shows nothing.
     */
    private void startIssueDownload()
    {
        progressBar = (ProgressBar) findViewById(R.id.replica_progressbar);
        if (pagesMetadata != null && articlesLoaded)
        {
            TextView textView = (TextView) findViewById(R.id.replica_progressbar_text);
            textView.setText(R.string.downloading);
            downloader = new Downloader(issueDocument, this, this, lorsaviaService);

            int docDownloadSize = downloader.downloadIssue(articleIds, pagesMetadata.getPages(), pageAdapter);
            if (!isOffline() && docDownloadSize > 0)
            {
                downloader.startDownload();
                progressBar.setMax(downloader.getMaxProgress());
                setProgressVisibility(View.VISIBLE);
                progressBar.setProgress(downloader.getProgress());
            }
        }
    }


    /**
     * Also shows or hides the progress label. GONE drops the progressBar reference, so
     * didFinishSingleDownload stops updating it until startIssueDownload finds the bar again.
     */
    private void setProgressVisibility(int visibility)
    {
        if (progressBar == null)
        {
            progressBar = (ProgressBar) findViewById(R.id.replica_progressbar);
        }
        if (progressBar != null)
        {
            progressBar.setVisibility(visibility);
        }
        if (visibility == View.GONE)
        {
            progressBar = null;
        }
        View textView = findViewById(R.id.replica_progressbar_text);
        if (textView != null)
        {
            textView.setVisibility(visibility);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Ads are shown again when leaving; requestPages turned them off after a reconnection.
        getLorsaviaApp().getTabActivity().setShowAd(true);
        ImageGallery gallery = (ImageGallery) findViewById(R.id.pages_gallery);
        if (gallery != null)
        {
            gallery.destroyDrawingCache();
        }
        // State is cleared on teardown.
        pagesMetadata = null;
        issueDocument = null;

        super.onDestroy();
    }


    @Override
    protected void onStop()
    {
        // The audits helper was created in serviceConnected and is closed on each stop.
        if (auditsHelper != null)
        {
            auditsHelper.close();
        }
        super.onStop();
        Tracker.stopTimer();

    }

    @Override
    protected void onPause()
    {
        // Pending requests and the download are cancelled here; on return, onResume re-requests or
        // rebuilds, and showPages starts the download again if the articles are still loaded.
        ImageServiceOperation.clearImageCache();
        if (lorsaviaService != null)
        {
            lorsaviaService.cancelRequests(this);
        }
        if (downloader != null)
        {
            downloader.cancelDownload();
        }

        super.onPause();
        if (menuView != null)
        {
            menuView.setVisibility(View.GONE);
        }
        Tracker.stopTimer();
    }

    /**
     * Taps are not consumed here.
     */
    @Override
    public boolean didTapImage(MotionEvent event)
    {
        return false;
    }

    // ImageServiceDelegate methods

    @Override
    public void didFailLoadingImage(String imageUrl, WSImageView imageView)
    {
        // A page image failure also hides the download progress.
        setProgressVisibility(View.GONE);
    }

    @Override
    public void didFinishLoadingImage(String imageUrl, WSImageView imageView)
    {
        try
        {
            // check that this is the current image page before we flash
            WSImageView curImageView = getCurrentImageView();
            // Only the gallery's current image triggers a flash, with whatever links have been
            // added so far.
            if (curImageView != null && curImageView == imageView)
            {
                flashLinks();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // OPTIONS MENU METHODS
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the custom bottom menu view the first time and reports the menu as handled.
        createMenuView();
        return true;
    }

    /**
     * Builds the bottom menu once per layout: hidden, black, anchored to the bottom of
     * replica_layout, with a seek bar whose thumbnail preview follows dragging and whose release
     * selects the chosen page in the gallery.
     */
    private void createMenuView()
    {
        if (menuView == null)
        {
            menuView = new ReplicaMenuView(this);
            FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            viewLayout.bottomMargin = 0;
            viewLayout.gravity = Gravity.BOTTOM;
            menuView.setLayoutParams(viewLayout);
            menuView.setVisibility(View.GONE);

            View view = menuView.findViewById(R.id.replica_bottom_menu);
            if (view != null)
            {
                view.setBackgroundColor(Color.argb(255, 0, 0, 0));
            }

            FrameLayout layout = (FrameLayout) findViewById(R.id.replica_layout);
            layout.addView(menuView);

            seekBar = (SeekBar) menuView.findViewById(R.id.replica_seek_bar);
            if (seekBar != null)
            {
                if (issueDocument instanceof DocumentDetails)
                {
                    seekBar.setMax(((DocumentDetails) issueDocument).getNumPages() - 1);
                }
                if (pageGallery != null)
                {
                    int currentPagePosition = pageGallery.getSelectedItemPosition();
                    // Position 0 is never shown as a page, so it leaves progress unchanged.
                    if (currentPagePosition > 0)
                    {
                        final int pageNumber = pageAdapter.getPageNumberForPosition(currentPagePosition);
                        seekBar.setProgress(pageNumber - 1);
                    }
                }
                final View preview = menuView.findViewById(R.id.replica_seek_preview);
                final WSImageView thumb = (WSImageView) menuView.findViewById(R.id.replica_seek_thumb);
                final TextView text = (TextView) menuView.findViewById(R.id.replica_seek_page);
                thumb.setMaxHeight(thumb.getHeight());
                thumb.setMaxWidth(thumb.getWidth());
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumb.initialize(this, null);
                thumb.setService(lorsaviaService);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags load previews; programmatic steps from a link jump do
                        // not.
                        if (fromUser)
                        {
                            updatePreview(preview, thumb, text, seekBar);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        if (pagesMetadata != null)
                        {
                            updatePreview(preview, thumb, text, seekBar);
                        }
                    }

                    public void updatePreview(View preview, WSImageView thumb, TextView text, SeekBar seekBar)
                    {
                        if (pagesMetadata != null)
                        {
                            try
                            {
                                preview.setVisibility(View.VISIBLE);
                                int progress = seekBar.getProgress();
                                // Progress doubles as the list index: progress p shows the
                                // thumbnail and folio of page p+1.
                                PageMetadata metadata = pagesMetadata.getPages().get(progress);
                                String tn_url;
                                tn_url = metadata.getTnImage();
                                if (useTnFallback)
                                {
                                    tn_url = StringUtils.replace(tn_url, MOBILE_TN2, MOBILE_TN, 1);
                                }
                                String curUrl = thumb.getImageUrl();
                                // The thumbnail is reloaded only when its URL changes, not on each
                                // progress tick over the same page.
                                if (curUrl == null || !curUrl.equals(tn_url))
                                {
                                    thumb.reset();
                                    thumb.setImageUrl(tn_url);
                                    thumb.loadImage(tn_url);
                                    text.setText(metadata.getFolio());

                                    LogWrapper.d(TAG, "loading " + tn_url);

                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        if (pageGallery != null && pagesMetadata != null)
                        {
                            // Progress p maps to page p+1 and then to its gallery position; the
                            // selection is marked user made so showPagePosition stores it.
                            int newGallerySelection = pageAdapter.getPositionForPageNumber(seekBar.getProgress() + 1);
                            pageGallery.setUserChangedSelection(true);
                            pageGallery.setSelection(newGallerySelection, true);

                        }
                        preview.setVisibility(View.INVISIBLE);
                    }

                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The menu key's down event is consumed so onKeyUp alone toggles the custom menu.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // swallow this key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // The menu is created on first use; when shown, its buttons are refreshed, since
            // updateMenuButtons does nothing while the menu is hidden.
            if (menuView == null)
            {
                createMenuView();
            }
            if (menuView.getVisibility() == View.VISIBLE)
            {
                menuView.setVisibility(View.INVISIBLE);
            }
            else
            {
                menuView.setVisibility(View.VISIBLE);
                if (pageAdapter != null)
                {
                    updateMenuButtons(pageAdapter.getPagesForPosition(pagePosition));
                }
            }
            result = true;
        }
        else
        {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        LogWrapper.d(TAG, "onOptionsMenuClosed");
        // Closing the platform menu also hides the custom menu view.
        hideOptionsMenu();
        super.onOptionsMenuClosed(menu);
    }

    public void hideOptionsMenu()
    {
        // INVISIBLE rather than GONE, so the menu keeps its place in the layout.
        if (menuView != null)
        {
            menuView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        LogWrapper.d(TAG, "onSearchRequested");
        // Online, the search is limited to this collection; offline, a dialog is shown and the
        // request is consumed.
        if (!isOffline())
        {
            LorsaviaApplication application = (LorsaviaApplication) getApplicationContext();
            if (application != null)
            {
                application.setSearchEntireCollection(false);
            }
        }
        else
        {
            showSearchOfflineDialog();
            return true;
        }
        return super.onSearchRequested();
    }

    public void setTextActivesButtonVisibility(int visibility)
    {
        // A disabled button keeps its visibility unchanged.
        if (textActivesButton != null && textActivesButton.isButtonEnabled())
        {
            textActivesButton.setVisibility(visibility);
        }
    }


    /**
     * Text is offered only when some page of the position has article ids and the article list has
     * loaded; before the ARTICLE_ID reply the button stays disabled even on pages with ids.
     */
    private void updateTextButtonState(List<PageMetadata> pages)
    {
        if (pages != null)
        {
            boolean hasText = false;

            for (PageMetadata page : pages)
            {
                if (!hasText && page.getArticleIds() != null)
                {
                    hasText = articleIds != null;
                }

                if (hasText)
                {
                    break;
                }
            }

            textActivesButton.setButtonState(hasText, false);
        }
        else
        {
            textActivesButton.setButtonState(false, false);
        }
    }

    @Override
    public void launchTextOrPageView()
    {
        // Opens the first article id of the first page that has any; inside the loop articleIds is
        // the page's array, after it the name refers to the activity's list again.
        String articleId = null;
        for (PageMetadata page : pageAdapter.getPagesForPosition(pagePosition))
        {
            String[] articleIds = page.getArticleIds();
            if (articleIds != null && articleIds.length > 0)
            {
                articleId = articleIds[0];
                break;
            }
        }

        if (articleId != null)
        {
            Tracker.trackTextPageButton(true);
            openArticle(articleId, false, articleIds.toArray(new String[articleIds.size()]), null);
        }
    }

    /**
     * Acts only while the menu is visible. Unlike the text button, the text menu button needs only
     * article ids on a page, not loaded articles; sharing follows the collection setting.
     */
    private void updateMenuButtons(List<PageMetadata> pages)
    {
        boolean mobileAppSharingEnabled = getLorsaviaApp().getCollection().isMobileAppSharingEnabled();
        if (menuView != null && menuView.getVisibility() == View.VISIBLE)
        {
            boolean hasText = false;
            boolean hasLinks = false;

            if (pages != null)
            {
                for (PageMetadata page : pages)
                {
                    if (!hasText && page.getArticleIds() != null)
                    {
                        hasText = true;
                    }

                    if (!hasLinks && page.getHasLinks())
                    {
                        hasLinks = true;
                    }

                    if (hasText && hasLinks)
                    {
                        break;
                    }
                }
            }

            menuView.showTextButton(hasText);
            menuView.showLinksButton(hasLinks);
            menuView.showShareButton(mobileAppSharingEnabled);
        }
    }

    /**
     * Offline, all icons are removed and none are added. Otherwise each page's media then popups,
     * by orientation, become icons centered on their point, shifted by close-button position,
     * clamped inside the view, and opening their URL on tap.
     */
    private void addMediaViews(List<PageMetadata> pages)
    {
        if (mediaLayout == null)
        {
            LogWrapper.d(TAG, "Layout is null");
            return;
        }

        mediaLayout.removeAllViews();

        if (isOffline())
        {
            LogWrapper.d(TAG, "Media unavailable when offline.");
        }
        else if (pages != null)
        {
            for (PageMetadata page : pages)
            {
                List<MediaData> popups = null;
                List<MediaData> media = null;
                List<MediaData> mediaData = new ArrayList<MediaData>();

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    media = page.getMedia();
                    popups = page.getPopups();
                }
                else
                {
                    media = page.getLandscapeMedia();
                    popups = page.getLandscapePopups();
                }

                if (media != null)
                {
                    mediaData.addAll(media);
                }
                if (popups != null)
                {
                    mediaData.addAll(popups);
                }

                if (mediaData.size() > 0)
                {
                    for (MediaData data : mediaData)
                    {
                        final PopupHelper popupHelper = new PopupHelper(this, data);
                        View button = popupHelper.getPopupIcon();

                        if (button == null)
                        {
                            LogWrapper.i(TAG, "No icon for popup " + data.getPopupType());
                            continue;
                        }

                        int buttonWidth = popupHelper.getIconWidth();
                        int buttonHeight = popupHelper.getIconHeight();

                        int maxHorizontalMargin = viewWidth - buttonWidth;
                        int maxVerticalMargin = viewHeight - buttonHeight;

                        // Centers the icon on the point; a 40 by 40 icon at 100,50 gets margins 80
                        // and 30.
                        int leftMargin = Math.round(data.getX() - (buttonWidth / 2));
                        int topMargin = Math.round(data.getY() - (buttonHeight / 2));

                        String closeButtonPosition = data.getCloseButtonPosition();
                        // Right positions shift by the item's width and bottom positions by its
                        // height; with topright and w=250 the left margin 80 becomes 330.
                        if (closeButtonPosition != null)
                        {
                            if (closeButtonPosition.equalsIgnoreCase("topright"))
                                leftMargin += data.getW();
                            else if (closeButtonPosition.equalsIgnoreCase("bottomright"))
                            {
                                leftMargin += data.getW();
                                topMargin += data.getH();
                            }
                            else if (closeButtonPosition.equalsIgnoreCase("bottomleft"))
                                topMargin += data.getH();
                        }

                        FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        viewLayout.gravity = Gravity.TOP | Gravity.LEFT;

                        // Keeps the icon inside the view: with viewWidth 320 and icon width 40 the
                        // left margin 330 is clamped to 280, and negative margins become 0.
                        int safeLeftMargin = Math.max(0, Math.min(leftMargin, maxHorizontalMargin));
                        int safeTopMargin = Math.max(0, Math.min(topMargin, maxVerticalMargin));

                        viewLayout.leftMargin = safeLeftMargin;
                        viewLayout.topMargin = safeTopMargin;

                        button.setLayoutParams(viewLayout);
                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                popupHelper.openURL();
                            }
                        });
                        mediaLayout.addView(button);
                    }
                }
            }
        }

    }

    @Override
    public void launchText()
    {
        // Without an adapter nothing opens; offline, a dialog explains why.
        if (pageAdapter != null)
        {
            String articleId = null;
            for (PageMetadata page : pageAdapter.getPagesForPosition(pagePosition))
            {
                String[] articleIds = page.getArticleIds();
                if (articleIds != null && articleIds.length > 0)
                {
                    articleId = articleIds[0];
                    break;
                }
            }

            if (articleId != null)
            {
                // The activity's article list goes to openArticle as an array, or null when
                // articles are not loaded.
                openArticle(articleId, false, articleIds == null ? null : articleIds.toArray(new String[articleIds.size()]), null);
            }
        }
        else
        {
            if (isOffline())
            {
                showOfflineDialog();
            }
        }
    }

    @Override
    public void launchLinks()
    {
        // Hands every page of the current position to openActives.
        if (pageAdapter != null)
        {
            List<PageMetadata> pages = pageAdapter.getPagesForPosition(pagePosition);
            openActives(pages);
        }
        else
        {
            if (isOffline())
            {
                showOfflineDialog();
            }
        }
    }

    @Override
    public void launchShare()
    {
        if (pageAdapter != null)
        {
            List<PageMetadata> pages = pageAdapter.getPagesForPosition(pagePosition);
            // Shares the first page of the position, the same page the tracking call records.
            displayChooser(pages.get(0).getShareUrl(), issueDocument, "replica");
            Tracker.trackShareScreen();
            Tracker.trackSharedUrl(issueDocument, pages.get(0).getFolio(), null, "Android - Unknown", pages.get(0).getShareUrl());
        }
    }


    @Override
    public void onZoomIn()
    {
        // Media icons and the text button are hidden while zoomed; links follow the image matrix.
        mediaLayout.removeAllViews();
        setTextActivesButtonVisibility(View.INVISIBLE);
        updateLinkPositions(true);
    }

    @Override
    public void onZoomOut()
    {
        // Icons return and links go back to unscaled page coordinates.
        addMediaViews(pageAdapter.getPagesForPosition(pagePosition));
        setTextActivesButtonVisibility(View.VISIBLE);
        updateLinkPositions(false);
    }

    @Override
    public void onDrag()
    {
        // Drags and matrix changes both recompute link positions from the image matrix.
        updateLinkPositions(true);
    }

    @Override
    public void onMatrixChange()
    {
        updateLinkPositions(true);
    }

    synchronized private void requestArticles()
    {
        if (lorsaviaService != null)
        {
            if (isServiceBound() && issueDocument != null)
            {
                // Queued at the back, behind the pages request sent at the front.
                lorsaviaService.addOperationToQueue(WSArticleOperation.createArticleOperation(this, lorsaviaService, this, issueDocument), this);
            }
        }
    }


    private void updateImageList(int pagePosition)
    {
        if (pageAdapter != null)
        {
            // Lets the adapter refresh its images around this position.
            pageAdapter.updateImageList(pagePosition);
        }
    }

    public void userNotAuthenticated()
    {
        // Without authentication the replica closes.
        finish();
    }

    @Override
    protected void userWasAuthenticated()
    {
        // there isn't anything we need to do here for replica
    }

    //DownloadListener methods

    @Override
    public void didFinishSingleDownload()
    {
        // Progress updates only while the bar is held; once hidden it stays hidden.
        if (downloader == null)
        {
            setProgressVisibility(View.GONE);
        }
        else if (progressBar != null)
        {
            progressBar.setProgress(downloader.getProgress());
        }
    }

    @Override
    public void didFinishAllDownloads()
    {
        setProgressVisibility(View.GONE);
        // Records the document as downloaded in the application.
        getLorsaviaApp().addDownloadedDocumentId(issueDocument.getDocumentId());
    }

    @Override
    public void didFailDownload()
    {
        setProgressVisibility(View.GONE);
    }

    // page links
    public void flashLinks()
    {
        if (linksLayout != null && !selectionSuppressed && currentPageNumber == pageAdapter.getPageNumberForPosition(pagePosition))
        {
            for (int i = 0; i < linksLayout.getChildCount(); i++)
            {
                final View childView = linksLayout.getChildAt(i);
                if (childView instanceof LinkView)
                {
                    AlphaAnimation animation = new AlphaAnimation(0.50f, 0.0f);
                    animation.setDuration(1500);
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            childView.setBackgroundColor(Color.argb(128, 255, 255, 0));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            childView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                        }

                    });

                    childView.startAnimation(animation);
                }
            }

        }
    }


    /**
     * With onScreenTouch, scale and offset come from the current image matrix; without it, scale
     * is 1 and offset 0, giving raw page coordinates.
     */
    private void updateLinkPositions(boolean onScreenTouch)
    {
        if (linksLayout != null)
        {
            WSImageView view = getCurrentImageView();
            float scaleX = 1.0F;
            float scaleY = 1.0F;
            int x = 0;
            int y = 0;
            if (onScreenTouch)
            {
                if (view == null)
                {
                    return;
                }

                Matrix m = view.getImageMatrix();
                if (m == null)
                {
                    return;
                }
                // Original image pixels, against which link coordinates are given.
                int imageWidth = view.origImageWidth;
                int imageHeight = view.origImageHeight;

                int displayScaledWidth = view.imageWidth;
                int displayScaledHeight = view.imageHeight;

                // Matrix.getValues fills a nine-value array.
                float[] values = new float[9];
                m.getValues(values);
                float xscale = view.scaleX;
                float yscale = view.scaleY;

                // add any values from m which we might have panned or zoomed.
                float mScaleX = values[Matrix.MSCALE_X] / xscale;
                float mScaleY = values[Matrix.MSCALE_Y] / yscale;
                float mTransX = values[Matrix.MTRANS_X];
                float mTransY = values[Matrix.MTRANS_Y];

                x = (int) mTransX;
                y = (int) mTransY;

                scaleX = displayScaledWidth * mScaleX / imageWidth;
                scaleY = displayScaledHeight * mScaleY / imageHeight;

            }
            // The adjustment offsets apply only when the position shows a single page.
            boolean notFit = pageAdapter.getPagesForPosition(pagePosition).size() > 1;
            for (int i = 0; i < linksLayout.getChildCount(); i++)
            {
                View childView = linksLayout.getChildAt(i);
                if (childView instanceof LinkView)
                {
                    LinkView linkView = (LinkView) childView;
                    LinkData linkData = linkView.getLinkData();

                    float adjustedX = 0;
                    float adjustedY = 0;
                    if (!notFit)
                    {
                        adjustedX = linkData.getAdjW();
                        adjustedY = linkData.getAdjH();
                    }
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.leftMargin = (int) ((linkData.getX() - adjustedX) * scaleX + x);
                    layoutParams.topMargin = (int) ((linkData.getY() - adjustedY) * scaleY + y);
                    layoutParams.width = (int) ((linkData.getX2() - linkData.getX()) * scaleX);
                    layoutParams.height = (int) ((linkData.getY2() - linkData.getY()) * scaleY);
                    linkView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * The selected gallery view is either the image or a group holding the image as its first
     * child; anything else, or an exception, gives null.
     */
    private WSImageView getCurrentImageView()
    {
        try
        {
            WSImageView view = null;
            if (pageGallery.getSelectedView() instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup) pageGallery.getSelectedView();
                if (viewGroup.getChildCount() > 0)
                {
                    view = (WSImageView) viewGroup.getChildAt(0);
                }
            }
            else if (pageGallery.getSelectedView() instanceof WSImageView)
            {
                view = (WSImageView) pageGallery.getSelectedView();
            }
            return view;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only flings that ZoomTouchListener.isFling accepts are forwarded to the gallery and
     * consumed; others return false so the link click can proceed.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {

            try
            {
                if (ZoomTouchListener.isFling(e1, e2, velocityX))
                {
                    pageGallery.onFling(e1, e2, velocityX, velocityY);
                    return true;
                }
                return false;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            LogWrapper.d(TAG, "FLING scroll");
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    @Override
    public void onBackPressed()
    {
        LogWrapper.d(TAG, "onBackPressed");
        // After an inter-issue link, back restores the saved document and page; otherwise page 0
        // makes showPages use the initial page next time.
        if (getLorsaviaApp().getGoBackToDocument() != null)
        {
            getLorsaviaApp().setCurrentDocument(getLorsaviaApp().getGoBackToDocument());
            getLorsaviaApp().setGoBackToDocument(null);
            getLorsaviaApp().setCurrentPage(getLorsaviaApp().getGoBackToPage());
        }
        else
        {
            getLorsaviaApp().setCurrentPage(0);
        }
        super.onBackPressed();
        Tracker.stopTimer();
    }
}
