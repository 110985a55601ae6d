/*
 * Lays out the documents of a collection as grid items of equal size. The item width is the screen
 * width divided by the column count, and the height follows the image aspect ratio. The first
 * document decides a layout type for the whole adapter. Any type other than NORMAL adds one extra
 * position: position 0 becomes a special item for the first document, and later positions shift
 * down by one. getView builds or reuses an IssueView, using the holder in its tag to tell which
 * layout it was built for. It then sets minimum sizes and, for special items, grows the height to
 * fit the measured content.
 */
package com.lorsavia.android.Whistler.adapters;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.widgets.IssueView;
import com.lorsavia.android.Whistler.widgets.IssueView.IssueViewType;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.webreader.util.data.ImageSize;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.List;

/**
 * The Class IssueAdapter.
 */
public class IssueAdapter extends BaseAdapter {

	/** The Constant TAG. */
    private static final String TAG = "IssueAdapter";

	/** The documents. */
    List<DocumentMetadata> documents;

	/** The service. */
	LorsaviaService service;

    /** The collection details. */
    CollectionMetadata collection;

	/** The context. */
    LorsaviaActivity activity;

    /** The columns. */
    private int columns;

    /**
     * Item width in pixels, shared by every cell.
     */
    private int itemWidth;
    
    private int itemHeight;
    
    /**
     * Layout type of the first document, fixed at construction; setDocuments does not recompute
     * it.
     */
    private IssueViewType viewType;

	/**
	 * Instantiates a new issue adapter.
	 * 
	 * @param collection
	 *            the collection details
	 * @param activity
	 *            the activity
	 * @param service
	 *            the service
	 */
	public IssueAdapter(final CollectionMetadata collection,
                        final LorsaviaActivity activity,
                        final LorsaviaService service,
                        final int columns,
                        final ImageSize imageSize) {
		super();

		this.collection = collection;
		// The collection must hold at least one document, because the next line reads the first
		// one.
		this.documents = collection.getDocuments();
		this.activity = activity;
		this.service = service;
        this.columns = columns;
        viewType = IssueView.getLayoutType(getContext(), documents.get(0));
        
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Example: a 300x400 image gives ratio 1.333; on a 1080-pixel-wide screen with 3 columns,
		// itemWidth is 1080/3 = 360 and itemHeight is round(360*1.333) = 480. The width uses
		// integer division, so 1080/7 gives 154.
		float ratio = (float)imageSize.getHeight() / imageSize.getWidth();
        itemWidth = metrics.widthPixels / columns;
        itemHeight = Math.round(itemWidth * ratio);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
        // With a special first item, 5 documents give 6 positions.
        if (documents == null) {
            return 0;
        }
        else if (viewType == IssueViewType.NORMAL) {
            return documents.size();
        }
        else {
            return documents.size() + 1;
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(final int position) {
		// Uses the raw position with no shift; getView and getItemId apply the shift themselves
		// before reading.
		if (documents == null || documents.size() <= position) {
			return null;
		}
		else {
			return documents.get(position);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(final int position) {
		// With a special first item, positions 0 and 1 both map to the first document and share
		// its id; position 2 maps to the second.
		int itemPosition = position;
		if (viewType != IssueViewType.NORMAL && position > 0) {
			itemPosition = position - 1;
		}
		return documents.get(itemPosition).getDocumentId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(final int position,
						final View convertView,
						final ViewGroup parent) {
		int itemPosition = position;
		if (viewType != IssueViewType.NORMAL && position > 0) {
			itemPosition = position - 1;
		}
		DocumentMetadata document = (DocumentMetadata)getItem(Math.max(0, itemPosition));
		activity.requestDocumentDetails(document);
		// Only position 0 can get a special type; every other position is laid out as NORMAL.
		IssueViewType itemType = IssueViewType.NORMAL;
		if (position == 0) {
			itemType = IssueView.getLayoutType(activity, document);
		}
		
		IssueViewHolder holder = null;
		// A new view is built when nothing is recycled, the tag is not a holder, the recycled type
		// differs, or the type is special. Special items are therefore rebuilt on every bind, and
		// only NORMAL views are reused.
		boolean createView = convertView == null || 
			convertView.getTag() instanceof IssueViewHolder == false || 
			((IssueViewHolder)convertView.getTag()).viewType != itemType || 
			(((IssueViewHolder)convertView.getTag()).viewType == itemType && itemType != IssueViewType.NORMAL);
		
        // The cast assumes any recycled view is an IssueView; when convertView is null the branch
        // below replaces the null.
        IssueView view = (IssueView)convertView;
		if (createView) {
			holder = new IssueViewHolder();
	        view = new IssueView(itemType, activity, document, service, true, itemWidth, itemHeight);
	    	holder.textView = view.getTextView();
	    	holder.signInTextView = view.getSignInTextView();
	    	holder.imageView = view.getImageView();
	    	holder.subscribeButton = view.getSubscribeButton();
	    	holder.signInButton = view.getSignInButton();
	    	holder.viewType = itemType;
	    	if (holder.imageView != null) {
		    	holder.imageView.setTag(document);
		    	holder.imageView.setFocusable(true);
		    	holder.imageView.setClickable(true);
	    	}
	    	view.setTag(holder);
		}
		else {
			holder = (IssueViewHolder)convertView.getTag();
	    	view.setTextView(holder.textView);
	    	view.setSignInTextView(holder.signInTextView);
	    	// Compares by reference, so the image is reset only when the recycled view showed a
	    	// different document object, and a loaded image survives a rebind of the same one.
	    	if (view.getDocumentMetadata() != document) {
	    		holder.imageView.reset();
	    	}
	    	view.setImageView(holder.imageView);
	    	view.setSignInButton(holder.signInButton);
	    	view.setSubscribeButton(holder.subscribeButton);
	    	view.setDocumentMetadata(document);
        }
		
        // Called with null, so the result is the same for every position.
        boolean isValid = AuthenticationHelper.canAccessDocument(null);
        
        view.setMinimumWidth(itemWidth);
        // Enlarges items in the first row when access is denied and the cell is wider than tall.
        // Example: itemWidth 400 and itemHeight 300 give a minimum height of 520, and items other
        // than position 0 keep a 300-pixel image.
        if (!isValid && position < columns && itemWidth > itemHeight) {
            view.setMinimumHeight((int) (itemWidth * 1.3));
            if (position != 0 && view.getImageView() != null) {
            	view.getImageView().getLayoutParams().height = itemHeight;
            }
        }             
        else {
            view.setMinimumHeight(itemHeight);
        }

        // Special items are measured with an unspecified spec of 0 to get their natural size, and
        // heights grow only when the content is taller than itemHeight.
        if (holder.viewType != IssueViewType.NORMAL) {
        	view.measure(0, 0);
        	int height = view.getMeasuredHeight();
        	int width = view.getMeasuredWidth();
        	if (height > 0 && height > itemHeight) {
	            // For a wide first-row item without access, the height is raised to the measured
	            // width, giving a square cell.
	            if (!isValid && position < columns && width > height) {
	    			view.setMinimumHeight(width);
	    			view.getLayoutParams().height = width;
		            if (position != 0 && view.getImageView() != null) {
		    			view.getImageView().getLayoutParams().height = height;
		            }
	            }
	            else {
	    			view.setMinimumHeight(height);
	    			view.getLayoutParams().height = height;
	            }
        	}
        }
        
        view.updateSash();
        
        return view;
	}

	/*
	 * Getters and setters
	 */

	public List<DocumentMetadata> getDocuments() {
		return documents;
	}

	/**
	 * Replaces the list but keeps the layout type chosen in the constructor.
	 */
	public void setDocuments(List<DocumentMetadata> documents) {
		this.documents = documents;
	}

	public LorsaviaActivity getContext() {
		return activity;
	}

	public void setContext(LorsaviaActivity activity) {
		this.activity = activity;
	}

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

	/**
	 * The Class IssueViewHolder.
	 */
	class IssueViewHolder {
		private TextView textView;
		private TextView signInTextView;
		private WSImageView imageView = null;
		private Button subscribeButton;
		private Button signInButton;
		/**
		 * The layout this view was built for, compared against the wanted type before reuse.
		 */
		private IssueViewType viewType;
	}
}
