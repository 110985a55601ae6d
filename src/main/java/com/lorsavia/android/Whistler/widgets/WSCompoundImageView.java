/*
 * Shows several images as one compound image inside a WSImageView, loading them from a list of
 * urls rather than a single media id. loadImage first cancels pending service requests for every
 * url and then calls loadImages. loadImages builds one CompoundImageServiceHandler and attaches it
 * to an operation for each url. It queues each operation at the front of the service queue and
 * keeps it in operations so that stopCurrentOperations can stop and clear them. A timestamp
 * handler id is stored on both the view and the handler.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.CompoundImageServiceHandler;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;

import java.util.ArrayList;
import java.util.Date;

public class WSCompoundImageView extends WSImageView {
	ArrayList<String> imageUrls = new ArrayList<String>();
	ArrayList<ImageServiceOperation> operations = new ArrayList<ImageServiceOperation>();

	public WSCompoundImageView(Context context, ArrayList<String> imageUrls, LorsaviaService service,
			boolean useImageCache, ImageView.ScaleType scaleType,
			int maxWidth, int maxHeight) {
		super(context, null, service, useImageCache, scaleType, maxWidth, maxHeight);
		this.imageUrls = imageUrls;
	}

	@Override
	public void initialize(Context context, String mediaId) {
		// The media id is dropped and null is passed on, because this view takes its images from
		// imageUrls.
		super.initialize(context, null);
	}
	
	@Override
	public void loadImage(int maxWidth, int maxHeight, boolean useImageCache) {
		// cancel pending requests for these images first
		for (String url : imageUrls) {
			this.service.cancelImageRequests(url);
		}
		loadImages(maxWidth, maxHeight, useImageCache);
	}
	public void loadImages(int maxWidth, int maxHeight, boolean useImageCache) {
		if (this.imageView == null) {
			this.addImageView(getContext());
		}
		CompoundImageServiceHandler handler = new CompoundImageServiceHandler(this, this.delegate);
		//set images Height and Width
		Configuration config = this.getContext().getResources().getConfiguration();
        // In landscape the limits swap roles, so the height limit caps the total width and the
        // width limit caps the total height.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	handler.setTotalHeight(Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, maxHeight));
        	handler.setTotalWidth(Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, maxWidth));
        } else {
        	handler.setTotalHeight(Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, maxHeight));
        	handler.setTotalWidth(Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, maxWidth));
        }
        // The clamped sizes are written back so that the no-argument loadImage and loadImages
        // reuse them on later calls.
        this.maxHeight = handler.getTotalHeight();
        this.maxWidth = handler.getTotalWidth();
		ArrayList<ImageServiceOperation> imageOperations = ImageServiceOperation.createCompoundImageOperations(this, 
				this.service, this.imageUrls, this.delegate);
		for (ImageServiceOperation operation : imageOperations) {
			operation.setHandler(handler);
			operation.imageMaxHeight = handler.getTotalHeight();
			// Each image gets an equal share of the total width, for example a total width of 600
			// with three operations gives 200 each, and integer division drops any remainder. With
			// no operations the loop body, including this division, does not run.
			operation.imageMaxWidth = handler.getTotalWidth()/ imageOperations.size();
			operation.useImageCache = useImageCache;
			this.service.addOperationToFrontOfQueue(operation, this.getContext());
			operations.add(operation);
		}
		this.handlerId = new Date().getTime();
		handler.handlerId = this.handlerId;
	}
	
	public void loadImages() {
		loadImages(maxWidth, maxHeight, true);
	}

	public void loadImage() {
		loadImage(maxWidth, maxHeight, true);
	}
	
	// getters and setters
	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	@Override
	public void loadImage(boolean useImageCache) {
		loadImages();
	}
	
	@Override
	public void stopCurrentOperations() {
		super.stopCurrentOperations();
		for (int i=0; i<operations.size(); i++){
			operations.get(i).stopOperation();
		}
		operations.clear();
	}
}
