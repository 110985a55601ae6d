package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.widgets.ImageGallery;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Gallery positions are offset by one from pageList: position 0 is the front cover spacer and
 * size()+1 the back one, so 10 pages give 12 positions.
 */
public class PageAdapter extends BaseAdapter {
	private static final String TAG = "PageAdapter";
	
	protected static final int ELASTICITY_DIP = 10; // the space in dips between pages
	protected Context context;
	protected LorsaviaService service;
	protected ImageGallery gallery;
	protected List<PageMetadata> pageList;
	protected int viewWidth;
	protected int viewHeight;
	protected int titleBarHeight;
    
    private static final int PAGE_PRELOAD_BEFORE = 2;
    private static final int PAGE_PRELOAD_AFTER = 2;
    
    private WeakReference<View>[] viewCache;
    
    static class PageViewHolder {
        WSImageView imageView;
    }
	
	public PageAdapter(PagesMetadata pagesMetadata, Context context, LorsaviaService service, int titleBarHeight, ImageGallery gallery, int viewWidth, int viewHeight) {
        super();
        this.context = context;
        this.service = service;
        this.gallery = gallery;
		pageList = pagesMetadata.getPages();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.titleBarHeight = titleBarHeight;
        
        // One weak slot per page, indexed by page (position minus one), so the garbage collector
        // can still reclaim views the gallery drops.
        viewCache = new WeakReference[pageList.size()];
	}

	public int getCount() {
		// A null page list yields an empty gallery; otherwise two extra positions are added for
		// the cover spacers.
		return pageList == null ? 0 : pageList.size() + 2; // add two for front and back cover inserts
	}

	public Object getItem(int position) {
		// need to offset position, because front cover image is position 0
		if (pageList == null || position == 0 || position > pageList.size())
			return null;
		else
			return pageList.get(position - 1);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		PageMetadata page = (PageMetadata) getItem(position);
		View returnView;
		
		// The cover positions get a narrow empty view ELASTICITY_DIP pixels wide (the value is
		// used unscaled) instead of a page image.
		if (page == null) { // no page for front and back cover
			returnView = new View(getContext());
			returnView.setLayoutParams(new Gallery.LayoutParams(ELASTICITY_DIP, ViewGroup.LayoutParams.FILL_PARENT));
		} else {
			String imageUrl = page.getImage();
			if (convertView == null) { 
				// need to initialize a new view, since this is not being reused
				convertView = reuseView(position);
			}
			returnView = convertView;
						
			PageViewHolder holder;
			// A view from reuseView may be a fresh LinearLayout with no holder yet, so the image
			// view is built on first use rather than by the convertView null check.
			if (!(convertView.getTag() instanceof PageViewHolder)) { 
				// create a view from scratch
				holder = new PageViewHolder();
				
				LinearLayout itemView = (LinearLayout) convertView;
				
				int scaleToWidth = viewWidth;
				int scaleToHeight = viewHeight;
				
		    	WSImageView imageView;
		    	
		    	imageView  = new WSImageView(context, null, service, false, ImageView.ScaleType.FIT_CENTER, scaleToWidth, scaleToHeight);
		    	if (context instanceof ImageServiceDelegate) {
		    		imageView.setDelegate((ImageServiceDelegate) context);
		    	}
	        	
	        	holder.imageView = imageView;
	        	imageView.setGallery(gallery);
	        	
		    	itemView.addView(imageView);
		    	itemView.setTag(holder);
		    	itemView.setLayoutParams(new Gallery.LayoutParams(scaleToWidth, scaleToHeight));
		    	
		    	holder.imageView.setZoomable(true);
				imageView.setMinimumWidth(scaleToWidth);
				imageView.setMinimumHeight(scaleToHeight);
												
				imageView.loadImage(imageUrl);
			} else { 
	    		// reuse the old view
		    	holder = (PageViewHolder) convertView.getTag();
		    	// The image is only reloaded when the recycled view holds a different URL;
		    	// clearing the bitmap first stops the old page showing while the new one loads.
		    	if (!imageUrl.equals(holder.imageView.getImageUrl())) {
		    		holder.imageView.getImageView().setImageBitmap(null);
		    		holder.imageView.setImageUrl(imageUrl);
		    		holder.imageView.reset();
		    		holder.imageView.loadImage(imageUrl);
		    	}
			}
			holder.imageView.setZoomable(true);
		}

        return returnView;
    }
	
    /**
     * ImageGallery recycles views, so modifying the image in the current view
     * will change all of the views (eventually). This method lets us reuse 
     * page views so we don't have to keep allocating new ones. Views outside
     * the preload range are reset.
     * 
     * @param page
     * @return an existing view, or a new one if no reusable view is available
     */
	protected View reuseView(int page) {
		// Converts a gallery position to a cache index; position 0 also maps to index 0, so a view
		// index of size()+1 would overrun the array.
		if (page > 0)
			page--;
		
		View returnView = null;
    	if (viewCache[page] != null) {
    		returnView = viewCache[page].get();
    	}
    	if (returnView == null) { // cached view not available, so create a new one
	    	LinearLayout itemView = new LinearLayout(context);
	    	viewCache[page] = new WeakReference<View>(itemView);
			returnView = itemView;
    	}
    	
    	// Every cached view more than two pages from the current one has its image reset; with
    	// page 5 only indices 3 to 7 are kept.
    	for (int i = 0; i < viewCache.length; i++) {
    		if (i < (page - PAGE_PRELOAD_BEFORE) || i > (page + PAGE_PRELOAD_AFTER)) {
    			if (viewCache[i] != null) {
    				View viewToReset = viewCache[i].get();
    				if (viewToReset != null) {
    					PageViewHolder holder = (PageViewHolder) viewToReset.getTag();
    					if (holder != null && holder.imageView != null) {
    						holder.imageView.reset(true);
    					}
    				}
    			}
    		}
    	}
		
		return returnView;
	}

    public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

    /**
     * Returns -1 for the two cover positions.
     */
    public int getPageNumberForPosition(int position) {
    	// need to offset by one because front cover image is position 0
    	if (position == 0 || position > pageList.size())
    		return -1;
    	else
    		return pageList.get(position - 1).getPageNumber();
    }
    public int getPositionForPageNumber(int pageNumber) {
    	// Returns the page number unchanged, with no cover offset applied.
    	return pageNumber;
    }
    
    public List<PageMetadata> getPagesForPosition(int position) {
    	if (pageList == null || position == 0 || position > pageList.size())
    		return null;
    	else
    		return Collections.singletonList(pageList.get(position - 1));
    }
    
    /**
     * Fetches the reusable view for the position, which also resets the
     * views outside the preload range.
     * 
     * @param position
     */
    public void updateImageList(int position) {
		// Only has the side effect of resetting views outside the preload range when a gallery is
		// set.
		if (gallery != null) {
			reuseView(position);
		}
    }

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public int getTitleBarHeight() {
		return titleBarHeight;
	}

	public void setTitleBarHeight(int titleBarHeight) {
		this.titleBarHeight = titleBarHeight;
	}
}
