/*
 * Shows a remote image inside a two-slot view switcher: slot 0 holds a loading indicator (a
 * supplied view, an existing first child, or a small spinner) and slot 1 holds the image view or
 * an "image unavailable" label. Loading first asks ImageServiceOperation's cache and, on a miss or
 * an undersized hit, queues an image operation with the service, handing it this view and the
 * delegate. Only one operation is tracked at a time, and starting another, resetting or finalizing
 * stops it. When zoomable with both maxima set, setImageBitmap also builds a fit-and-align matrix
 * for the zoom listener, and onMeasure can size the view to the image's aspect ratio.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.touch.ZoomTouchListener;
import com.lorsavia.android.Whistler.util.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.Date;

public class WSImageView extends ViewSwitcher {

	private static final String TAG = "WSImageView";

	/**
	 * Stamped with the current time in milliseconds whenever an operation is queued, and copied
	 * onto that operation's handler.
	 */
	public long handlerId;
	
	protected String imageUrl;
	protected ImageView imageView;

	protected LorsaviaService service;
	protected ImageServiceDelegate delegate;
	
	private ImageServiceOperation currentOperation;

	private FrameLayout.LayoutParams imageLayoutParams;
	private View loadingImageView;
	private ProgressBar progressBar;

	/**
	 * Maximum image size in pixels; the code treats zero or less as no limit, since every use
	 * checks for a positive value first.
	 */
	protected int maxWidth;
	protected int maxHeight;

	private ZoomTouchListener zoomTouchListener;
	public int imageWidth;
	public int imageHeight;
	public int origImageWidth;
	public int origImageHeight;
	
	
	/**
	 * Set by setImageBitmap even for a null bitmap; onMeasure only resizes to the aspect ratio
	 * once it is true.
	 */
	private boolean loaded = false;

	private ScaleType scaleType = ScaleType.FIT_XY;
	protected boolean autoLoadImage = true;
	private boolean zoomable = false;
	private boolean fitWidth = false;
	private boolean fitHeight = false;
	private boolean recycleOnReplace = false;
	
	private static final int TEXT_SIZE = 12;
	
	/**
	 * Offsets applied after scaling in the zoom matrix, so the fitted image sits centred or
	 * aligned inside maxWidth by maxHeight.
	 */
	public float adjW = 0, adjH = 0;
	/**
	 * -1 marks "not yet recorded"; setImageBitmap stores the first zoomable bitmap's fit scale
	 * here and keeps it afterwards.
	 */
	public float scaleX = -1, scaleY = -1;
	
	/**
	 * Weak reference to the last bitmap shown without keepReference, used by getBitmap,
	 * recycle-on-replace and reset(true).
	 */
	WeakReference<Bitmap> cachedBitmap;
	private ImageGallery gallery;
	private Matrix imageMatrix;

	public WSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WSImageView(Context context) {
		super(context);
	}
	
	/**
	 * The URL reaches the field through initialize, which also starts loading when it is non-null.
	 */
	public WSImageView(Context context, String imageUrl,
			LorsaviaService service) {
		super(context);
		this.service = service;

		initialize(context, imageUrl);
	}

	public WSImageView(Context context, String imageUrl, ImageView imageView,
			LorsaviaService service) {
		super(context);
		this.imageUrl = imageUrl;
		this.imageView = imageView;
		this.service = service;

		initialize(context, imageUrl);
	}

	public WSImageView(Context context, String imageUrl, ImageView imageView,
			FrameLayout.LayoutParams imageLayoutParams) {
		super(context);
		this.imageUrl = imageUrl;
		this.imageView = imageView;
		this.imageLayoutParams = imageLayoutParams;

		initialize(context, imageUrl);
	}

	public WSImageView(Context context, String imageUrl,
			LorsaviaService service, boolean autoLoad) {
		super(context);
		this.service = service;
		this.autoLoadImage = autoLoad;
		
		initialize(context, imageUrl);
	}

	/**
	 * The minimum size is set before initialize so the loading view and the image view are laid
	 * out against these limits.
	 */
	public WSImageView(Context context, String imageUrl,
			LorsaviaService service, boolean autoLoad,
			ScaleType scaleType, int maxWidth, int maxHeight) {
		super(context);
		this.service = service;
		this.autoLoadImage = autoLoad;
		this.scaleType = scaleType;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.setMinimumWidth(maxWidth);
		this.setMinimumHeight(maxHeight);
		
		initialize(context, imageUrl);
	}

	public WSImageView(Context context, ImageView imageView,
			String imageUrl, LorsaviaService service) {
		super(context);
		this.imageUrl = imageUrl;
		this.loadingImageView = imageView;
		this.service = service;

		initialize(context, imageUrl);
	}

	public WSImageView(Context context, ImageView loadingImage,
			String imageUrl, ImageView imageView, LorsaviaService service) {
		super(context);
		this.imageUrl = imageUrl;
		this.imageView = imageView;
		this.loadingImageView = loadingImage;
		this.service = service;

		initialize(context, imageUrl);
	}
	
	/**
	 * With a null URL initialize loads nothing; a later loadImage call must supply the URL.
	 */
	public WSImageView(Context context, ImageView imageView, LorsaviaService service,
			ImageServiceDelegate delegate) {
		super(context);
		this.loadingImageView = imageView;
		this.service = service;
		this.delegate = delegate;
		this.imageUrl = null;

		initialize(context, imageUrl);
	}
	
	/**
	 * For XML inflation with a supplied loading view; nothing loads until a URL is given.
	 */
	public WSImageView(Context context, AttributeSet attrs, ImageView imageView) {
		super(context, attrs);
		this.loadingImageView = imageView;

		initialize(context, null);
	}

	
	/**
	 * When the switcher already has children (for example from a layout), the first child is
	 * reused as the loading view instead of adding one, and fades are set in both of those cases
	 * but not for the spinner. An existing image view is reset and cleared before any new load, so
	 * a reused view never shows the previous picture.
	 */
	public void initialize(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
		
		if (getChildCount() == 0) {
		
			if (loadingImageView != null) {
				addLoadingImage(context);
			
				setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
				setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
			}
			else {
				addLoadingSpinner(context);
			}
			
		}
		else {
			setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
			this.loadingImageView = getChildAt(0);
		}

		if (imageView != null) {
			reset();
			imageView.setImageBitmap(null);
		}

		if (imageUrl != null) {

			// autoLoadImage checks the cache and displays the result; otherwise the image is only
			// fetched through the back of the service queue.
			if (autoLoadImage) {
				loadImage(imageUrl);
			} else {
				downloadImage(imageUrl);
			}
		}
	}

	public void loadImage(String imageUrl) {
		loadImage(imageUrl, false);
	}
	
	public void loadImage(String imageUrl, boolean updateInBackground) {
		
		this.imageUrl = imageUrl;
		// call internal load image
		loadImage(updateInBackground);
	}

	/**
	 * Unlike startImageOperation, this queues at the back of the queue, asks the operation not to
	 * return data, and applies the caps from this view's own maxima.
	 */
	public void downloadImage(String imageUrl) {

	    stopCurrentOperations();
		currentOperation = ImageServiceOperation.createImageOperation(this, this.service, imageUrl, this.delegate);

		if (this.maxWidth > 0) {
			currentOperation.imageMaxWidth = Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, this.maxWidth);
		}
		if (this.maxHeight > 0) {
			currentOperation.imageMaxHeight = Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, this.maxHeight);
		}
		currentOperation.setReturnData(false);
		handlerId = new Date().getTime();
		currentOperation.getHandler().handlerId = handlerId;
		service.addOperationToQueue(currentOperation, getContext());
	}

	/**
	 * A cached bitmap is rejected when it is missing, recycled, or smaller than both maxima.
	 * Example: with maxima 300x200, a cached 150x100 bitmap triggers a new fetch, while a 300x150
	 * one is shown because its width is not smaller.
	 */
	public void loadImage(boolean updateInBackground) {
		// add the image view to the view
		if (this.imageView == null) {
			addImageView(getContext());
		}
		
		Bitmap bmp = ImageServiceOperation.getImageFromCache(imageUrl, service, maxWidth, maxHeight);
		
		// if the bitmap is not in the cache, then start the task
		if (bmp == null || bmp.isRecycled() ||
				((this.maxWidth > 0 || this.maxHeight > 0) &&
						bmp.getWidth() < this.maxWidth && bmp.getHeight() < this.maxHeight)) {
			startImageOperation(updateInBackground, this.maxWidth, this.maxHeight, true);
		}
		else {
			setImageBitmap(bmp, true);
			// The loading view is child 0, so moving on from it reveals the image view in slot 1.
			if (getDisplayedChild() == 0) {
				showNext();
			}
		}
	}
	
	/**
	 * The caps are applied only when this view's own maximum is positive, but their value comes
	 * from the passed width and height, clamped to the operation's limits. If service is null the
	 * operation is created but never queued.
	 */
	private void startImageOperation(boolean updateInBackground, int width, int height, boolean useImageCache) {

	    stopCurrentOperations();
		currentOperation = ImageServiceOperation.createImageOperation(this, this.service, imageUrl, this.delegate);
		
		if (this.maxWidth > 0) {
			currentOperation.imageMaxWidth = Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, width);
		}
		if (this.maxHeight > 0) {
			currentOperation.imageMaxHeight = Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, height);
		}

		currentOperation.setUpdateInBackground(updateInBackground);
		currentOperation.useImageCache = useImageCache;
	
		if (service != null) {
			handlerId = new Date().getTime();
			currentOperation.getHandler().handlerId = handlerId;

			// start the image load
			service.addOperationToFrontOfQueue(currentOperation, getContext());
		}
	}
	
	/**
	 * A cached bitmap is accepted only if its width or its height matches the request exactly;
	 * otherwise a new operation starts, skipping the cache when useImageCache is false.
	 */
	public void loadImage(int width, int height, boolean useImageCache) {
		
		// cancel any pending requests
		service.cancelImageRequests(this.imageUrl);
	
		if (useImageCache) {
			Bitmap bmp = ImageServiceOperation.getImageFromCache(imageUrl, service, maxWidth, maxHeight);
			if (bmp != null && !bmp.isRecycled() && (bmp.getWidth() == width || bmp.getHeight() == height)) {

				setImageBitmap(bmp, useImageCache);
				if (getDisplayedChild() == 0) {
					showNext();
				}
				return;
			}
		}
		startImageOperation(false, width, height, useImageCache);
	}

	private void addLoadingSpinner(Context context) {
		
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		// A 20x20 pixel spinner, centred, always at index 0 so the loading slot stays first.
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(20, 20);
		params.gravity=Gravity.CENTER;
		addView(progressBar, 0, params);
		
	}
	
	/**
	 * Any existing child at index 1 (an older image or the unavailable label) is removed first,
	 * and a loading view is added if the switcher is empty, so that index 1 is a valid insert
	 * position. Layout parameters default to the maxima when both are positive, otherwise wrap
	 * content, and are reused once set.
	 */
	protected void addImageView(Context context) {
		if (getChildCount() > 1) {
			removeViewAt(1);
		}
		if (this.imageView == null) {
			this.imageView = new ImageView(context);
			this.imageView.setScaleType(this.scaleType);
		}
		if (this.imageLayoutParams == null) {
			if (this.maxHeight > 0 && this.maxWidth > 0) {
				this.imageLayoutParams = new FrameLayout.LayoutParams(this.maxWidth, this.maxHeight);
			} else {
				this.imageLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			
				
			}
			this.imageLayoutParams.gravity = Gravity.CENTER;
		}
		if (this.maxHeight > 0) {
			imageView.setMinimumHeight(this.maxHeight);
		}
		if (this.maxWidth > 0) {
			imageView.setMinimumWidth(this.maxWidth);
		}
		if (this.getChildCount() == 0) {
			if (loadingImageView != null) {
				addLoadingImage(context);
			} else {
				addLoadingSpinner(context);
			}
		}
		addView(imageView, 1, this.imageLayoutParams);
	}

	/**
	 * Falls back to centred 50x50 parameters and stores them in imageLayoutParams, so addImageView
	 * later reuses that same object for the image view.
	 */
	private void addLoadingImage(Context context) {
		if (imageLayoutParams == null) {
			imageLayoutParams = new FrameLayout.LayoutParams(50, 50);
			imageLayoutParams.gravity = Gravity.CENTER;
		}
	
		addView(loadingImageView, 0, imageLayoutParams);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public FrameLayout.LayoutParams getImageLayoutParams() {
		return imageLayoutParams;
	}

	public void setImageLayoutParams(
			FrameLayout.LayoutParams imageLayoutParams) {
		this.imageLayoutParams = imageLayoutParams;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}


	@Override
	protected void finalize() throws Throwable {
		if (this.imageView != null && this.imageView.getDrawingCache() != null) {
			this.imageView.getDrawingCache().recycle();
		}
		if (this.imageView != null && imageView.getDrawable() != null) {
			this.imageView.setImageBitmap(null);
		}
		stopCurrentOperations();
		super.finalize();
	}

	@Override
	public void destroyDrawingCache() {

		if (this.imageView != null && this.imageView.getDrawingCache() != null) {
			this.imageView.getDrawingCache().recycle();
		}
		super.destroyDrawingCache();
	}

	public void setLoadingImageView(ImageView loadingImage) {
		this.loadingImageView = loadingImage;
	}

	public View getLoadingImageView() {
		return loadingImageView;
	}

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

	public void setDelegate(ImageServiceDelegate delegate) {
		this.delegate = delegate;
	}

	public ImageServiceDelegate getDelegate() {
		return delegate;
	}

	public void setAutoLoadImage(boolean autoLoadImage) {
		this.autoLoadImage = autoLoadImage;
	}

	public boolean isAutoLoadImage() {
		return autoLoadImage;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = (imageView == null) ? null : imageView.getDrawable();
		if (loaded && (fitWidth || fitHeight) && d != null) {
			int width;
			int height;
			if (fitWidth) {
				height = View.MeasureSpec.getSize(heightMeasureSpec);
				width = (int) Math.ceil((float) height*d.getIntrinsicWidth()/d.getIntrinsicHeight());
			}
			else {
				width = View.MeasureSpec.getSize(widthMeasureSpec);
				height = (int) Math.ceil((float) width*d.getIntrinsicHeight()/d.getIntrinsicWidth());
			}
			setMeasuredDimension(width, height);
			imageView.setMinimumWidth(width);
			imageView.setMinimumHeight(height);
			imageView.setMaxWidth(width);
			imageView.setMaxHeight(height);
		}
	
	}
	
	/**
	 * Clears the shown bitmap first, then recycles the image view's drawing cache through the
	 * override above.
	 */
	public void destroy() {
	    if (getImageView() != null && getImageView().getDrawable() != null) {
	        getImageView().setImageBitmap(null);
	    }
	    destroyDrawingCache();
	}
	
	/**
	 * super.reset hides both children; setDisplayedChild(0) then brings the loading view back.
	 * When recycleCachedBitmap is true, the kept bitmap is removed from the image cache and
	 * recycled, which only happens if the last bitmap was set without keepReference.
	 */
	public void reset(boolean recycleCachedBitmap) {
		super.reset();
		// The kept reference is read first, since clearing the image below drops it.
		WeakReference<Bitmap> keptBitmap = cachedBitmap;
		setDisplayedChild(0);
		setImageBitmap(null, false);
		this.getImageView().setOnTouchListener(null);
		stopCurrentOperations();

		if (recycleCachedBitmap) {
			if (keptBitmap != null) {
		        Bitmap bmp = keptBitmap.get();
		        if (bmp != null) {
		        	ImageServiceOperation.removeImageFromCache(this.imageUrl, service, this.maxWidth, this.maxHeight);
		        	bmp.recycle();
		        }
			}
		}
	}
	
	@Override
	public void reset() {
		reset(false);
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
	}

	public boolean isZoomable() {
		return zoomable;
	}
	
	/**
	 * Zoom setup runs only when zoomable, both maxima are positive and the bitmap is non-null;
	 * otherwise the bitmap is shown as is. After display, with recycleOnReplace, a different
	 * previous bitmap is recycled unless the image cache still holds it.
	 */
	public void setImageBitmap(Bitmap bmp, boolean keepReference) {

		if (zoomable && maxWidth > 0 && maxHeight > 0 && bmp != null) {
			Matrix m = new Matrix();
			// Each bitmap gets its own offsets; the other axis stays unshifted.
			adjW = 0;
			adjH = 0;
			imageWidth = bmp.getWidth();
			imageHeight = bmp.getHeight();

		    // check the coefficients; figure out how the image fits into the layout
			
			float scX = (float) maxWidth / imageWidth;
			float scY = (float) maxHeight / imageHeight;
			// scale the image, so it fits the view
			if (scX < scY) {
				scY = (float) (maxWidth*imageHeight/imageWidth)/imageHeight;
				float newHeight = maxWidth*imageHeight/imageWidth; 
				if (newHeight < maxHeight) {
					// center vertically
					adjH = (maxHeight-newHeight)/2;
			    }
			} else {
				// Example: maxima 400x400 with a 400x800 image give scX (400*400/800)/400 = 0.5
				// and newWidth 200, so adjW is 200 for FIT_END, 0 for FIT_START and 100 otherwise.
				scX = (float) (maxHeight*imageWidth/imageHeight)/imageWidth;
				float newWidth = maxHeight*imageWidth/imageHeight;
				if (newWidth < maxWidth) {
					// align horizontally according to the scale type
					if (scaleType != null && scaleType == ScaleType.FIT_END) {
						adjW = maxWidth - newWidth;
					} else if (scaleType != null && scaleType == ScaleType.FIT_START) {
						adjW = 0;
					} else {
						adjW = (maxWidth-newWidth)/2;
					}
				}
			}
			m.postScale(scX, scY);
			m.postTranslate(adjW, adjH);

			if (this.scaleX == -1) {
				this.scaleX = scX;
				this.scaleY = scY;
			}
			if (origImageHeight == 0) {
				origImageHeight = imageHeight;
				origImageWidth = imageWidth;
			}
			
			// The listener is created once and switches the image view to MATRIX scaling; later
			// bitmaps only refresh its gallery and initial matrix.
			if (zoomTouchListener == null) {
			    zoomTouchListener = new ZoomTouchListener(imageView, this);
				imageView.setScaleType(ScaleType.MATRIX);
			}
			zoomTouchListener.setGallery(gallery);
			zoomTouchListener.setInitialMatrix(m, imageWidth, imageHeight, maxWidth, maxHeight);
		}

		if (this.imageView == null) {
			addImageView(getContext());
		}
		this.imageView.setImageBitmap(bmp);
		
		// A null bitmap leaves the loading view showing.
		if (bmp != null && getDisplayedChild() == 0) {
			// disable the loading view
			showNext();
		}
		loaded = true;
	    
		if (bmp != null && cachedBitmap != null && recycleOnReplace) {
		    Bitmap previousBitmap = cachedBitmap.get();
		    if (previousBitmap != null && !previousBitmap.equals(bmp)) {
		    	if (!ImageServiceOperation.isImageInCache(imageUrl, service, previousBitmap, maxWidth, maxHeight)) {
		    		previousBitmap.recycle();
		    		LogWrapper.d(TAG, "recycling bitmap " + imageUrl);
		    	}
		    }
		}
		// A reference is kept only when keepReference is false; a true flag or a null bitmap
		// clears it, so getBitmap then returns null.
		if (bmp != null && !keepReference) {
		    cachedBitmap = new WeakReference<Bitmap>(bmp);
		}
		else {
			cachedBitmap = null;
		}
	}

	/**
	 * Replaces slot 1 with a centred text label of up to three lines, sized to the maxima when
	 * they are set, and shows it. imageView is nulled so the next load builds a fresh image view.
	 */
	public void addImageUnavailable() {
		TextView noImage = new TextView(getContext());
		noImage.setText(getContext().getString(R.string.image_unavailable));
		noImage.setTextSize(TEXT_SIZE);
		
		if (maxWidth > 0 && maxHeight > 0) {
			noImage.setWidth(maxWidth);
			noImage.setHeight(maxHeight);
		}
		
		FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if (getMaxWidth() > 0) {
			noImage.setMaxWidth(maxWidth);
			params = new android.widget.FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		params.gravity = Gravity.CENTER;
		noImage.setLayoutParams(params);
		noImage.setGravity(Gravity.CENTER);
		noImage.setMaxLines(3);
		
		if (getChildCount() > 1) {
			removeViewAt(1);
		}
		addView(noImage, 1);
		showNext();
		imageView = null;
	}

	public void setGallery(ImageGallery gallery) {
		this.gallery = gallery;		
	}
	
	public ImageGallery getGallery() {
		return gallery;
	}

	public float getAdjW() {
		return adjW;
	}

	public void setAdjW(float adjW) {
		this.adjW = adjW;
	}

	public float getAdjH() {
		return adjH;
	}

	public void setAdjH(float adjH) {
		this.adjH = adjH;
	}

	public Bitmap getBitmap() {
	    return cachedBitmap != null ? cachedBitmap.get() : null;
	}
	
	public boolean isRecycleOnReplace() {
		return recycleOnReplace;
	}

	public void setRecycleOnReplace(boolean recycleOnReplace) {
		this.recycleOnReplace = recycleOnReplace;
	}

	public ZoomTouchListener getZoomListener() {
		return zoomTouchListener;
	}

	public void setZoomListener(ZoomTouchListener zoomListener) {
		this.zoomTouchListener = zoomListener;
	}

	/**
	 * Both the image view and the field get their own copies, so later changes to the caller's
	 * matrix do not affect either.
	 */
	public void setImageMatrix(Matrix m) {
		if (imageView != null) {
			imageView.setImageMatrix(new Matrix(m));
		}
		imageMatrix = new Matrix(m);
	}
	
	public Matrix getImageMatrix() {
		return imageMatrix;
	}

    /**
     * Clearing the field means a second call, or a later reset, does nothing.
     */
    protected void stopCurrentOperations() {
	        if (currentOperation != null) {
	            // stop any current operations
	            currentOperation.stopOperation();
	            currentOperation = null;
	        }
    }

	public boolean isFitWidth() {
		return fitWidth;
	}

	/**
	 * fitWidth and fitHeight are kept mutually exclusive; turning one on turns the other off.
	 */
	public void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
		if (fitWidth) {
			this.fitHeight = false;
		}
	}

	public boolean isFitHeight() {
		return fitHeight;
	}

	public void setFitHeight(boolean fitHeight) {
		this.fitHeight = fitHeight;
		if (fitHeight) {
			this.fitWidth = false;
		}
	}


}
