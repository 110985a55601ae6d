package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.activities.ArticleActivity;

/**
 * WebView class for displaying articles. We need to be able to intercept when a swipe gesture 
 * happens and then send the "get previous article" or "get next article".
 *
 */
public class ArticleView extends WebView implements GestureDetector.OnGestureListener {
	
	private final static String TAG = "ArticleView";

	private GestureDetector gestureDetector = null;
	/**
	 * Minimum horizontal travel in pixels between down and up for a fling to count as a swipe.
	 */
	private final float flingThreshold = 5;
	private boolean listenForFlings = true;

	public ArticleView(Context context) {
		super(context);
		this.init();
	}
	
	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }
    
    public void init() {
        gestureDetector = new GestureDetector(this.getContext(), this);
    }
    

	

	/**
	 * this just checks to see if its a swipe event (and left or right), it doesn't track
	 * movement speed or length.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    boolean result = false;
	    boolean isGestureEvent = false;
	    
	    // With flings off, the WebView receives every event unchanged.
	    if (!listenForFlings) {
	        result = super.onTouchEvent(ev);
	    } else {
	        // hackish approach to try and figure out if this
	        // is a valid gesture
	        try {
	            // A detector that reports the event as a gesture keeps it from the WebView;
	            // otherwise the WebView still scrolls and taps normally.
	            isGestureEvent = gestureDetector.onTouchEvent(ev);
	        } catch (NullPointerException npe) {
	            isGestureEvent = false;
	        }
	        result = isGestureEvent || super.onTouchEvent(ev);
	    }
		return result;
	}


	@Override
	public boolean onDown(MotionEvent e) {
		// Just a stub.
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isHandled = false;
		if (listenForFlings && e1 != null && e2 != null) {
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();

			// Only handle movements that are at least as horizontal as they are vertical
			if (Math.abs(diffX) > flingThreshold && Math.abs(diffX) >= Math.abs(diffY) ) {
				// We want to try and handle this event
				ArticleActivity activity = (ArticleActivity)getContext();
				// Swiping right, finger moving toward larger x, goes back to the previous article.
				if (diffX > 0) {
					activity.getPreviousArticle();
				}
				else {
					activity.getNextArticle();
				}
				isHandled = true;
			}
		}
		return isHandled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Just a stub.				
	}

	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Just a stub.
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		// Just a stub.
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Just a stub.
		return false;
	}

    public boolean isListenForFlings() {
        return listenForFlings;
    }

    public void setListenForFlings(boolean listenForFlings) {
        this.listenForFlings = listenForFlings;
    }
}
