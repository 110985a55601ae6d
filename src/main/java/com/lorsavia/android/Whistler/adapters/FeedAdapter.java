/*
 * Lists the articles of one FeedData as title-only rows inflated from feed_item. A null feed or
 * article list is tolerated throughout: the count is 0, getItem returns null for positions past
 * the end, and getView returns null. Recycled rows carry their title TextView as the tag, so only
 * new rows are inflated and searched.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.cms.data.FeedData;

public class FeedAdapter extends BaseAdapter {
	Context context;
	FeedData feedData;
	
	public FeedAdapter(Context context, FeedData feedData) {
		this.context = context;
		this.feedData = feedData;
	}

	@Override
	public int getCount() {
		return (this.feedData == null || this.feedData.getArticles() == null) ? 0 : this.feedData.getArticles().size();
	}

	@Override
	public Object getItem(int pos) {
		return (this.feedData == null || this.feedData.getArticles() == null || this.feedData.getArticles().size() <= pos) ? null : this.feedData.getArticles().get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so an id refers to whatever article currently sits at
		// that position.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {		
		if (this.feedData != null && this.feedData.getArticles() != null && this.feedData.getArticles().size() > pos) {
			TextView titleView;
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.feed_item, null);
				titleView = (TextView)convertView.findViewById(R.id.feed_item_view);
				// The tag is the TextView itself, so reuse skips findViewById entirely.
				convertView.setTag(titleView);
				
			} else {
				titleView = (TextView)convertView.getTag();
			}
			
			ArticleData article = this.feedData.getArticles().get(pos);
			
			// Set title
			titleView.setText(article.getTitle());

			return convertView;
		}
		
		return null;
	}
}
