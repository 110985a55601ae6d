/*
 * Subclass of Gallery that moves the selection exactly one item per accepted fling and forwards
 * taps and zoom or drag events to an ImageGalleryDelegate. The delegate is taken from the context
 * when that context implements the interface, or it can be set later. selectedPosition mirrors the
 * current selection through the overridden setSelection methods, and onFling and snapToSelection
 * both depend on that mirror being kept up to date.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lorsavia.android.Whistler.touch.ZoomTouchListener;

/**
 * Extends the Gallery class to pass zoom and tap events on to an ImageGalleryDelegate and to
 * move the selection one item per fling.
 * 
 * WSImageViews are only told to release their resources through the public destroy() method.
 *
 */
public class ImageGallery extends Gallery implements GestureDetector.OnGestureListener, ZoomTouchListener.ZoomDelegate {

	private static final String TAG = "ImageGallery";
	
	/**
	 * May stay null; every forwarding method checks for null before calling it.
	 */
	private ImageGalleryDelegate delegate;
	/**
	 * Kept equal to the last position passed to setSelection, because both overloads below update
	 * it.
	 */
	private int selectedPosition;
	/**
	 * Set to true only by a fling that actually moves the selection; it is cleared only through
	 * setUserChangedSelection.
	 */
	private boolean userChangedSelection = false;
	
	public interface ImageGalleryDelegate {
		public void onDrag();
		public void onMatrixChange(); // called when some kind of transform happens.
		public void onZoomIn();
		public void onZoomOut();
		public boolean didTapImage(MotionEvent e);
	};
	
	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// If the hosting context implements ImageGalleryDelegate, it becomes the delegate with no
		// extra wiring.
		if (context instanceof ImageGalleryDelegate) {
			delegate = (ImageGalleryDelegate) context;
		}
	}
	
	public ImageGallery (Context context) {
		super(context);
		if (context instanceof ImageGalleryDelegate) {
			delegate = (ImageGalleryDelegate) context;
		}
	}

	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		// Only gestures that ZoomTouchListener.isFling accepts are handled; all other flings
		// return false.
		if (e1 != null && e2 != null && ZoomTouchListener.isFling(e1, e2, velocityX)) {
			// Pass only a unit velocity to the gallery; the selection is moved one item below.
				velocityX = velocityX > 0 ? 1 : -1;
			// Passing a velocity of 1 or -1 to Gallery keeps its own fling from scrolling many
			// items, and the selection is then moved one step below.
			super.onFling(e1, e2, velocityX, velocityY);
			// A finger moving right selects the previous item and a finger moving left selects the
			// next one. At the first or last item the position stays the same, but the fling is
			// still reported as handled.
			if (e2.getX() > e1.getX()) {
				if (selectedPosition > 0) {
					selectedPosition--;
					this.setSelection(selectedPosition);
					userChangedSelection = true;
				}
			}
			else {
				if (selectedPosition < this.getCount()-1) {
					selectedPosition++;
					this.setSelection(selectedPosition);	
					userChangedSelection = true;					
				}
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returns true without calling Gallery's own onDown, so Gallery's handling of the down
		// event is skipped.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		// Taps are handled in onSingleTapUp.
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Without a delegate, taps are reported as not handled.
		if (delegate != null) {
			return delegate.didTapImage(e);
		}
		else {
			return false;
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
	}
	
	public void destroy() {
		// WSImageViews need to know when to abort asynch requests and release their memory.
		View selectedView = this.getSelectedView();
		// Only the currently selected WSImageView is told to destroy itself; other child views are
		// left alone.
		if (selectedView != null && selectedView instanceof WSImageView) {
			((WSImageView)selectedView).destroy();
		}
	}
	
	public void setDelegate(ImageGalleryDelegate delegate) {
		this.delegate = delegate;
	}

	public ImageGalleryDelegate getDelegate() {
		return delegate;
	}
	
	@Override
	public void setSelection(int position, boolean animate) {
		// Updating selectedPosition after the call to super keeps the mirror equal to the
		// requested position.
		super.setSelection(position, animate);
		this.selectedPosition = position;
	}
	
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		this.selectedPosition = position;
	}
	
	public void setUserChangedSelection(boolean isHappening) {
		this.userChangedSelection = isHappening;
	}
	
	public boolean isUserChangedSelection() {
		return this.userChangedSelection;
	}

	@Override
	public void onZoomIn() {
		if (delegate != null) {
			delegate.onZoomIn();
		}
	}

	@Override
	public void onZoomOut() {
		if (delegate != null) {
			delegate.onZoomOut();
		}		
	}

	@Override
	public void onDrag() {
		if (delegate != null) {
			delegate.onDrag();
		}
	}

	@Override
	public void onMatrixChange() {
		if (delegate != null) {
			delegate.onMatrixChange();
		}		
	}

	public void snapToSelection() {
		// Selects the stored position again, for example to settle the gallery back on its item
		// after a drag that left it between items.
		this.setSelection(this.selectedPosition);		
	}


}
