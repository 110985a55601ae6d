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
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class LinksAdapter.
 */
public class LinksAdapter extends BaseAdapter {
	
	/** The Constant TAG. */
	private static final String TAG = "LinksAdapter";

	/** The context. */
	private Context context;

    /**
     * Kept index-aligned with folios; a link and its page folio are always added together.
     */
    List<LinkData> links = new ArrayList<LinkData>();
    List<String> folios = new ArrayList<String>();
	/**
	 * One listener shared by every row, which reads the row's data from the clicked view's tag.
	 */
	private View.OnClickListener clickListener = new LinkClickListener();

	/**
	 * Instantiates a new link adapter.
	 * @param context
	 *            the context
	 */
	public LinksAdapter(Context context) {
		// Must run before init, because init reads the context field.
		super();
        this.context = context;
        init();
	}

    /**
     * initialize adapter from {@link LorsaviaApplication} pageList
     */
    protected void init() {
        // The context must be a LorsaviaActivity whose application is a LorsaviaApplication.
        LorsaviaApplication app = (LorsaviaApplication) ((LorsaviaActivity) context).getApplication();
        Iterator<PageMetadata> pageIterator =
                app.getPageList().iterator();
        // Pages are visited in page-list order, so rows follow page order and then link order
        // within a page.
        while(pageIterator.hasNext()) {
            PageMetadata pageData = pageIterator.next();
            // Pages without a link list are skipped.
            if (pageData.getLinks() != null) {
                // The lists start empty, so with no page links the adapter has no rows.
                if (links == null) {
                    links = new ArrayList<LinkData>();
                    folios = new ArrayList<String>();
                }
                Iterator<LinkData> linkIterator =
                        pageData.getLinks().iterator();
                while(linkIterator.hasNext()) {
                    LinkData link = linkIterator.next();
                    // add all links with http or mailto protocol
                    if (link.getLink() == null) {
                        continue;
                    }
                    if (link.getLink().startsWith("http://")) {
                        links.add(link);
                        folios.add(pageData.getFolio());
                    }
                    if (link.getLink().startsWith("mailto:")) {
                        links.add(link);
                        folios.add(pageData.getFolio());
                    }
                }
            }
        }
		LogWrapper.d(TAG, "init: size of links is " + links.size());
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
        // Zero when no page has a matching link.
        return links.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(final int position) {
		// No bounds check, so an out-of-range position throws.
		return links.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(final int position) {
		// The row id comes from the link itself, not the position.
		return links.get(position).getLinkId();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent) {
        LinkData link = (LinkData)getItem(position);
        // Read by the same index as the link, relying on the two lists being aligned.
        String folio = folios.get(position);

		if (link == null) {
			return null;
		}
		
		View view;
		LinkViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.links_item, null);
			holder = new LinkViewHolder();
			holder.textView = (TextView)view.findViewById(R.id.actives_item_view);
            // URL, alt and folio are written on every bind in both branches, so a recycled row
            // clicks through to the link it currently shows.
            holder.url = link.getLink();
            holder.alt = link.getAlt();
            holder.folio = folio;

			view.setTag(holder);
	    	view.setOnClickListener(clickListener);
		}
		else {
			view = convertView;
			holder = (LinkViewHolder) convertView.getTag();
            holder.url = link.getLink();
            holder.alt = link.getAlt();
            holder.folio = folio;
		}

		// Shows the alt text, not the URL.
		holder.textView.setText(holder.alt);
	    return view;
	}

	/**
	 * The Class LinkViewHolder.
	 */
	static class LinkViewHolder {
        String url;
        String folio;
        String alt;

		TextView textView;
	}
	
	/**
	 * The Class LinkClickListener.
	 */
	static class LinkClickListener implements View.OnClickListener {
		/**
		 * Records the click with the row's URL and folio before opening the browser; the view's
		 * context must be a LorsaviaActivity.
		 */
		public void onClick(View v) {
			LinkViewHolder holder = (LinkViewHolder) v.getTag();
			Tracker.trackClickedLink(null, holder.url, holder.folio, null, null);
			LorsaviaActivity activity = (LorsaviaActivity) v.getContext();
			activity.openBrowser(holder.url);
		}
	}
}
