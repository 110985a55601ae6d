/*
 * Shows one article from a list of ids passed in the launching intent, fetching its data through
 * the bound service and rendering it in a web view. onCreate reads the extras, setCurrentArticleId
 * turns the id into articleIndex, init builds the views, and serviceConnected or onResume calls
 * fetchArticle, which queues a WSArticleOperation. didFinishServiceOperation stores the returned
 * articles, picks the one matching currentArticleId and calls showArticle. For turnstyle documents
 * showArticle loads a paged URL carrying session parameters and later asks the page's script to
 * load the article; for others it renders the article body HTML directly. articleIndex is the
 * shared cursor into the parallel articleIds and documentIds arrays, and next/prev moves run init
 * again and then fetchArticle.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSArticleOperation;
import com.lorsavia.android.Whistler.util.AuditsHelper;
import com.lorsavia.android.Whistler.util.BrowserWebChromeClient;
import com.lorsavia.android.Whistler.util.BrowserWebViewClient;
import com.lorsavia.android.Whistler.util.CachingWebViewClient;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;
import com.lorsavia.android.Whistler.widgets.ArticleView;
import com.lorsavia.android.Whistler.widgets.TextActivesButton;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the delegate for its own article fetch, and as the text/page delegate that the page
 * button reaches through its view's context.
 */
public class ArticleActivity extends SecureActivity implements ServiceDelegate, TextActivesButton.TextActivesDelegate {
   
   private static final String TAG = "ArticleActivity";
   
   /**
    * Extra keys read in onCreate and onNewIntent; ARTICLE_ID is also written back by
    * setCurrentArticleId.
    */
   public static final String ARTICLE_ID = "currentArticleId";
   public static final String ARTICLE_IDS = "articleIdList";
   public static final String DOCUMENT_IDS = "documentIdList";
   public static final String ISFEED = "isFeed";
   
   // UI
   private TextView counterView;
   private AdvertisementView adSwitcher = null;
   
   // URL data should be accessed via get/set methods to make sure it is always in sync with the intent
   String[] articleIds;
   /**
    * Runs parallel to articleIds: the entry at articleIndex is the document id of that article,
    * resolved by getDocumentByArticleIndex.
    */
   int[] documentIds;
   /**
    * Id of the article last requested; fetchArticle compares the id at articleIndex against it to
    * decide whether to download again.
    */
   String currentArticleId;
   private boolean isFeed = false;
   
   // list of articles
   private LinkedList<ArticleData> articles;
   /**
    * Position in articleIds, starting at 0; setCurrentArticleId changes it only when it finds the
    * id, so an unknown id keeps the previous index.
    */
   private int articleIndex;
   private ArticleData article;
   private DocumentMetadata articleDocument;
   private LinearLayout textMenu;
   private AuditsHelper auditsHelper;
   LorsaviaApplication lorsaviaApplication = null;
   private List<PageMetadata> pages;
   private CollectionMetadata collection;
   /**
    * Null until a turnstyle URL has been loaded; it then holds the offline state at that load, so
    * fetchArticle refetches once connectivity differs.
    */
   private Boolean offline = null;
   private WebChromeClient chromeClient = new BrowserWebChromeClient(TAG);
   /**
    * Set true before each fetch or reload; pageFinishedCallback clears it after it has injected
    * the loadArticle call once.
    */
   boolean needsWebViewReload = true;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The launching intent must carry extras; the id is set last so that setCurrentArticleId can
      // search the freshly read articleIds for its index.
      Bundle d = getIntent().getExtras();
      isFeed = d.getBoolean(ISFEED);
      articleIds = d.getStringArray(ARTICLE_IDS);
      documentIds = d.getIntArray(DOCUMENT_IDS);
      setCurrentArticleId(d.getString(ARTICLE_ID));
      // Views are built before binding, because serviceConnected calls fetchArticle, which drives
      // the loading state and web view.
      init();
      doBindService();
   }
   
   @Override
   public void onPause() {
      super.onPause();
      Tracker.stopTimer();
      
      // The text menu is always collapsed when the screen leaves the foreground.
      textMenu.setVisibility(View.GONE);
   }
   
   /**
    * Runs again on every next/prev move, so it re-inflates the layout and re-creates every
    * listener. articleDocument keeps the value it already has and is only looked up when it is null.
    */
   protected void init() {
      setContentView(R.layout.article); 
      // Reuses an entry from the last downloaded list when one has the current id, so header data
      // is present before any fetch.
      findMatchingArticle();
	  lorsaviaApplication = (LorsaviaApplication)getApplication();
      // The document is resolved only once; when the index has no document, the application's
      // current document is used.
      if (articleDocument == null) {
    	  articleDocument = getDocumentByArticleIndex(articleIndex);
    	  if (articleDocument == null) {
    		  articleDocument = lorsaviaApplication.getCurrentDocument();
    	  }
      }
      // webView starts as the article view; turnstyle documents swap it for the plain web view
      // below, so every later call on webView reaches whichever one was chosen.
      webView = (ArticleView)this.findViewById(R.id.article_view);
      counterView = (TextView)this.findViewById(R.id.article_counter);
      adSwitcher = (AdvertisementView)this.findViewById(R.id.ad_switcher);
      if (adSwitcher != null) {
         if (isTurnstyle()) {
            // don't show advertisements on the turnstyle
            adSwitcher.setVisibility(View.GONE);
         } else {
            adSwitcher.initAdvertisementView(Tracker.AdLocation.ARTICLE.value(), getLorsaviaService(), getApplicationContext());
         }
      }
      textMenu  = (LinearLayout)this.findViewById(R.id.article_text_menu);
      // isTurnstyle depends on articleDocument, so this test must follow the document lookup
      // above.
      if (isTurnstyle()) {
          // don't show standard article view on turnstyle because we are going to use the appliance to render the
          // article content
          webView.setVisibility(View.GONE);
          webView = (WebView)findViewById(R.id.web_view);
          // hide next/prev buttons when viewing turnstyles because adjacent articles not loaded on same pg
          this.findViewById(R.id.article_nextprev).setVisibility(View.GONE); 
          initTurnstyleWebView();
      } else {
          webView.setWebViewClient(new BrowserWebViewClient());

      // The plain web view is kept only for turnstyle rendering.
      findViewById(R.id.web_view).setVisibility(View.GONE);
      textMenu.setBackgroundColor(Color.BLACK);
      View pageButton = textMenu.findViewById(R.id.menu_page_button);
      TextView pageTitleView = (TextView)pageButton.findViewById(R.id.title);
      String pageTitle = this.getResources().getString(R.string.page_button);
      ImageView pageIcon = (ImageView) pageButton.findViewById(R.id.icon);
      
      // Feeds get a hidden page button with a no-op listener, replacing any listener from an
      // earlier init.
      if (!isFeed) {// if not viewing a feed display the page button
          pageButton.setVisibility(View.VISIBLE);
          pageTitleView.setText(pageTitle);
          pageIcon.setScaleType(ScaleType.FIT_CENTER);
          pageIcon.setImageResource(R.drawable.page);
          // handle page button clicks
          pageButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                ((TextActivesButton.TextActivesDelegate)v.getContext()).launchTextOrPageView();
             }
          });
      } else {
          pageButton.setVisibility(View.GONE);
          pageButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              }
           });
      }
      
      View smallerButton = textMenu.findViewById(R.id.menu_smaller_button);
      TextView smallerTitleView = (TextView)smallerButton.findViewById(R.id.title);
      String smallerTitle = this.getResources().getString(R.string.text_small);
      smallerTitleView.setText(smallerTitle);
      ImageView smallerIcon = (ImageView) smallerButton.findViewById(R.id.icon);
      smallerIcon.setScaleType(ScaleType.FIT_CENTER);
      smallerIcon.setImageResource(R.drawable.text_small);
      // handle smaller text button clicks
      smallerButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            LorsaviaApplication app = (LorsaviaApplication)v.getContext().getApplicationContext();
            // The application stores the size as the name of a TextSize constant; it is applied at
            // once to the current view.
            app.setTextSizeSmaller();
            webView.getSettings().setTextSize(TextSize.valueOf(app.getTextSize()));
         }
      });
      
      View largerButton = textMenu.findViewById(R.id.menu_larger_button);
      TextView largerTitleView = (TextView)largerButton.findViewById(R.id.title);
      String largerTitle = this.getResources().getString(R.string.text_large);
      largerTitleView.setText(largerTitle);
      ImageView largerIcon = (ImageView) largerButton.findViewById(R.id.icon);
      largerIcon.setScaleType(ScaleType.FIT_CENTER);
      largerIcon.setImageResource(R.drawable.text_large);
      // handle larger text button clicks
      largerButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            LorsaviaApplication app = (LorsaviaApplication)v.getContext().getApplicationContext();
            app.setTextSizeLarger();
            webView.getSettings().setTextSize(TextSize.valueOf(app.getTextSize()));
         }
      });

      {
          View shareButton = textMenu.findViewById(R.id.menu_share_button);
          TextView shareTitleView = (TextView)shareButton.findViewById(R.id.title);
          String shareTitle = this.getResources().getString(R.string.share_button);
          ImageView shareIcon = (ImageView) shareButton.findViewById(R.id.icon);
		  // Loaded lazily and cached; getDocumentByArticleIndex reads and fills the same field.
		  if (collection == null) {
			  collection = lorsaviaApplication.getCollection();
		  }
          // Sharing shows only for non-feed articles whose collection enables mobile app sharing.
          if (!isFeed && collection != null && collection.isMobileAppSharingEnabled()) {
              shareButton.setVisibility(View.VISIBLE);
              shareTitleView.setText(shareTitle);
              shareIcon.setScaleType(ScaleType.FIT_CENTER);
              shareIcon.setImageResource(R.drawable.share);
              // handle share button clicks
              shareButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                    shareArticle();
                 }
              });
           } else {
              shareButton.setVisibility(View.GONE);
              shareButton.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                  }
               });
           }
      }

      {
          View saveButton = textMenu.findViewById(R.id.menu_save_button);
          TextView saveTitleView = (TextView)saveButton.findViewById(R.id.title);
          String saveTitle = this.getResources().getString(R.string.save_button);
          ImageView saveIcon = (ImageView) saveButton.findViewById(R.id.icon);
          // For feeds the save button's label, icon and visibility are left as inflated, and it
          // gets a no-op listener.
          if (!isFeed) {
              saveTitleView.setText(saveTitle);
              saveIcon.setScaleType(ScaleType.FIT_CENTER);
              saveIcon.setImageResource(R.drawable.save);
              // handle save button click
              saveButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                    // Nothing is saved until an article has been loaded.
                    if (article == null) {
                       return;
                    }
                    // save article to db
					long id = 0;
					try {
						getDb().open();
						id = getDb().saveArticle(article.getArticleId(),
									article.getImageUrl(),
									article.getFirstPageNumber(),
									article.getTitle(),
									articleDocument.getShortTitle(),
									article.getTeaser(),
									articleDocument.getDocumentId());
						getDb().close();
						Tracker.trackBookmarkedArticle(articleDocument, article.getFirstPageNumber() + "", article.getTitle());
					} catch (SQLException e) {
						LogWrapper.d(TAG, "Failed in opening visited.db");
					}
					showSaveDialog(id);
                 }
              });
          } else {
              saveButton.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                  }
               });
          }
      }

      // hook up the next/prev buttons
      ImageButton button = (ImageButton)this.findViewById(R.id.article_left_arrow);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            getPreviousArticle();
         }
      });
      // Each arrow is enabled only when a neighbouring id exists; at index 0 the left arrow is
      // disabled, and at the last index the right one is.
      button.setEnabled(getPreviousArticleId() != null);
      button = (ImageButton)this.findViewById(R.id.article_right_arrow);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            getNextArticle();
         }
      });
      button.setEnabled(getNextArticleId() != null);
      
   }
   }

   public boolean isTurnstyle() {
	   // Relies on articleDocument, so the answer can change once init or fetchArticle resolves a
	   // document.
	   return super.isTurnstyle(articleDocument);
   }
   
   private void initTurnstyleWebView() {
      // The turnstyle view gets a caching client bound to the current document, a chrome client
      // and the inherited cache settings.
      CachingWebViewClient loadingClient = new CachingWebViewClient(articleDocument, null, this);
      webView.setWebViewClient(loadingClient);
      webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
      configureWebviewCache(webView);
   }
   
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results from launched activities are only logged.
    LogWrapper.d(TAG,"onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
  }

  @Override
  protected void onResume() {
      super.onResume();
      if (isServiceBound()) {
          // On return, reloading the turnstyle URL reuses showArticle(), which
          // retracks, re-audits and rebuilds the URL from the loaded article. Otherwise, as while
          // the article is still to be fetched, fetchArticle() re-fetches only if the id,
          // article or offline state changed.
          if (((LorsaviaApplication)getApplication()).isWebViewReloadNeeded(this.url) && article != null) {
              needsWebViewReload = true;
              showArticle();
          } else {
             fetchArticle();
          }
      }
      
      // The counter is refreshed on every resume, whether or not a fetch ran.
      counterView.setText(getCurrentArticleCounter(getString(R.string.of)));
  }
  
  @Override
  protected void onStart() {
     super.onStart();
     if (isFeed) {
    	 Tracker.trackFeedArticleScreen();
     }
     else {
    	 Tracker.trackArticleViewScreen();
     }
     // Restarts event tracking for this screen on each start.
     Tracker.restartEvents(getClass());
  }

  
  @Override
  protected void onStop() {
     Tracker.stopTimer();
     // auditsHelper exists only after the service has connected.
     if (auditsHelper != null) {
    	 auditsHelper.close();
     }
     super.onStop();
  }
  
   public void serviceConnected() {
      if (this.isServiceBound()) {
         // Created before fetchArticle because showArticle audits non-feed articles through it.
         auditsHelper = new AuditsHelper(this, lorsaviaService);
         fetchArticle();
         if (adSwitcher != null && !isTurnstyle()) {
            adSwitcher.showAdvertisement(getLorsaviaService(), getApplicationContext());
         }
      }
   }
   
   @Override
   public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
   }
   
   /**
    * Synchronized because it runs both from UI events and from the connectivity listener. Feeds
    * skip the document access check; a denied document stops the spinner and opens a login for
    * that document instead.
    */
   synchronized private void fetchArticle() {
	   if (isServiceBound()) {
		   DocumentMetadata currentDoc = getLorsaviaApp().getCurrentDocument();
		   DocumentMetadata articleDoc = getDocumentByArticleIndex(articleIndex);
		   if (articleDoc == null)
			   articleDoc = currentDoc;
		   
		   if (isFeed || AuthenticationHelper.canAccessDocument(articleDoc)) {
			   // Reads the id at articleIndex; with no id list it falls back to currentArticleId.
			   String id = getCurrentArticleId();
			   if (id == null && currentArticleId != null) {
				   id = currentArticleId;
			   }
			   // Refetches when the id changed, no article is loaded, or the recorded offline
			   // state differs from now; for example, a turnstyle loaded offline and now online is
			   // fetched again.
			   if (id != null) {
			   	 // if the article ids do not match or this is the first time executing then re download article
			   	 // data and then regenerate the web view
				  if (!id.equals(currentArticleId) || (article == null)
							|| (offline != null && offline.booleanValue() != isOffline())) {
					 setLoading(true);
					 needsWebViewReload = true;
					currentArticleId = id;
					// The document is replaced only when the one found for this index differs from
					// the current one.
					if (articleDoc != null && (articleDocument == null || !articleDoc.equals(articleDocument))) {
						articleDocument = articleDoc;
					}
					WSArticleOperation operation;
					// Turnstyle requests carry no article id; the article is selected inside the
					// page later by pageFinishedCallback using currentArticleId.
					if (isTurnstyle()) {
						 operation = WSArticleOperation.createArticleContentOperation(getBaseContext(), 
						 		lorsaviaService, this, articleDocument,
						 		null,
						 		!isFeed);
						} else {
						 operation = WSArticleOperation.createArticleContentOperation(getBaseContext(), 
						 		lorsaviaService, this, articleDocument,
						 		currentArticleId,
						 		!isFeed);
				}

					if(lorsaviaService != null) {
							// Queued ahead of pending operations; the result comes back through
							// didFinishServiceOperation or didFailServiceOperation with this
							// activity as delegate.
							lorsaviaService.addOperationToFrontOfQueue(operation, this);
					}
					else {
						// Without a service nothing is queued, so the spinner is cleared here.
						setLoading(false);
					}
				 }
			   }
		   } else {
			   setLoading(false);
			   createLogin(articleDoc);
		   }
	   }
   }

   /**
    * A no-op at the end of the list, apart from the advance being tracked anyway. init() runs
    * before fetchArticle() so the views and document match the new index when the fetch
    * starts.
    */
   public void getNextArticle() {
      String id = getNextArticleId();
      // The advance is tracked even when there is no next article.
      Tracker.trackArticleAdvance(true);
      if (id != null) {
         setCurrentArticleId(id);
         init();
         fetchArticle();
         if (adSwitcher != null && !isTurnstyle()) {
            adSwitcher.showAdvertisement(getLorsaviaService(), getApplicationContext());
         }
      }
   }
   
   public void getPreviousArticle() {
      String id = getPreviousArticleId();
      Tracker.trackArticleAdvance(false);
      if (id != null) {
         setCurrentArticleId(id);
         init();
         fetchArticle();
         if (adSwitcher != null && !isTurnstyle()) {
            adSwitcher.showAdvertisement(getLorsaviaService(), getApplicationContext());
         }
      }
   }
   
   /**
    * Offline failures open the offline dialog; online failures replace the page with an
    * unavailable message scrolled to the top.
    */
   public void didFailServiceOperation(WSBase payload, int operationId) {
      LogWrapper.e(TAG, payload.getMessage() + " : " + operationId);
      setLoading(false);
      
      if (this.isOffline()) {
         showOfflineDialog();
      } else {
         String content = "<html><body><div style=\"text-align:center;padding-top:50px;font-size:15px;text-weight:bold;\">" + this.getResources().getString(R.string.article_unavailable) + "</body></html>";
         webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
         webView.scrollTo(0, 0);
      }
   }
   
   /**
    * Only the article operation is handled; null payloads and other operation ids are ignored.
    */
   public void didFinishServiceOperation(WSBase payload, int operationId) {
      if (payload != null) {
         switch (operationId) {
         case ServiceOperation.ARTICLE_ID:
            setLoading(false);
            if (payload instanceof ArticlesMetadata) {
               articles = ((ArticlesMetadata)payload).getArticles();
               // The freshly downloaded list is searched for currentArticleId.
               findMatchingArticle(); // article only has article id - section and doc title won't show up in header unless we do this
               if (article == null) {
                  // With no match, the first article of the response is shown.
                  article = ((ArticlesMetadata)payload).getArticles().getFirst();
               }
            } else {
               LogWrapper.e(TAG, "Payload is not ArticlesMetadata!");
            }
            // When the payload was of another type, an article already loaded is still shown.
            if (article != null) {
               showArticle();
            }
            break;
         }
      }
   }
   
   /**
    * The first entry with an equal id wins; with no match, or no list, article keeps its previous
    * value.
    */
   public void findMatchingArticle() {
      if (currentArticleId != null && articles != null) {
         for (ArticleData a : articles) {
            if (a.getArticleId().equals(currentArticleId)) {
               article = a;
               break;
            }
         }
      }
   }
   
   /**
    * This tracks and audits the view, then renders the current article. It
    * requires article to be non-null, and for non-feed documents it also requires auditsHelper,
    * which is only created once the service connects.
    */
   private void showArticle() {
      if (isFeed) {
    	  Tracker.trackFeedArticleView(((LorsaviaApplication)getApplication()).getCurrentFeedTitle(), article.getTitle());
      }
      else {
    	  Tracker.trackArticleView(articleDocument, article.getTitle()); 
      }
      if (!isFeed) {
         auditsHelper.sendAudit(articleDocument, isOffline());
      }
      LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
	  // The application's current document follows the article's document, when the index maps to
	  // one.
	  DocumentMetadata doc = getDocumentByArticleIndex(articleIndex);
	  if (doc != null) {
		  app.setCurrentDocument(doc);
	  } else {
		  doc = app.getCurrentDocument();
	  }
      // Turnstyle documents without a paged URL fall through to the direct rendering path below,
      // into the plain web view.
      if (isTurnstyle() && article.getPagedArticleUrl() != null) {
    	 setLoading(true);
         // Parameters are appended with '&', so the paged URL is expected to carry a query string
         // already; for example "...?a=1" gains subscriberId, version and platform when absent,
         // then sessionId, sessionCount, sessionIssue and, when offline, offline=true.
         url = article.getPagedArticleUrl();
         String userId = app.getSubscriberId();
         if (userId != null) {
        	 url +="&subscriberId=" + userId;
         }
         int p = url.indexOf("version=");
         if (p < 0) {
	         try {
	        	 String version = JSONServiceOperation.getVersion(getBaseContext());
	     		 url +="&version=" + version;
	     	 } catch (PackageManager.NameNotFoundException err) {
	     		 err.printStackTrace();
	     	 }
         }
         p = url.indexOf("platform=android");
         if (p < 0) {
	         url +="&platform=android";
         }
         url +="&sessionId=" + app.getSession();
         // The count is read before it is incremented, so the URL carries the value from before
         // this view.
         int count = app.getSessionCount();
         url += "&sessionCount=" + count;
         app.getIncrementedSessionCount();
		 url += "&sessionIssue=" + (app.sessionContainsCurrentIssue(false) ? "1" : "0");
		 app.sessionContainsCurrentIssue(true);
         // Recorded so fetchArticle can detect a later change of connectivity.
         offline = this.isOffline();
         if (offline) {
        	 url +="&offline=true";
         }
         // Registered only once. The listener keeps its own state, starting from the current one,
         // and refetches only on a change: starting online, a disconnect sets it true and fetches,
         // while a second disconnect does nothing.
         if (connectivityReceiver == null) {
        	 registerConnectivityReceiver(new LorsaviaActivity.ConnectivityListener() {
        		 boolean offlineState = ArticleActivity.this.isOffline();
				
				@Override
				public void onDisconnected() {
					if (!offlineState) {
						offlineState = true;
						ArticleActivity.this.fetchArticle();
					}
				}
	        	 
	        	 @Override
	        	 public void onConnected() {
	        		 if (offlineState) {
	        			 offlineState = false;
	        			 ArticleActivity.this.fetchArticle();
	        		 }
	        	 }
			});
         }
         LogWrapper.i(TAG, "ARTICLE URL: " + url);
         webView.loadUrl(url);
      } else {
         // Get article information from article object
         String articleContent = article.getArticleBody();
         if (articleContent == null) {
            articleContent = this.getResources().getString(R.string.article_unavailable);
         } else {
            // Offline styles are injected only into a real body, not into the unavailable message.
            articleContent = injectOfflineStyles(articleContent);
         }
         String preparedContent = StringUtils.fixCharEncoding(articleContent);
         // The user's stored text size is applied before the content loads.
         TextSize textSize = TextSize.valueOf(app.getTextSize());
         webView.getSettings().setTextSize(textSize);

         webView.getSettings().setJavaScriptEnabled(true);
         webView.setWebViewClient(new BrowserWebViewClient());
         webView.getSettings().setPluginState(PluginState.ON);
         webView.setWebChromeClient(chromeClient);
         webView.scrollTo(0, 0);
         // Loaded with a null base URL, so relative links in the body have no base.
         webView.loadDataWithBaseURL(null, preparedContent, "text/html", "UTF-8", null);
         counterView.setText(getCurrentArticleCounter(getString(R.string.of)));
      }      
      // Runs in both paths, so the page view opens at the article's first page.
      app.setCurrentPage(article.getFirstPageNumber());
      try {
    	getDb().open();
  		// Records the article's cms id as visited; failures to open the database are only logged.
  		getDb().insertVisitedLink(article.getCmsId());
  		getDb().close();
      } catch (SQLException e) {
    	  LogWrapper.d(TAG, "Failed in opening visited.db");
      }
   }
      
   /**
    * Every "app=true" is turned into "app=false" and the article id is appended; for example
    * "...?app=true&x=1" with id 42 becomes "...?app=false&x=1&articleId=42".
    */
   public void openInBrowser(String baseUrl) {
      String url = baseUrl.replace("app=true", "app=false") +
                   "&articleId=" + currentArticleId;
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
   }
   
   /**
    * Works only while offline, and otherwise returns the content unchanged. The raw CSS is read
    * 1024 characters at a time until read returns no more, and is then inserted as a style block.
    */
   private String injectOfflineStyles(String articleContent) {
      if (isOffline()) {
         InputStream in = getResources().openRawResource(R.raw.article_offline);
         InputStreamReader reader = new InputStreamReader(in);
         char[] buff = new char[1024];
         StringBuffer css = new StringBuffer();
         
         try {
            int len = 0;
            while ((len = reader.read(buff)) > 0) {
               css.append(buff, 0, len);
            }
         } catch (IOException err) {
            LogWrapper.e(TAG, "Exception loading css: " + err.toString());
         } finally {
            try {
               // Errors while closing the reader are ignored.
               reader.close();
            } catch (IOException err) {
            }
         }
         
         // The style goes just before "</head>"; a tag found at position 0 counts as not found.
         int posHeadEnd = articleContent.indexOf("</head>");
         if (posHeadEnd > 0) {
            String firstPart = articleContent.substring(0, posHeadEnd);
            String lastPart = articleContent.substring(posHeadEnd);
            articleContent = firstPart +
                             "<style type=\"text/css\">\n" +
                             css.toString() + "\n" +
                             "</style>\n" +
                             lastPart;
         } else {
            // no head tag - add one
            posHeadEnd = articleContent.indexOf("<body");
            // With neither "</head>" nor "<body" after position 0, the content is returned without
            // styles.
            if (posHeadEnd > 0) {
               String firstPart = articleContent.substring(0, posHeadEnd);
               String lastPart = articleContent.substring(posHeadEnd);
               articleContent = firstPart +
                               "<head>\n" +
                               "<style type=\"text/css\">\n" +
                               css.toString() + "\n" +
                               "</style>\n" +
                               "</head>\n" +
                               lastPart;                           
            }
         }
      }
      return articleContent;
   }
   
   @Override
   public void onOptionsMenuClosed(Menu menu) {
      closeTopMenu();
      super.onOptionsMenuClosed(menu);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Returning true makes the menu key reach onPrepareOptionsMenu.
      return true;
   }
      
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      toggleTopMenuVisibility();
      // Returning false stops the system menu from showing; the key toggles the custom text menu
      // instead.
      return false;   
   }

   public void toggleTopMenuVisibility() {
	   // The menu toggles only once a document is known, and never for turnstyles.
	   if (articleDocument != null && !isTurnstyle()) {
		   if (textMenu.getVisibility() == View.VISIBLE) {
			   textMenu.setVisibility(View.GONE);
		   } else {
			   textMenu.setVisibility(View.VISIBLE);
		   }
	   }
   }

   public void closeTopMenu() {
      textMenu.setVisibility(View.GONE);
   }
   
	public void launchTextOrPageView() {
		Tracker.trackTextPageButton(false);
		// Only positive page numbers are passed to the application.
		if (article != null && article.getFirstPageNumber() > 0) {
			((LorsaviaApplication) getApplication()).setCurrentPage(article
					.getFirstPageNumber());
		}
		Intent intent = new Intent(this, ReplicaActivity.class);
		// Brings an existing page view forward rather than always stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}
   
   @Override
   public void onBackPressed() {
	   Tracker.stopTimer();
	   super.onBackPressed();
   }
  
  @Override
  public boolean onSearchRequested() {
	  // Feeds have no search; offline, a dialog replaces the search.
	  if (isFeed) {
		  return false;
	  }
     LogWrapper.d(TAG, "onSearchRequested");
    
     if (!isOffline()) {
        LorsaviaApplication myApp = (LorsaviaApplication)this.getApplicationContext();
        if (myApp != null) {
           // Clears the entire-collection flag before the system search starts.
           myApp.setSearchEntireCollection(false);
        }
        return super.onSearchRequested();
     } else {
        showSearchOfflineDialog();
        return false;
     }
  }
  

  public String getCurrentArticleId() {
      // Null when no id list was passed.
      return (articleIds == null) ? null : articleIds[articleIndex];
  }
  
  /**
   * Keeps the intent in sync so the current article survives re-creation from the intent. Any
   * loaded article with a different id is dropped so fetchArticle refetches it.
   */
  public void setCurrentArticleId(String articleId) {
      // Written to the intent so the current article survives re-creation from it.
      this.getIntent().putExtra(ARTICLE_ID, articleId);
      currentArticleId = articleId;
      if (articleIds != null) {
    	  for(int i = 0; i < articleIds.length; i++) {
    		  if (articleIds[i].equals(articleId)) {
    			  articleIndex = i;
    			  break;
    		  }
    	  }
          if (article != null && !article.getArticleId().equals(articleId)) {
        	  article = null;
          }
      }
  }
  
  public String getNextArticleId() {
      // For example, with 5 ids, index 4 gives null and index 2 gives the id at 3.
      return (articleIds == null || articleIndex >= articleIds.length-1) ? null : articleIds[articleIndex+1];
  }

  public String getPreviousArticleId() {
      return (articleIds == null || articleIndex <= 0) ? null : articleIds[articleIndex-1];
  }
  
  public String getCurrentArticleCounter(String of) {
	  // For example, index 2 of 5 gives "3 of 5", using the localized "of"; the result is empty
	  // without an id list.
	  return articleIds == null ? "" : (articleIndex + 1) + " " + (of == null || of == "" ? this.getResources().getString(R.string.of) : of) + " " + articleIds.length;
  }

  @Override
  protected void onNewIntent(Intent intent) {
     // Mirrors onCreate but neither rebuilds views nor fetches; onResume, which the platform runs
     // after this, does the fetch when the service is bound.
     setIntent(intent);
     Bundle d = intent.getExtras();
     isFeed = d.getBoolean(ISFEED);
     articleIds = d.getStringArray(ARTICLE_IDS);
     documentIds = d.getIntArray(DOCUMENT_IDS);
     setCurrentArticleId(d.getString(ARTICLE_ID));
  }

  @Override
  public void pageFinishedCallback(WebView view, String url) {
      // Runs once per reload: when the finished page contains the paged article URL, it calls the
      // page's loader with currentArticleId, and the script's try/catch swallows errors inside the
      // page.
      if (needsWebViewReload && article != null && 
          article.getPagedArticleUrl() != null && 
          url.contains(article.getPagedArticleUrl())) {
          view.loadUrl("javascript:try { LorsaviaArticleApp.loadArticle('" + currentArticleId + "'); } catch (err) { }");
          needsWebViewReload = false;
      }
  }

  @Override
  public void pageReceivedErrorCallback(WebView view, String failingUrl) {
	   // Only a failure of the main article URL opens the offline dialog; failing subresources are
	   // ignored.
	   if (url != null && failingUrl != null && url.equals(failingUrl)) {
	         showOfflineDialog();
	   }
  }
  
  protected void userWasAuthenticated() {
  }
  
  /**
   * Returns null for feeds, for an index outside documentIds, with no collection, or when no
   * document has that id; the search is linear over the collection.
   */
  protected DocumentMetadata getDocumentByArticleIndex(int articleIndex) {
	    if (!isFeed) {
	    	if (documentIds != null && articleIndex < documentIds.length && articleIndex >= 0) {
	    		int id = documentIds[articleIndex];
				if (collection == null) {
					collection = lorsaviaApplication.getCollection();
				}
				if (collection != null) {
					Iterator<DocumentMetadata> documents = collection.getDocuments().iterator();
					while (documents.hasNext()) {
						DocumentMetadata doc = documents.next();
						if (doc.getDocumentId() == id) {
							return doc;
						}
					}
				}
	    	}
	    }
  	return null;
  }
	
	public ArticleData getArticle() {
		return article;
	}
	
	 public void setArticle(ArticleData article) {
      this.article = article;
   }
	 
	 /**
	  * Sharing does nothing until an article has been loaded.
	  */
	 public void shareArticle() {
	    if (article != null) {
	        displayChooser(article);
	        Tracker.trackShareScreen();
	        Tracker.trackSharedUrl(articleDocument, null, article.getTitle(), "Android - Unknown", article.getShareUrl());
	    }
	 }
}
