/*
 * Builds the section header rows for a sectioned list. Each new row inflates actives_section and
 * keeps its title TextView in a holder set as the row's tag. Later calls reuse the row and only
 * set the caption text. A null caption yields no header at all.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;

public class ActivesAdapter extends SectionAdapter {
	Context context;
	
	public ActivesAdapter(Context context) {
		this.context = context;
	}

	@Override
	protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {

		HeaderViewHolder holder;
		if (caption == null) {
			return null;
		}

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.actives_section, null);
			TextView titleView = (TextView)convertView.findViewById(R.id.feed_section_view);

			holder = new HeaderViewHolder();
			holder.titleView = titleView;

			convertView.setTag(holder);
		} else {
			// A recycled header already carries the holder from when it was built, so no inflate
			// or findViewById is needed.
			holder = (HeaderViewHolder)convertView.getTag();
		}

		holder.titleView.setText(caption);
		return convertView;
	}

	static class HeaderViewHolder {
		TextView titleView;
	}
}
