/*
 * Gathers every video item (popup type "h264") from the pages of the application's page list and
 * shows each as a row with its title; tapping a row opens the media player for that item. The list
 * is built once, by init from the constructor, so it reflects the page list as it was then.
 * getView copies each item's url, title, folio page and popup type into a holder stored as the
 * row's tag, and the shared click listener reads them back from there.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends BaseAdapter {
	private Context context;
	private List<MediaData> mediaItems = new ArrayList<MediaData>();
	/**
	 * One listener instance serves every row; it finds its item through the tapped row's tag, not
	 * through a captured position.
	 */
	private View.OnClickListener clickListener = new MediaItemClickListener();
	
	public MediaAdapter(Context context) {
		super();
		this.context = context;
		init();
	}
	
	/**
	 * Runs from the constructor, so an override in a subclass runs before that subclass's own
	 * field initialisers.
	 */
	protected void init() {
		// The context must be a LorsaviaActivity whose application is a LorsaviaApplication, or
		// these casts throw ClassCastException.
		LorsaviaApplication application = (LorsaviaApplication) ((LorsaviaActivity) context).getApplication();
		for (PageMetadata page: application.getPageList()) {
			List<MediaData> pageMedia = page.getMedia();
			// Pages without media give null here and are skipped; each media item must have a
			// non-null popup type for the comparison below.
			if (pageMedia != null) {
				for (MediaData mediaData: pageMedia) {
					// filter out everything but video files
					if (mediaData.getPopupType().equals("h264"))
						mediaItems.add(mediaData);
				}
			}
		}
	}
	
	public int getCount() {
		return mediaItems.size();
	}

	public Object getItem(int idx) {
		return mediaItems.get(idx);
	}

	public long getItemId(int position) {
		return mediaItems.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MediaData mediaData = (MediaData) getItem(position);
		
		if (mediaData == null) {
			return null;
		} else {
	    	MediaItemViewHolder holder;

	    	// Only a new row gets the holder and click listener; a recycled row already carries
	    	// both in its tag.
	    	if (convertView == null) {
	    		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
	    		convertView = li.inflate(R.layout.media_item, null);
		    	holder = new MediaItemViewHolder();
		    	holder.titleView = (TextView) convertView.findViewById(R.id.actives_item_view);
	    		convertView.setTag(holder);
		    	convertView.setOnClickListener(clickListener);
	    	} else {
	    		holder = (MediaItemViewHolder) convertView.getTag();
	    	}
	    	
	    	// Holder values are overwritten on every bind because a recycled row may have shown
	    	// another item, and the listener reads them at tap time.
	    	holder.url = mediaData.getUrl();
	    	holder.title = mediaData.getTitle();
	    	holder.folioPage = mediaData.getFolioPage();
	    	holder.popupType = mediaData.getPopupType();
	    	holder.titleView.setText(holder.title);
	    	
	    	return convertView;
		}
	}
	
	static class MediaItemViewHolder {
		TextView titleView;
		String url;
		String title;
		String folioPage;
		String popupType;
	}

	static class MediaItemClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// Relies on the tag set in getView; the view's context must be a LorsaviaActivity.
			MediaItemViewHolder holder = (MediaItemViewHolder) view.getTag();
			((LorsaviaActivity) view.getContext()).openMediaPlayer(holder.url, holder.title, holder.folioPage, holder.popupType);
		}
	}
}
