/*
 * Shows a document's pages in a gallery as spreads of one or two pages, with a narrow blank spacer
 * at each end. The constructor walks the page list once to group pages into spreads of 1-based
 * page numbers. Position 0 and the last position are spacers, and position p shows spreads[p-1].
 * getView reuses a holder-tagged compound image view and reloads images only when the spread's
 * URLs differ. The remaining methods convert between gallery positions, page numbers and page
 * metadata.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.widgets.ImageGallery;
import com.lorsavia.android.Whistler.widgets.WSCompoundImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class LandscapePageAdapter.
 */
public class LandscapePageAdapter extends PageAdapter{
    
	/** The Constant TAG. */
    private static final String TAG = "LandscapePageAdapter";

    /**
     * Each entry holds the 1-based page numbers of one spread, in display order.
     */
    ArrayList<Integer[]> spreads = new ArrayList<Integer[]>();

    /**
     * Instantiates a new landscape page adapter.
     * 
     * @param doc
     *            the doc
     * @param context
     *            the context
     * @param service
     *            the service
     */
    public LandscapePageAdapter(final PagesMetadata doc,
                                final Context context,
                                final LorsaviaService service,
                                final int titleBarHeight,
                                final ImageGallery gallery,
                                final int width,
                                final int height) {
    	super(doc, context, service, titleBarHeight, gallery, width, height);
        
        
        // Jumps by the last page number of each spread, which as a 0-based index is the page after
        // it. Example: spreads [1], [2,3], [4,5] are read at indexes 0, 1 and 3, and the loop
        // stops at 5. A spread whose last number is not greater than the current index would stop
        // the loop from advancing.
        for (int ii = 0; ii < pageList.size();) {
        	Integer[] spread = pageList.get(ii).getSpread(); 
        	spreads.add(spread);
        	ii = spread[spread.length-1];
        }
    }
    
    /**
     * Spacers, and any position past the last spread, give -1; otherwise the result is the
     * spread's first page.
     */
    public int getPageNumberForPosition(int position) {
    	if (position == 0 || position > spreads.size()) {
    		return -1;
    	}
        return spreads.get(position-1)[0];
    }
    
    /**
     * The search needs at least one spread: with none, the clamped index is -1 and the read
     * throws.
     */
    public int getPositionForPageNumber(int pageNumber) {
    	// First, check the spread having the given page.
        int pageSpreadIndex = Math.min(spreads.size()-1, (int)Math.floor(pageNumber/2));
    	Integer[] spread = spreads.get(pageSpreadIndex);
    	for (int ii = 0; ii < spread.length; ++ii) {
        	// The Integer entry is unboxed, so this compares values, not references.
        	if (spread[ii] == pageNumber) {
        		return pageSpreadIndex + 1;
        	}
    	}
    	
    	// Then check the following spread and all spreads before it
    	int start = Math.min(spreads.size()-1, pageSpreadIndex+1);
    	// Searches the spread after the guess, then every spread before it, skipping the guess
    	// already checked.
    	for (int ii = start; ii >= 0; --ii) {
    		if (ii != pageSpreadIndex) {
            	spread = spreads.get(ii);
        		for (int jj = 0; jj < spread.length; ++jj) {
                	if (spread[jj] == pageNumber) {
                		return ii + 1;
                	}		
        		}
    		}
    	}
   	
    	// Finally searches the spreads beyond the one after the guess.
    	for (int ii = pageSpreadIndex + 2; ii < spreads.size(); ++ii) {
    		spread = spreads.get(ii);
    		for (int jj = 0; jj < spread.length; ++jj) {
            	if (spread[jj] == pageNumber) {
            		return ii + 1;
            	}
    		}
    	}
    	// A page found in no spread maps to position 0, the leading spacer.
    	return 0;
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		if (spreads == null) {
			return 0;
		}
		else {
			// Two extra positions for the blank spacers at both ends.
			return spreads.size() + 2;	
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		if (spreads == null || position == 0 || position > spreads.size()) {
			return null;
		}
		else {
			return spreads.get(position-1);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Converts the spread's page numbers to metadata; only the first two numbers are used, and an
	 * empty spread gives null.
	 */
	public List<PageMetadata>getPagesForPosition(int position) {
		if (spreads == null || position == 0 || position > spreads.size()) {
			return null;
		}
		else {
			Integer[] spread = spreads.get(position-1);
			if (spread.length == 0) {
				return null;
			}
			List<PageMetadata> pages = new ArrayList<PageMetadata>(spread.length);
			pages.add(pageList.get(spread[0]-1));
			if (spread.length > 1) {
				pages.add(pageList.get(spread[1]-1));
			}
			return pages;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position,
						View view, final ViewGroup viewGroup) {
        if (spreads == null) {
            return null;
        }
		Integer[] spread = (Integer[]) getItem(position);
		// Spacers are a fresh 10-pixel-wide, full-height plain View on every call and are never
		// recycled.
		if (spread == null) {
			view = new View(this.getContext());
			view.setLayoutParams(new Gallery.LayoutParams(10, Gallery.LayoutParams.MATCH_PARENT));
			return view;
		}
		PageMetadata page1 = pageList.get(spread[0]-1);
        PageMetadata page2 = null;
        if (spread.length > 1) {
            page2 = pageList.get(spread[1]-1);
        }

        ArrayList<String> imageUrlList = new ArrayList<String>(2);
        String url = page1.getImage();
        imageUrlList.add(url);
        if (page2 != null) {
	        url = page2.getImage();
	        imageUrlList.add(url);
        }

        boolean reload = true;
        
        PageViewHolder holder;
		// Without a recycled view, the parent supplies one for this position; it must be a
		// LinearLayout for the cast below.
		if (view == null) {
			view = this.reuseView(position);
		}
		
		// A view with no holder gets a compound image view built, added and loaded right away, so
		// no second load is needed.
		if (!(view.getTag() instanceof PageViewHolder)) {
			holder = new PageViewHolder();
			LinearLayout itemView = (LinearLayout)view;

    		WSCompoundImageView compoundView = new WSCompoundImageView(this.context, 
    				imageUrlList, 
    				this.service, 
    				true, 
    				ImageView.ScaleType.FIT_CENTER,
    				viewWidth, 
    				viewHeight);
    		
	    	if (context instanceof ImageServiceDelegate) {
	    		compoundView.setDelegate((ImageServiceDelegate)context);
	    	}
	    	compoundView.setGallery(gallery);
	    	compoundView.setMinimumHeight(viewHeight);
	    	compoundView.setMinimumWidth(viewWidth);
	    	
	    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
	    	params.gravity = Gravity.CENTER;
	    	compoundView.setLayoutParams(params);
			
			holder.imageView = compoundView;
			itemView.addView(compoundView);
			itemView.setTag(holder);
 			
        	// Set view spread
        	itemView.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));
			compoundView.setZoomable(true);
			compoundView.setImageUrls(imageUrlList);
			compoundView.loadImages();
			reload = false;
		}
		else {
			holder = (PageViewHolder)view.getTag();
			WSCompoundImageView compoundView = (WSCompoundImageView)holder.imageView;
			ArrayList<String> list = compoundView.getImageUrls();
			// Reloads when the URL count or any URL differs from what the view last loaded.
			// Example: [a, b] against [a] reloads, and [a, b] against [a, b] keeps the current
			// images.
			reload = (list == null || list.size() != imageUrlList.size());
			if (!reload) {
				for (int ii = 0; ii < list.size(); ++ii) {
					if (!list.get(ii).equals(imageUrlList.get(ii))) {
						reload = true;
						break;
					}
				}
			}
		}
		
		if (reload) {
			WSCompoundImageView compoundView = (WSCompoundImageView)holder.imageView;
			// Clears the old bitmap and resets state before loading, so the previous spread is not
			// shown while the new images arrive.
			compoundView.getImageView().setImageBitmap(null);
			compoundView.reset();
			compoundView.setZoomable(true);
			compoundView.setImageUrls(imageUrlList);
			compoundView.loadImages();
		}
        return view;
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

}
