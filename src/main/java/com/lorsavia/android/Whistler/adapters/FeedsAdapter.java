/*
 * Section adapter whose header at a given index shows the title of the feed at that index in the
 * feeds list, which can be swapped through setFeeds.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.cms.data.FeedData;

import java.util.List;

public class FeedsAdapter extends SectionAdapter {
	
	Context context;
	List<FeedData> feeds;
	
	public FeedsAdapter(final Context context, List<FeedData> feeds) {
		this.feeds = feeds;
		this.context = context;
	}
	
	@Override
	protected View getHeaderView(final String caption,
			final int index,
			final View convertView,
			final ViewGroup parent) {
		View view;
		
		// A missing list or an index past the end yields no header.
		if (feeds == null || feeds.size() <= index) {
			return null;
		}
		else {
			FeedData feed = feeds.get(index);
			// Inflates a new header on every call and ignores convertView, so header rows are
			// never recycled.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.feed_section, null);
			TextView textView = (TextView)view.findViewById(R.id.feed_section_view);
			textView.setText(feed.getTitle());
		}
		
		return view;
	}

	public List<FeedData> getFeeds() {
		return feeds;
	}

	/**
	 * Replaces the list reference only; nothing here notifies the list view, so the caller must
	 * trigger a refresh.
	 */
	public void setFeeds(List<FeedData> feeds) {
		this.feeds = feeds;
	}
}
