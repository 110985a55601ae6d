/*
 * Supplies the section header rows for a SectionAdapter. Each header inflates the feed_section
 * layout and shows the caption in its single text view. A recycled header is reused through the
 * holder kept in its tag.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;

/**
 * The Class FeedArticlesAdapter.
 */
public class FeedArticlesAdapter extends SectionAdapter {

	/** The context. */
	Context context;

	/**
	 * Instantiates a new feed articles adapter.
	 * 
	 * @param context
	 *            the context
	 */
	public FeedArticlesAdapter(final Context context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsavia.android.Whistler.adapters.SectionAdapter#getHeaderView
	 * (java.lang.String, int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	protected View getHeaderView(final String caption,
			final int index,
			final View convertView,
			final ViewGroup parent) {
		// A null caption yields no header view at all.
		if (caption == null) {
			return null;
		}

		View result;
		HeaderViewHolder holder;
		// Only a fresh inflation builds the holder; a recycled header must have been created here
		// so its tag is a HeaderViewHolder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.feed_section, null);
			holder = new HeaderViewHolder();
			holder.titleView = (TextView) result.findViewById(R.id.feed_section_view);
			result.setTag(holder);
		}
		else {
			result = convertView;
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Set on every call so a recycled header shows the current caption, not the one it was
		// built with.
		holder.titleView.setText(caption);

		return result;
	}

	/**
	 * The Class HeaderViewHolder.
	 */
	static class HeaderViewHolder {

		/** The title view. */
		TextView titleView;
	}
}
