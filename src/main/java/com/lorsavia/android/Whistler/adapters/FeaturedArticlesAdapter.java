/*
 * Shows each FeaturedArticle as a row whose title is converted from HTML to text, trimmed and
 * ellipsized at the end. New rows wrap the inflated resource in a LinearLayout; recycled rows are
 * reused as they are. The title view is looked up on every bind because no holder is kept. A
 * layout without that view gives a row with no title set.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.webreader.view.data.FeaturedArticle;

import java.util.List;

public class FeaturedArticlesAdapter extends ArrayAdapter<FeaturedArticle> {
	Context context;
	List<FeaturedArticle> articles;
	int layoutResId;

	public FeaturedArticlesAdapter(Context context, int resource, List<FeaturedArticle> objects) {
		super(context, resource, objects);
		this.layoutResId = resource;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout wrapper;
		FeaturedArticle article = getItem(position);		

		if (convertView == null) {
			wrapper = new LinearLayout(getContext());
			 
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(layoutResId, wrapper,true);
			
		} else {
			wrapper = (LinearLayout)convertView;
		}
		
		TextView titleView = (TextView)wrapper.findViewById(R.id.featured_article_title);
		if (titleView != null) {
			titleView.setText(StringUtils.htmlToText(article.getTitle()).trim());
			titleView.setEllipsize(TextUtils.TruncateAt.END);
		}

		return wrapper;
	}
}
