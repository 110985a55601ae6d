/*
 * Turns touches on an image view into panning, pinch zoom, double-tap zoom and gallery swipes. It
 * keeps a current transformation matrix and pushes it to the WSImageView after each event. onTouch
 * first offers single-finger events outside a pinch to a GestureDetector, whose listener handles
 * double tap, fling and scroll. Otherwise a three-state machine (none, drag, zoom) rebuilds the
 * current matrix from a snapshot taken when the gesture started. setInitialMatrix supplies the
 * bounds and maximum scale that dragging and zooming read. When a zoom settles, loadScaledImage
 * sets resampling, so the next setInitialMatrix call rescales the stored matrices instead of
 * replacing them.
 */
package com.lorsavia.android.Whistler.touch;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.RunningAverage;
import com.lorsavia.android.Whistler.widgets.ImageGallery;
import com.lorsavia.android.Whistler.widgets.WSImageView;

public class ZoomTouchListener implements View.OnTouchListener {
    private static final String TAG = "Touch";
    
    // these matrices will be used to move and zoom image
    private Matrix currentMatrix = new Matrix();
    /**
     * Snapshot taken at ACTION_DOWN or a second finger down; each move rebuilds the current matrix
     * from it, so the offsets of successive moves do not pile up.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * The fit matrix set by setInitialMatrix; zooming out or dropping below the pinch threshold
     * returns to a copy of it.
     */
    Matrix initialMatrix = new Matrix();
    
    // we can be in one of these 3 states
    static final int MODE_NONE = 0;
    static final int MODE_DRAG = 1;
    static final int MODE_ZOOM = 2;
    int mode = MODE_NONE;
    
    // remember some things for zooming
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the pinch scale is the current spacing divided by this.
     */
    float startDistance = 1f;
    private GestureDetector gestureDetector = new GestureDetector(new ZoomGestureListener());
    /**
     * While true, scroll and fling are not passed to the gallery, so the zoomed image pans instead
     * of paging.
     */
    private boolean zoomed = false;
    public boolean resampling = false;
    /**
     * Smooths the horizontal scroll distance given to the gallery; cleared on each ACTION_UP.
     */
    RunningAverage scrollAverage = new RunningAverage(4);
    final int targetWidth;
    final int targetHeight;
    
    /**
     * Used only by isFling, compared against on-screen distances and the horizontal velocity.
     */
    private static final int FLING_Y_THRESHOLD = 250;
    private static final int FLING_X_THRESHOLD = 120;
    private static final int FLING_VELOCITY_THRESHOLD = 200;
    /**
     * The image rectangle under the initial matrix; dragging measures how far the image edge has
     * moved from it.
     */
    private RectF mappedBounds;
    private RectF imageBounds;
    /**
     * The view rectangle inset by half its shorter side, so it shrinks to a centre line; a drag is
     * kept only while the image still straddles it.
     */
    private RectF viewBounds;
    int viewWidth;
    int viewHeight;
    float maxScale;
    
    ImageGallery gallery;
    ImageView imageView;
    WSImageView wsImageView;
    
    /**
     * Called on the gallery only when the gallery implements this interface.
     */
    public interface ZoomDelegate {
    	public void onZoomIn();
    	public void onZoomOut();
    	public void onMatrixChange();
    	public void onDrag();
    }
    
    class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		// When zoomed, this restores the fit. Otherwise it scales the fit matrix about the tap
    		// point by 2 in portrait or 1.5 in landscape, capped by maxScale. For example, with
    		// maxScale 1.6 a portrait tap gives 1.6.
    		if (zoomed) {
    			resetToInitialMatrix(imageView);
    			loadScaledImage(true, currentMatrix);
    		}
    		else {
    			currentMatrix.set(initialMatrix);
    			// zoom in around the tapped point, limited by the maximum scale
    			
    			if (imageView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				float maximum = Math.min(2F, maxScale);
    				currentMatrix.postScale(maximum, maximum, e.getX(), e.getY());
    			}
    			else {
    				float maximum = Math.min(1.5F, maxScale);
    				currentMatrix.postScale(maximum, maximum, e.getX(), e.getY());
    			}
    			
    			// load the new image
    			wsImageView.setImageMatrix(currentMatrix);
    			RectF mappedBounds = new RectF(imageBounds);
    			currentMatrix.mapRect(mappedBounds);    		
    			loadScaledImage(false, currentMatrix);
    			setZoomed(true);
    			mode = MODE_NONE;
    		}
    		
    		return true;
    	}
    	
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		try {
    			// Pages the gallery only when no pinch is active, the image is not zoomed and
    			// isFling agrees; any exception gives false.
    			if (mode != MODE_ZOOM && isFling(e1, e2, velocityX) && !zoomed) {
    				// try to free up some memory
    				System.gc();
    				System.gc();
    				gallery.onFling(e1, e2, velocityX, velocityY);    				
    				return true;
    			}
    		} catch (Exception e) {
    			// silent
    		}
    		
    		return false;
    	}    	

    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    		// A pinch or a zoomed image keeps the scroll from the gallery, leaving it to the drag
    		// code in onTouch.
    		if (mode != MODE_ZOOM) {
    			if (zoomed) {
    				return false;
    			}
    			gallery.onScroll(e1, e2, scrollAverage.average(distanceX), distanceY);
    			return true;
    		}
    		return false;
    	}

    }
    
    /**
     * Registers itself on the view. In landscape the width and height limits swap and shrink to
     * 75%, so limits of W by H give a target of 0.75H by 0.75W.
     */
    public ZoomTouchListener(ImageView view, WSImageView wsImageView) {
    	this.imageView = view;
    	this.wsImageView = wsImageView;
    	
    	view.setOnTouchListener(this);
    	if (view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		this.targetWidth = ImageServiceOperation.IMAGE_WIDTH_LIMIT;
    		this.targetHeight = ImageServiceOperation.IMAGE_HEIGHT_LIMIT;
    	}
    	else {
    		this.targetWidth = (int)((ImageServiceOperation.IMAGE_HEIGHT_LIMIT) * 0.75);
    		this.targetHeight = (int)((ImageServiceOperation.IMAGE_WIDTH_LIMIT) * 0.75);
    	}
    }
    
    public void setView(ImageView view) {
    	this.imageView = view;
    	view.setOnTouchListener(this);
    	// A new detector drops any gesture half-recognised on the previous view.
    	gestureDetector = new GestureDetector(new ZoomGestureListener());
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
    	
    	WrapMotionEvent event = WrapMotionEvent.wrap(motionEvent);
    	ImageView view = (ImageView) v;    	
    	
    	// If the detector consumes the event, the method returns before the switch, and this event
    	// does not set the matrix.
    	if (event.getPointerCount() < 2 && mode != ZoomTouchListener.MODE_ZOOM) {
    		if (gestureDetector.onTouchEvent(motionEvent)) {
        		mode = MODE_NONE;
        		return true;
        	}
    	}
    	
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {    	
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(currentMatrix);
			startPoint.set(event.getX(), event.getY());
			mode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = pointerSpacing(event);
			// Spacing of 10 or less, including 0 when a pointer read fails, does not start a
			// pinch; this avoids dividing by a tiny start distance.
			if (startDistance > 10) {
				savedMatrix.set(currentMatrix);
				computeMidpoint(midPoint, event);
				mode = MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				// The backup lets a drag that pushes the image off the centre line be undone.
				Matrix backup = new Matrix(currentMatrix);
				currentMatrix = new Matrix(savedMatrix);
				LogWrapper.d(TAG, "repositionLinks before: " + currentMatrix.toString());
				currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				LogWrapper.d(TAG, "repositionLinks after: " + currentMatrix.toString());
				RectF mappedBounds = new RectF(imageBounds);
				currentMatrix.mapRect(mappedBounds);
				// Offsets are taken before intersect, which overwrites mappedBounds with the
				// overlap when it returns true.
				float xOffset = mappedBounds.left - this.mappedBounds.left;
				float yOffset = mappedBounds.top - this.mappedBounds.top;
				if (!mappedBounds.intersect(viewBounds)) {
					currentMatrix.set(backup);
				}
				else {
					// Edge movement within 10% of the view width is pulled back. With width 480
					// the dead space is 48: an edge moved 30 snaps back, while one moved 60 stays.
					float deadspace = viewWidth * 0.1F;

					if (Math.abs(xOffset) > deadspace) {
						xOffset = 0;
					}
					if (Math.abs(yOffset) > deadspace) {
						yOffset = 0;
					}
					if (Math.abs(xOffset) > 0 || Math.abs(yOffset) > 0) {
						currentMatrix.postTranslate(-xOffset, -yOffset);
					}
				}
			}
			else if (mode == MODE_ZOOM) {
				float newDistance = pointerSpacing(event);
				if (newDistance > 10) {
					currentMatrix.set(savedMatrix);
					// For example, fingers moving from 100 to 200 apart give scale 2 about the
					// midpoint saved at the start.
					float scale = newDistance / startDistance;
					
					// determine the new scale
					Matrix proposedMatrix = new Matrix(currentMatrix);
					proposedMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					float[] values = new float[9];
	                proposedMatrix.getValues(values);
	                float proposedScaleX = values[Matrix.MSCALE_X];
	                float proposedScaleY = values[Matrix.MSCALE_Y];
	                
	                // current scale
	                currentMatrix.getValues(values);
	                float scaleX = values[Matrix.MSCALE_X];
	                float scaleY = values[Matrix.MSCALE_Y];
	                
	                // Clamps to maxScale. With a current scale of 1.5, a maxScale of 2 and a
	                // proposed scale of 3, the scale becomes 2 / 1.5 ≈ 1.33.
	                if (proposedScaleX > maxScale) {
	                	// keep the scale from going beyond the max
	                	scale = Math.min(scale, maxScale / scaleX);
	                	proposedScaleX = maxScale;
	                }
	                if (proposedScaleY > maxScale) {
	                	scale = Math.min(scale, maxScale / scaleY);
	                	proposedScaleY = maxScale;
	                }	                
	                
	                // if you reduce below the threshold of 1.1, then go back to initial
	                if (proposedScaleX <= 1.1 || proposedScaleY <= 1.1) {
	                	resetToInitialMatrix(view);
	                }
	                else {
	                	currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
	                	setZoomed(true);

	                }
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Ending a pinch reloads the bitmap at the new size, or at the fit size if the pinch
			// ended unzoomed.
			if (mode == MODE_ZOOM) {
				if (zoomed) {
					loadScaledImage(false, currentMatrix);
				}	
				else {
					currentMatrix = new Matrix(initialMatrix);
					loadScaledImage(true, currentMatrix);
				}
			}
			if (!zoomed && gallery != null) {
				gallery.snapToSelection();
			}
			mode = MODE_NONE;
			scrollAverage.reset();
			break;			
		}

    	// Perform the transformation
		wsImageView.setImageMatrix(currentMatrix);
		LogWrapper.d(TAG, "repositionLinks matrix: " + currentMatrix.toString());
		
		// Outside a pinch, including on ACTION_UP, where mode has just become none, the gallery is
		// told of a drag.
		if (gallery instanceof ZoomDelegate) {
			if (mode == MODE_ZOOM) {
				if (zoomed) {
					((ZoomDelegate) gallery).onZoomIn();
				}
				else {
					((ZoomDelegate) gallery).onZoomOut();
				}
			}
			else {
				((ZoomDelegate) gallery).onDrag();
			}
		}
    	return true;
    }

	/**
	 * currentMatrix gets a copy, so later post operations leave initialMatrix unchanged.
	 */
	private void resetToInitialMatrix(ImageView view) {
		setZoomed(false);
		setMatrix(new Matrix(initialMatrix));
		wsImageView.setImageMatrix(initialMatrix);
	}

	/**
	 * The requested size is the image bounds (truncated to int) times the matrix scale; a
	 * 400-pixel-wide bound at scale 1.5 asks for 600.
	 */
	private void loadScaledImage(boolean restart, Matrix matrix) {
		resampling = true;
		wsImageView.handlerId = 0L;
		// try to free up some memory
		System.gc();
		System.gc();
		
		// determine the desired size
		float[] proposedScaleValues = new float[9];
		matrix.getValues(proposedScaleValues);
		float scaleX = proposedScaleValues[Matrix.MSCALE_X];
		float scaleY = proposedScaleValues[Matrix.MSCALE_Y];
		int width = (int) ((int)(imageBounds.right - imageBounds.left) * scaleX);
		int height = (int) ((int)(imageBounds.bottom - imageBounds.top) * scaleY);
		
		// resample the image
		wsImageView.setRecycleOnReplace(true);
		wsImageView.setMaxWidth(width);
		wsImageView.setMaxHeight(height);
        wsImageView.loadImage(width, height, true);        
	}
	
	private void logEvent(WrapMotionEvent event) {
		String[] lookup = new String[] {
				"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
		};
		
		StringBuilder builder = new StringBuilder();
		int action = event.getAction();
		// The masked action indexes the name table; for pointer events the pointer index is read
		// from the bits above ACTION_POINTER_ID_SHIFT.
		int index = action & MotionEvent.ACTION_MASK;
		builder.append("event ACTION_").append(lookup[index]);
		if (index == MotionEvent.ACTION_POINTER_DOWN || index == MotionEvent.ACTION_POINTER_UP) {
			builder.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			builder.append(")");
		}
		builder.append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			builder.append("#").append(i);
			builder.append("(pid ").append(event.getPointerId(i));
			builder.append(")=").append((int) event.getX(i));
			builder.append(",").append((int)event.getY(i));
			if (i + 1 < event.getPointerCount())
				builder.append(";");
		}
		builder.append("]");
		builder.append(" mode=").append(mode).append(" isZoomed ").append(zoomed);
		LogWrapper.d(TAG, builder.toString());
	}

	/**
	 * Uses pointer indexes 0 and 1. If either read throws, it returns 0, which fails the callers'
	 * greater-than-10 checks.
	 */
	private float pointerSpacing(WrapMotionEvent event) {
		float spacing = 0;
		try {
			// TODO pointerID
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			spacing = (float) Math.sqrt(x * x + y * y);
		}
		catch (Exception e) {
			// silent
		}
		return spacing;
	}

	private void computeMidpoint(PointF point, WrapMotionEvent event) {
		//TODO: pointerID
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	public synchronized void setInitialMatrix(Matrix matrix, int imageWidth, int imageHeight, int width, int height) {
		// The largest zoom that keeps the scaled image within the target size. A target of 800 by
		// 1200 with a 400 by 300 image gives min(2, 4) = 2.
		maxScale = Math.min((float) this.targetWidth / (float) imageWidth, (float) this.targetHeight / (float) imageHeight);
		
		if (resampling) {
			// update height, width and scale for resampling
			float yScale = imageBounds.bottom - imageBounds.top;
			float xScale = imageBounds.right - imageBounds.left;
			xScale = xScale / imageWidth;
			yScale = yScale / imageHeight;
			
			currentMatrix.preScale(xScale, yScale);
			savedMatrix.preScale(xScale, yScale);
			initialMatrix.preScale(xScale, yScale);

			mappedBounds = new RectF();
			imageBounds = new RectF(0, 0, imageWidth, imageHeight);
			initialMatrix.mapRect(mappedBounds, imageBounds);
			
			// perform the transformation
			wsImageView.setImageMatrix(currentMatrix);
			resampling = false;
			if (gallery instanceof ZoomDelegate) {
				((ZoomDelegate) gallery).onMatrixChange();
			}
		}
		else {
			// Copies are stored, so later changes to the current matrix do not alter the caller's
			// matrix or the fit.
			currentMatrix = new Matrix(matrix);
			initialMatrix = new Matrix(matrix);

			mappedBounds = new RectF();
			imageBounds = new RectF(0, 0, imageWidth, imageHeight);
			initialMatrix.mapRect(mappedBounds, imageBounds);
			viewBounds = new RectF(0, 0, width, height);
			// For a 480 by 800 view the inset is 240, leaving left and right at 240 and top and
			// bottom at 240 and 560.
			float inset = Math.min(width, height) * 0.5F;
			viewBounds.inset(inset, inset);
			
			viewHeight = height;
			viewWidth = width;
			setZoomed(false);
			mode = MODE_NONE;
			
			wsImageView.setImageMatrix(currentMatrix);
			if (gallery instanceof ZoomDelegate) {
				((ZoomDelegate) gallery).onMatrixChange();
			}
		}
	}	
	
	/**
	 * Delegates are told only when the flag actually changes, so repeated setZoomed(true) calls
	 * during a pinch notify once.
	 */
	private void setZoomed(boolean newZoom) {
		if (newZoom && !zoomed) {
			this.zoomed = newZoom;
			if (this.gallery instanceof ZoomDelegate) {
				((ZoomDelegate) this.gallery).onZoomIn();
			}
		}
		else if (!newZoom && zoomed) {
			this.zoomed = newZoom;
			if (this.gallery instanceof ZoomDelegate) {
				((ZoomDelegate) this.gallery).onZoomOut();
			}			
		}
	}
	
	
	/**
     * Determine if the detected gesture should be considered a "fling"
     * 
     * @param e1 a {@link MotionEvent} object
     * @param e2 a {@link MotionEvent} object
     * @param velocityX the velocity of the gesture in the x direction
     * @return true if a fling, otherwise false
     */
	public static boolean isFling(MotionEvent e1, MotionEvent e2, float velocityX) {
		
		LogWrapper.d(TAG, "FLING y : " + Math.abs(e1.getY() - e2.getY()));
		LogWrapper.d(TAG, "FLING x: " + Math.abs(e1.getX() - e2.getX()));
		LogWrapper.d(TAG, "FLING velocity : " + velocityX);
		
		// Rejects mostly vertical motion longer than 250. It also rejects motion both shorter than
		// 120 horizontally and slower than 200. With dx 100, velocity 150 gives false and velocity
		// 300 gives true.
		if ((Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) && 
				(Math.abs(e1.getY() - e2.getY()) > FLING_Y_THRESHOLD)) {
			return false;
		}
		if ((Math.abs(e1.getX() - e2.getX()) < FLING_X_THRESHOLD) && 
				(Math.abs(velocityX) < FLING_VELOCITY_THRESHOLD)) {
			return false;
		}
		
		return true;
	}

	public void setGallery(ImageGallery gallery) {
		this.gallery = gallery;
	}

	/**
	 * Stores the given matrix itself, and getMatrix returns the live one, so callers share it with
	 * later touch handling.
	 */
	public void setMatrix(Matrix matrix) {
		this.currentMatrix = matrix;
	}

	public Matrix getMatrix() {
		return currentMatrix;
	}

	public Matrix getInitialMatrix() {
		return initialMatrix;
	}

	public void setInitialMatrix(Matrix initialMatrix) {
		this.initialMatrix = initialMatrix;
	}
}
