/*
 * Lists saved articles with two row kinds: an article whose article id is empty gets a title-only
 * row, any other gets an image, title and teaser row that opens the article when tapped. Each bind
 * turns a teaser holding '<' or '&' from HTML into text and stores it back in the article. After
 * every bind the title and teaser colors are set from the visited-links database reached through
 * the activity, which is opened and closed for each row. The articleIds and documentIds arrays are
 * handed unchanged to openArticle on each tap.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.List;

public class SavedArticlesAdapter extends ArrayAdapter<ArticleData>
	implements View.OnCreateContextMenuListener {
	private static final String TAG = "ArticlesAdapter";
	Context context;
	int layoutResId;
	LorsaviaService service;
	View.OnClickListener clickListener = new SavedArticleClickListener();
	/**
	 * Base thumbnail bounds; getView multiplies each by imageScale and rounds the result to get
	 * the image's maximum size.
	 */
	int imageHeight, imageWidth;
	float imageScale;
    /**
     * Passed as they are to openArticle on every click; nothing here reads or checks them, so
     * their order and length are up to the caller.
     */
    String[] articleIds;
    int[] documentIds;

	public SavedArticlesAdapter(Context ctx, int layoutResourceId, List<ArticleData> articles, LorsaviaService svc, int imageHeight, int imageWidth, float imageScale, String[] articleIds, int[] documentIds) {
		super(ctx, layoutResourceId, articles);
		layoutResId = layoutResourceId;
        this.service = svc;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.imageScale = imageScale;
        this.articleIds = articleIds;
        this.documentIds = documentIds;
	}

	/**
	 * An inner class rather than static, because applyVisitedState calls the enclosing adapter's
	 * getContext().
	 */
	class SavedArticleViewHolder {
		WSImageView imageView;
		TextView titleView;
		TextView teaserView;
		String articleId;
		
		/**
		 * Colors the row as visited when the first row of the cursor holds the article's CMS id,
		 * and as unvisited otherwise; an SQLException only logs and leaves the colors as they
		 * were.
		 */
		public void applyVisitedState(ArticleData article) {
		    DatabaseAdapter db = null;
		    Cursor visited = null;
		    Resources res = getContext().getResources();

		    try {
			    // The adapter's context must be a LorsaviaActivity; the database is opened here
			    // and closed in finally, once per bound row.
			    db = ((LorsaviaActivity)getContext()).getDb();
		        db.open();
		        visited = db.getVisitedLinks(article.getCmsId());
		        // Reads column 0 without moving the cursor, so this depends on getVisitedLinks
		        // returning a cursor already on its first row.
		        if (visited != null && visited.getCount() > 0 && visited.getString(0).equals(article.getCmsId())) {
		        	titleView.setTextColor(res.getColor(R.color.visitedTitle));
		        	if (teaserView != null) teaserView.setTextColor(res.getColor(R.color.visitedTeaser));
		        } else {
		        	titleView.setTextColor(res.getColor(R.color.unvisitedTitle));
		        	if (teaserView != null) teaserView.setTextColor(res.getColor(R.color.unvisitedTeaser));
		        }
		    } catch (SQLException e) {
		    	LogWrapper.e(TAG, "Failed in opening visited.db");
		    } finally {
		        // The null checks cover a failure before the cursor or database was assigned, and
		        // closing in finally releases both even when the query throws.
		        if (visited != null) {
		        	visited.close();
		        }
		        if (db != null) {
		        	db.close();
		        }
		    }
		}
	}

	@Override
	public int getViewTypeCount() {
		// Declaring two kinds makes the list recycle title-only and full rows separately;
		// getItemViewType must return only 0 or 1 to match.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 for an empty article id (title-only row), 1 otherwise; the article id must not be
		// null.
		return getItem(position).getArticleId().equals("") ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SavedArticleViewHolder holder;
		RelativeLayout layout;
		ArticleData article = getItem(position);
		// The row kind is fixed when the view is created; the list hands back a recycled view only
		// for an article of the same kind (getItemViewType).
		if (convertView == null) {
			// A title-only row gets no click or context-menu listener, so tapping it does nothing.
			if (article.getArticleId().equals("")) {
		    	layout = new RelativeLayout(getContext());
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
				// Inflating into a new RelativeLayout with attachToRoot true makes the resource a
				// child of this wrapper, which is what getView returns and what recycling casts
				// back.
				li.inflate(layoutResId, layout, true);
		    	holder = new SavedArticleViewHolder();
		    	holder.titleView = (TextView) layout.findViewById(R.id.article_item_view);
		    	layout.setTag(holder);
			} else {
		    	layout = new RelativeLayout(getContext());
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
				li.inflate(layoutResId, layout, true);
		    	holder = new SavedArticleViewHolder();
		    	holder.imageView = (WSImageView) layout.findViewById(R.id.article_item_view3);
		    	holder.titleView = (TextView) layout.findViewById(R.id.article_item_view);
		    	holder.teaserView = (TextView) layout.findViewById(R.id.article_item_view2);
		    	layout.setTag(holder);
		    	// Only full rows register the click listener and this adapter as context-menu
		    	// listener; onCreateContextMenu adds no items.
		    	layout.setOnClickListener(clickListener);
		    	layout.setOnCreateContextMenuListener(this);
			}
		}
		else {
			layout = (RelativeLayout) convertView;
	    	holder = (SavedArticleViewHolder) layout.getTag();
		}
		
		String teaser = article.getTeaser();
		// Storing the converted teaser back means a later bind of the same article finds no markup
		// characters and skips the conversion.
		if (teaser != null && (teaser.indexOf('<') >= 0 || teaser.indexOf('&') >= 0)) {
			teaser = StringUtils.htmlToText(teaser);
			article.setTeaser(teaser);
		}

		// The article id is set only for full rows, which are also the only rows with a click
		// listener.
		if (!article.getArticleId().equals("")) {
			holder.articleId = article.getArticleId();	    	
	    	// Example: imageHeight 100 and imageScale 1.5 give 150.0, which Math.round turns into
	    	// a maxHeight of 150.
	    	int maxHeight = Math.round(imageHeight * imageScale);
			int maxWidth = Math.round(imageWidth * imageScale);
	    	// Every image setting is reapplied on each bind because a recycled row may carry
	    	// settings from another article.
	    	holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	holder.imageView.setService(service);
	    	holder.imageView.setAutoLoadImage(true);
	    	holder.imageView.setMaxHeight(maxHeight);
	    	holder.imageView.setMaxWidth(maxWidth);
	    	holder.imageView.initialize(getContext(), article.getImageUrl());    	
	    	holder.teaserView.setText(teaser);
		}
		
		holder.titleView.setText(article.getTitle());
    	// Runs on every bind, so a recycled row never keeps the visited color of the article it
    	// showed before.
    	holder.applyVisitedState(article);
		    	
    	return layout;
	}
	
	/**
	 * An inner class so it can pass the adapter's current articleIds and documentIds.
	 */
	class SavedArticleClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The holder's article id is the one from the row's last bind; the row's context must
			// be a LorsaviaActivity.
			SavedArticleViewHolder holder = (SavedArticleViewHolder) v.getTag();
			LorsaviaActivity activity = (LorsaviaActivity) v.getContext();
			activity.openArticle(holder.articleId, false, articleIds, documentIds);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

	}

	public String[] getArticleIds() {
		return articleIds;
	}

	/**
	 * Replaces the array used by later clicks; documentIds stays as given to the constructor.
	 */
	public void setArticleIds(String[] articleIds) {
		this.articleIds = articleIds;
	}
}
