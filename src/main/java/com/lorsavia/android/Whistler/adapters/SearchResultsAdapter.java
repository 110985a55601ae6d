/*
 * Shows search results as rows with a thumbnail, title and HTML blurb; tapping a row makes the
 * result's document current in the application's collection and then opens its article. The
 * constructor copies each result's article id and parsed document id into two arrays indexed like
 * the result list. getView puts the row's document id and article id into the holder stored as the
 * row's tag, and the shared click listener reads them from there and passes both whole arrays to
 * openArticle.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchData;

import java.util.Iterator;
import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<SearchData> {
	private static final String TAG = "SearchResultsAdapter";
	Context context;
	int layoutResId;
	List<SearchData> searchResults;
	View.OnClickListener clickListener = new SearchResultClickListener();
	LorsaviaService service;
	int imageHeight, imageWidth;
	float imageScale;
	int[] documentIds;
	String[] articleIds;
	

	/**
	 * Each result's document id must parse as an int, or Integer.parseInt throws
	 * NumberFormatException and construction fails.
	 */
	public SearchResultsAdapter(Context ctx, int layoutResourceId, List<SearchData> searchResults, LorsaviaService svc, int imageHeight, int imageWidth, float imageScale) {
		super(ctx, layoutResourceId, searchResults);
		layoutResId = layoutResourceId;
		this.searchResults = searchResults;
		this.context = ctx;
        this.service = svc;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.imageScale = imageScale;
        // Both arrays are sized once here, so they stay aligned with the results only while the
        // list is not changed.
        this.documentIds = new int[searchResults.size()];
        this.articleIds = new String[searchResults.size()];
        // One counter indexes both arrays, so entry i of each belongs to result i; for example a
        // result at index 3 with document id "42" gives documentIds[3] = 42.
        int i = 0;
        for (SearchData searchResult : searchResults) {
        	this.articleIds[i] = searchResult.getArticleId();
        	this.documentIds[i++] = Integer.parseInt(searchResult.getDocumentId());
        }
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SearchData searchData = getItem(position);
		if (searchData == null) {
			return null;
		} else {
			WSImageView imageView;
			TextView titleView;
			TextView blurbView;
			RelativeLayout layout;
			SearchResultViewHolder holder;
			// All rows use the same layout, so any recycled view carries a SearchResultViewHolder
			// in its tag.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		    	layout = (RelativeLayout)li.inflate(R.layout.article_item, null);
		    	imageView = (WSImageView)layout.findViewById(R.id.article_item_view3);
		    	titleView = (TextView) layout.findViewById(R.id.article_item_view);
		    	blurbView = (TextView) layout.findViewById(R.id.article_item_view2);
		    	layout.setOnClickListener(clickListener);
		    	holder = new SearchResultViewHolder();
		    	holder.thumbnailView = imageView;
		    	holder.titleView = titleView;
		    	holder.blurbView = blurbView;
		    	layout.setTag(holder);
			} else {
		    	layout = (RelativeLayout) convertView;
		    	holder = (SearchResultViewHolder) layout.getTag();
		    	titleView = holder.titleView;
		    	imageView = holder.thumbnailView;
		    	blurbView = holder.blurbView;
			}
	    	// Read from the array built in the constructor, so position must be within the results
	    	// the adapter was created with.
	    	holder.documentId = documentIds[position];
	    	holder.articleId = searchData.getArticleId();
	    	
	    	titleView.setText(searchData.getArticleTitle());
	    	blurbView.setText(Html.fromHtml(searchData.getBlurb()));
	    	
	    	// Example: imageWidth 60 and imageScale 1.5 give 90.0, rounded to a maxWidth of 90.
	    	int maxHeight = Math.round(imageHeight * imageScale);
			int maxWidth = Math.round(imageWidth * imageScale);
	    	// Image settings are reapplied on each bind because a recycled row may carry those of
	    	// another result.
	    	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	imageView.setService(service);
	    	imageView.setAutoLoadImage(true);
	    	imageView.setMaxHeight(maxHeight);
	    	imageView.setMaxWidth(maxWidth);
	    	imageView.initialize(getContext(), searchData.getThumbnailUrl());
	    	
	        return layout;
		}
	}

	static class SearchResultViewHolder {
		WSImageView thumbnailView;
		TextView titleView;
		@SuppressWarnings("unused")
		TextView secondaryView;
		TextView blurbView;
		int documentId;
		String articleId;
	}
	
	/**
	 * An inner class so it can pass the adapter's articleIds and documentIds arrays.
	 */
	class SearchResultClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// Any exception during the lookup or the open is caught and only its stack trace
			// printed, so a failing tap shows nothing to the user.
			try {
				SearchResultViewHolder holder = (SearchResultViewHolder) view.getTag();
				view.setSelected(false);
				LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
				LorsaviaApplication lorsaviaApplication = (LorsaviaApplication) activity.getApplication();
				CollectionMetadata collection = lorsaviaApplication.getCollection();
				// Without a collection the current document is left as it is and the article still
				// opens.
				if (collection != null) {
					Iterator<DocumentMetadata> iter = collection
							.getDocuments().iterator();
					while (iter.hasNext()) {
						DocumentMetadata doc = iter.next();
						// The first document whose id equals the row's becomes current; if none
						// matches, the current document is unchanged.
						if (doc.getDocumentId() == holder.documentId) {
							lorsaviaApplication.setCurrentDocument(doc);
							break;
						}
					}
				}
				// Receives this row's article id together with the ids of every result in list
				// order.
				activity.openArticle(holder.articleId, false, articleIds, documentIds);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
}
