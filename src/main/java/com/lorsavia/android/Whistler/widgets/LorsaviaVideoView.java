/*
 * Wraps VideoView so that it remembers its media controller, lets callers show, hide or toggle
 * that controller, and records whether any touch reached the view.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

public class LorsaviaVideoView extends VideoView {
	
	private MediaController mediaController;
	/**
	 * Becomes true on every touch event and stays true until a caller resets it through
	 * setTouchHandled, so callers can poll the flag and then clear it.
	 */
	private boolean touchHandled = false;

	public LorsaviaVideoView(Context context) {
		super(context);
	}
	
	public LorsaviaVideoView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LorsaviaVideoView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		// Kept here because onSizeChanged, toggleMediaController and showMediaController call it
		// directly, so a controller must be set before any of them runs.
		this.mediaController = controller;
	}

	/**
	 * Keeps the measured size at the new width and height and hides the
	 * media controller.
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setMeasuredDimension(w, h);
		mediaController.hide();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchHandled = true;
		return super.onTouchEvent(event);
	}
	
	public boolean wasTouchHandled() {
		return touchHandled;
	}
	
	public void setTouchHandled(boolean touched) {
		touchHandled = touched;
	}
	
	public void toggleMediaController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}
	
	public void showMediaController() {
		mediaController.show();
	}
}
