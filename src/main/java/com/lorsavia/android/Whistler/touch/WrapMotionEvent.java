/*
 * Wraps an Android MotionEvent so touch code reads its action, coordinates and pointer data
 * through one type, with every method forwarding straight to the held event.
 */
package com.lorsavia.android.Whistler.touch;

import android.view.MotionEvent;

/**
 * Gives the touch listeners the pointer calls of a MotionEvent, handed on to the event itself.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	/**
	 * Builds a new wrapper on each call, holding the given event itself rather than a copy.
	 */
	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}

	/**
	 * pointerIndex must lie in 0 to getPointerCount() - 1; the returned id stays the same for one
	 * finger across events, while its index can shift.
	 */
	public int getPointerId(int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}
}
