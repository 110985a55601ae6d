/*
 * Shows a list of articles, each as a row with a title and a two-line teaser. getView reuses or
 * inflates a row and keeps its widgets in a holder stored in the view tag. It then asks the
 * activity's database whether the article's CMS id was visited, and colours the text to match. It
 * also strips markup from the teaser and records the article id in the holder. One shared click
 * listener reads that holder back, marks the row visited and has the hosting activity open the
 * article. The context must be a LorsaviaActivity.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

/**
 * The Class FeedArticleAdapter.
 */
public class FeedArticleAdapter extends BaseAdapter {
	
	/** The Constant TAG. */
	private static final String TAG = "FeedArticleAdapter";
	
	/** The context. */
	Context context;
	
	/** The articles. */
	LinkedList<ArticleData> articles;
	
	/** The service. */
	LorsaviaService service;

	/** The on click listener */
	View.OnClickListener itemClickListener;
	
	/**
	 * Section names handed unchanged to openArticle on every item click.
	 */
	String[] sections;

    int pageWidth;
    int pageHeight;
	/**
	 * Instantiates a new feed article adapter.
	 *
	 * @param context the context
	 * @param articles the articles
	 * @param service the service
	 */
	public FeedArticleAdapter(final Context context,
							  final LinkedList<ArticleData> articles,
							  final LorsaviaService service,
                              final int pageWidth,
                              final int pageHeight,
							  final String[] sections) {
		// One instance serves every row, because onClick finds the row's data through the holder
		// in the clicked view's tag.
		this.itemClickListener = new ArticleClickListener();
		this.context = context;
		this.articles = articles;
		this.service = service;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
		this.sections = sections;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// A null list is treated as empty, giving zero rows.
		if (articles == null) {
			return 0;
		}
		else {
			return articles.size();	
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(final int position) {
		// Positions past the end yield null instead of throwing; getView turns that null into a
		// null row.
		if (articles == null || articles.size() <= position) {
			return null;
		}
		else {
			return articles.get(position);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(final int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position,
						final View convertView,
						final ViewGroup parent) {
		if (articles == null) {
			return null;
		}
		
		ArticleData article = (ArticleData)this.getItem(position);
		if (article == null) {
			return null;
		}
		
		View view;
		ArticleViewHolder holder;

		// Only a fresh inflation creates the holder and attaches the listener; a recycled row
		// already carries both from an earlier pass.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.article_item, null);
			holder = new ArticleViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.article_item_view);
			holder.teaserView = (TextView) view.findViewById(R.id.article_item_view2);
    		holder.imageView = (WSImageView) view.findViewById(R.id.article_item_view3);
    		// The image view is hidden at inflation and nothing in this adapter shows it again.
    		holder.imageView.setVisibility(View.GONE);
			view.setTag(holder);
			view.setOnClickListener(itemClickListener);
		}
		else {
			view = convertView;
			holder = (ArticleViewHolder) convertView.getTag();
		}
		
		DatabaseAdapter database = null; 
	    Cursor cursor = null;
	    // Changes link color to mimic a webpage with visited links
        try {
        	// The cast requires the context to be a LorsaviaActivity; a ClassCastException here is
        	// not caught by the SQLException handler below.
        	database = ((LorsaviaActivity)this.context).getDb();
        	database.open();
            cursor = database.getVisitedLinks(article.getCmsId());
            // A row counts as visited only when the lookup returns rows and the first column
            // equals the article's CMS id; a null cursor falls through to the unvisited colours.
            if((cursor != null) && (cursor.getCount() > 0) && (cursor.getString(0).equals(article.getCmsId()))) {
        		holder.titleView.setTextColor(this.context.getResources().getColor(R.color.visitedTitle));
        		holder.teaserView.setTextColor(this.context.getResources().getColor(R.color.visitedTeaser));
            } else {
        		holder.titleView.setTextColor(this.context.getResources().getColor(R.color.unvisitedTitle));
	    		holder.teaserView.setTextColor(this.context.getResources().getColor(R.color.unvisitedTeaser));
            }
			cursor.close();
			cursor.deactivate();
            database.close();
        }
        catch (SQLException exception) {
			// If the lookup fails before a colour is set, a recycled row keeps the colours from
			// its previous article.
			LogWrapper.d(TAG, "Failed in opening visited.db");
		}
		finally {
			// Runs after success and failure alike, so the cursor and database are closed even
			// when the lookup throws.
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}

		holder.titleView.setText(article.getTitle());
		String teaserText = article.getTeaser();
		
		// Only teasers containing '<' or '&' are converted, and the result is written back into
		// the article so later bindings start from the converted text.
		if ((teaserText != null) && ((teaserText.indexOf('<') >= 0) || (teaserText.indexOf('&') >= 0))) {
			teaserText = StringUtils.htmlToText(teaserText);
			article.setTeaser(teaserText);
		}
			
		// Overwritten on every bind, so a recycled row's click opens the article it currently
		// shows.
		holder.articleId = article.getArticleId();
		holder.teaserView.setText(teaserText);
		holder.teaserView.setMaxLines(2);
   		
	    return view;
	}

	/**
	 * The Class ArticleViewHolder.
	 */
	static class ArticleViewHolder {
		TextView titleView;
		TextView teaserView;
		/**
		 * Filled from getArticleId, which is what a click opens; the visited lookup uses getCmsId
		 * instead.
		 */
		String articleId;
		WSImageView imageView;
	}
	
	/**
	 * The Class ArticleClickListener.
	 */
	class ArticleClickListener implements View.OnClickListener {
		/**
		 * Recolours the tapped row at once, then asks the hosting activity, which must be a
		 * LorsaviaActivity, to open the stored article id with the adapter's sections.
		 */
		public void onClick(View v) {
			LorsaviaActivity activity;
			ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
			// Changes title and teaser to reflect visited and unvisited links of article
			holder.titleView.setTextColor(v.getContext().getResources().getColor(R.color.visitedTitle));
			holder.teaserView.setTextColor(v.getContext().getResources().getColor(R.color.visitedTitle));
			activity = (LorsaviaActivity) v.getContext();
			activity.openArticle(holder.articleId, true, sections, null);
		}
	}
}
