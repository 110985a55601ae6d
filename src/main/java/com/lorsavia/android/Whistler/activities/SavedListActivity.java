/*
 * Lists the articles saved in the local database. A context menu lets the user open an article,
 * jump to its page in the replica view, or delete it. Loading takes three steps in order:
 * readSavedArticles fills savedArticles and lastPageNumbers from a cursor, showSavedArticles
 * builds a SavedArticlesAdapter or shows the empty message, and updateArticleIds copies the ids
 * into articleIds and hands them to the adapter. The first load waits for serviceConnected because
 * the adapter is given lorsaviaService, while onResume and deletions repeat the steps. Back goes
 * to the library tab.
 */
package com.lorsavia.android.Whistler.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.adapters.DatabaseAdapter;
import com.lorsavia.android.Whistler.adapters.SavedArticlesAdapter;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Iterator;
import java.util.LinkedList;

public class                            SavedListActivity 
                                        extends LorsaviaActivity 
                                        implements  ServiceDelegate
{
                                            
    private static final String TAG = "SavedListActivity";
	/**
	 * Thumbnail size handed to the adapter together with the display density taken in
	 * showSavedArticles.
	 */
	private static final int thumbWidth = 89;
	private static final int thumbHeight = 67;
    
    /**
     * Runs parallel to savedArticles: entry i holds column 6 of the i-th saved row, and the
     * context menu reads it by list position.
     */
    int                                 lastPageNumbers[];

	ListView   						    articleList;
	View                                emptyView;
	TextView                            emptyText;
	
	/**
	 * database and savedCursor are kept as fields so the finally block in readSavedArticles can
	 * close them; each read replaces both.
	 */
	DatabaseAdapter                     database = null;
	Cursor                              savedCursor = null;
	
	
	
	/**
	 * Null, rather than empty, when nothing is saved.
	 */
	private LinkedList<ArticleData>     savedArticles;

	/**
	 * Article ids in list order, passed to openArticle and to the adapter. Null means
	 * showSavedArticles must rebuild them.
	 */
	private String[]                    articleIds;
	
	TextView                            headerView;
    ProgressBar                         progressBar;    
	/**
	 * Used only as scratch inside the read loop.
	 */
	ArticleData                         currentArticle;
	int                                 position;



    @Override
    public void                         onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles);

        articleList = (ListView) findViewById(R.id.library_articles);
        emptyView = findViewById(R.id.no_feeds);
        emptyText = (TextView) findViewById(R.id.no_feeds_textview);
        
        // Hidden until showSavedArticles knows whether any article is saved.
        emptyView.setVisibility(View.GONE);
        doBindService();
        
    }

    @Override
    protected void                      onStart() {

        super.onStart();
        
        Tracker.trackBookmarksScreen();
        
    }
    
    @Override
    protected void                      onResume() {

        super.onResume();
        
        // Reloads only once the service is bound, because the adapter needs lorsaviaService;
        // serviceConnected covers the first load.
        if (isServiceBound()) {
            // Cleared first so showSavedArticles rebuilds the ids from the fresh list.
            articleIds = null;
            savedArticles = null;
            // These two calls read the database and then fill or empty the
            // list.
            readSavedArticles();
            showSavedArticles();
            // This second pass sets the ids on the adapter that was just installed. The pass
            // inside showSavedArticles ran while the previous adapter was still set on the list.
            updateArticleIds();
        }

        // Tells the tab activity's ad view, on every resume, that it is on the Bookmarks screen;
        // when there is no ad view, nothing is set.
        AdvertisementView adView = getLorsaviaApp().getTabActivity().getAdView();
        if (adView != null) {
            adView.setAdLocation("Bookmarks");
        }

    }

    @Override
    protected void                      onDestroy() {
        
        super.onDestroy();
        
    }
   
    @Override
    protected void                      onPause() {
        super.onPause();
    }
    
    @Override
    public void                         serviceConnected() {
        
            if (isServiceBound()) {
               // First load after binding. No updateArticleIds call follows, so the adapter gets
               // its ids only through its constructor in showSavedArticles.
               readSavedArticles();
               showSavedArticles();
            }

    }




    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        // Item ids 0, 1 and 2 are the cases onContextItemSelected switches on, so changing one
        // here means changing it there too.
        menu.add(0, 0, 0, getResources().getString(R.string.go_to_article));
        menu.add(0, 1, 1, getResources().getString(R.string.go_to_page));
        menu.add(0, 2, 2, getResources().getString(R.string.delete_article));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo info = null;
        try {
           // A menu opened from a view that is not an adapter view carries another ContextMenuInfo
           // type; that case is logged and reported as unhandled.
           info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogWrapper.e(TAG, "Bad MenuInfo", e);
            return false;
        }

        ListAdapter listAdapter = articleList.getAdapter(); 
        // info.position is the adapter row. It lines up with savedArticles, articleIds and
        // lastPageNumbers because all three are built in cursor order.
        ArticleData article = (ArticleData) listAdapter.getItem(info.position);
        if (article == null) {
            return false;
        }
       
        String articleId = article.getArticleId();
        
        switch (item.getItemId()) {
            case 0:
                // Passes the whole id list and the page numbers along with the chosen id.
                openArticle(articleId, false, articleIds, lastPageNumbers);
                handled = true;
                break;
            case 1:
                // Makes the saved article's document the current one, found by its id.
                CollectionMetadata collection = getLorsaviaApp().getCollection();
                if (collection != null) {
                    Iterator<DocumentMetadata> documents = collection.getDocuments().iterator();
                    while (documents.hasNext()) {
                        DocumentMetadata doc = documents.next();
                        // Compares against lastPageNumbers for the same row. With no match, or no
                        // collection, the current document stays as it was, yet the page is still
                        // set and the replica view still opens.
                        if (doc.getDocumentId() == lastPageNumbers[info.position]) {
                            getLorsaviaApp().setCurrentDocument(doc);
                            break;
                        }
                    }
                }
                ((LorsaviaApplication) getApplication()).setCurrentPage(article.getFirstPageNumber());
                Intent intent = new Intent(this, ReplicaActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                handled = true;
                break;
            case 2:
                // Opens the database only for the delete, then rebuilds the list with the same
                // three steps as onResume so positions and ids stay aligned.
                DatabaseAdapter dbinstance = null;
                try {
                    dbinstance = getDb();
                    dbinstance.open();
                    dbinstance.deleteSavedArticles(articleId);
                    dbinstance.close();
                    readSavedArticles();
                    showSavedArticles();
                    updateArticleIds();
                }
                catch (SQLException e){
                    LogWrapper.d(TAG, "Failed in deleting article ");
                }
                finally{
                    if(dbinstance!= null){
                        // close runs again in finally, so the database is also closed when the
                        // delete throws.
                        dbinstance.close();
                    }
                }
                handled = true;
                break;
        }
        
        return handled;
    }

    /**
     * Reads every saved row into savedArticles and lastPageNumbers. An empty cursor leaves
     * savedArticles null, which showSavedArticles shows as the empty message.
     */
    private synchronized  void          readSavedArticles(){
        int count = 0;
        try{
            
           database = getDb();
           database.open();
           savedCursor = database.getSavedArticles();
           
           savedArticles = null;
           // An empty cursor skips the loop, so lastPageNumbers keeps the array from the previous
           // read.
           if (savedCursor != null && savedCursor.getCount() > 0) {
               // Sized to the cursor count, so count stays in range; for example, three rows give
               // indices 0 to 2.
               lastPageNumbers = new int[savedCursor.getCount()];
               savedCursor.moveToFirst();
               while(!savedCursor.isAfterLast()) {
                   currentArticle = new ArticleData();
                   // Columns are read by position: 0 is the id, 1 the image URL, 2 the first page,
                   // 4 the title, 5 the teaser, and 6 the value stored in lastPageNumbers. Column
                   // 3 is not read.
                   currentArticle.setArticleId(savedCursor.getString(0));
                   currentArticle.setImageUrl(savedCursor.getString(1));
                   currentArticle.setFirstPageNumber(savedCursor.getInt(2));
                   currentArticle.setTitle(savedCursor.getString(4));
                   currentArticle.setTeaser(savedCursor.getString(5));
                   lastPageNumbers[count] = savedCursor.getInt(6);               
                   if (savedArticles == null) {
                       savedArticles = new LinkedList<ArticleData>();  
                   }
                   savedArticles.add(currentArticle);   
                   savedCursor.moveToNext();
                   count++;
               }
           }
           savedCursor.close();
        }
        catch (SQLException e){
            LogWrapper.e(TAG, "Failed in opening visited.db");
        }
        finally{
            if(savedCursor != null){
                savedCursor.close();
            }
            if(database!= null){
                database.close();
            }
        }
    }
    
    public void                         serviceDisConnected() {
        
    }

    @Override
    public void                         didFailServiceOperation(WSBase response, int id){

    }
    @Override
    public void                         didFinishServiceOperation(WSBase response, int id){

    }
    

    
    /**
     * readSavedArticles and showSavedArticles are both synchronized on this activity, so a read
     * and a display cannot interleave.
     */
    private synchronized void           showSavedArticles(){
        
        if (savedArticles == null || savedArticles.size() == 0) {
            showEmptyMessage(R.string.no_articles_saved);

        } else {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // density is the factor from dp to pixels, for example 2.0 on an xhdpi screen.
            float scaleFactor = metrics.density;
            
            if (articleIds == null) {
                updateArticleIds();
            }

            SavedArticlesAdapter adapter = new SavedArticlesAdapter(this, 
                    R.layout.article_item, 
                    savedArticles, 
                    lorsaviaService, 
                    thumbHeight,
                    thumbWidth, 
                    scaleFactor,
                    articleIds,
                    lastPageNumbers);
    
            articleList.setAdapter(adapter);
            // Registered each time an adapter is set; the menu items come from
            // onCreateContextMenu.
            registerForContextMenu(articleList);
            showArticleList();
        }
    }
    
    @Override
    protected void                      updateArticleIds() {

        if (savedArticles != null) {
            SavedArticlesAdapter adapter = (SavedArticlesAdapter) articleList.getAdapter();
            if (adapter != null) {
                // invalidate only requests a redraw; the ids reach the adapter through
                // setArticleIds below.
                articleList.invalidate();
            }
            
            String[] ids = new String[savedArticles.size()];
            
            int idx = 0;
            Iterator<ArticleData> iter = savedArticles.iterator();
            while (iter.hasNext()) {
                ids[idx++] = iter.next().getArticleId();
            }
            
            articleIds = ids;

            if (adapter != null) {
                adapter.setArticleIds(articleIds);
            }

            
        }
        
    }
    
    private void                        showEmptyMessage(int resId){
        // The list and the empty view are switched together, so only one of them is visible.
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText(getString(resId));
        articleList.setVisibility(View.GONE);
    }


    private void                        showArticleList() {
        emptyView.setVisibility(View.GONE);
        articleList.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void                         onBackPressed() {
        
        // Back switches the app to the library tab and reopens the tabs, in place of the default
        // handling.
        getLorsaviaApp().setCurrentTabId(LorsaviaApplication.LIBRARY_TAB_ID);
        openTabs();

    }

}
