/*
 * Shows one in-app banner ad taken from the list held on the application object, and requests that
 * list through the service when it has not been initialized yet. setupView queues the metadata
 * request. didFinishServiceOperation stores the result on the application and calls
 * getNewAdvertisement, which picks an ad and starts loadImage. didFinishLoadingImage then sizes
 * the image to the screen and records a view. The view is its own delegate for both the service
 * callbacks and the image callbacks, and the click listener set up by initAdvertisementView opens
 * the ad URL through the hosting activity.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Simple subclass to embed advertisements. The view acts as its own delegate for
 * the advertisement metadata request and the image load.
 */
public class AdvertisementView extends WSImageView implements
        ImageServiceDelegate, ServiceDelegate {
	
	private static final String TAG = "AdvertisementView";
	
    private LorsaviaApplication app;
    /**
     * Handed to setAutoLoadImage in setupView; nothing in this class changes it.
     */
    private boolean autoLoadImage = true;    
    
    private AdvertisementMetadata advertisement;
    /**
     * Sent to the tracker on both click and view; if it is still null when an image finishes
     * loading, it is set to the library location value.
     */
    private String adLocation;	// Library or Magazine
    private String adType = "In-App Banner";
    
    private View.OnClickListener clickListener;
    
    /**
     * Captured in setupView and refreshed whenever setupView runs again; these are the numerators
     * of the scale factor computed in didFinishLoadingImage.
     */
    private int screenWidth;
	private int screenHeight;
	
    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupView();
    }
    
    public AdvertisementView(Context context, LorsaviaService service) {        
        super(context);
        this.setupView();
    }
    
    
    
    /**
     * Runs from both constructors and again from getNewAdvertisement when ads are not initialized.
     * A metadata operation is queued only when a service is already set, so a view with no service
     * yet queues nothing here.
     */
    private void setupView() {
    	LogWrapper.d(TAG, "init");
    	// Screen size, used for scaling later
    	DisplayMetrics metrics =  this.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;	 
		Context context = this.getContext();
		app = (LorsaviaApplication) context.getApplicationContext();
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Routes the image-load results to didFinishLoadingImage and didFailLoadingImage on this
		// same view.
		this.setDelegate(this);
		this.setAutoLoadImage(autoLoadImage);
	     	
		if (this.getService() != null) {
			// Passing this as the delegate means the result arrives in didFinishServiceOperation
			// or didFailServiceOperation below.
			WSAdvertisementOperation operation = WSAdvertisementOperation.createAllAdvertisementOperation(context, this.getService(), this);
			getService().addOperationToQueue(operation, this.getContext());
		}
    }
    
    /**
     * Sets the ad location and the owner service, initializes the view and sets up the click listener.
     */
    public void initAdvertisementView(String adLocation, LorsaviaService svc, Context context) {
    	setAdLocation(adLocation);
    	setService(svc);
    	this.initialize(context, null);
    	
    	// Set our click listener.
            if (clickListener == null) {
                // The listener is built only once per view, so repeated calls to
                // initAdvertisementView reuse it.
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing until an advertisement has been loaded and has a URL.
                        if (v != null && advertisement != null
                                && advertisement.getUrl() != null) {
                            String url = ((AdvertisementView) v)
                                    .getAdvertisement().getUrl();
                            // Track the advertisement click
            	            Tracker.trackClickedAd(Tracker.AdType.INAPP_BANNER.value(), AdvertisementView.this.adLocation, advertisement.getTrackingId(), url);	
                           // The activity type is chosen from the context passed to
                           // initAdvertisementView, and the view's own context is cast to that
                           // type, so the view must be hosted by a LorsaviaTabActivity or a
                           // LorsaviaActivity.
                           if (context instanceof LorsaviaTabActivity) {
                        	   ((LorsaviaTabActivity) v.getContext()).openBrowser(url);
                           }
                           else {
                        	   ((LorsaviaActivity) v.getContext()).openBrowser(url);
                           }
                        }
                    }
                };
            }
            this.setOnClickListener(clickListener);	            
    }
    
    public void showAdvertisement(LorsaviaService svc, Context context) {
    	  this.getNewAdvertisement(svc);
    }
    
    @Override
    public void serviceConnected() {
    	LogWrapper.d(TAG, "serviceConnected");
        // A service connection triggers a pick from the ads already stored on the application.
        this.getNewAdvertisement();
    }

    @Override
    public void serviceDisconnected() {
        LogWrapper.d(TAG, "serviceDisconnected");
    }
    
    @Override
    public void didFailServiceOperation(WSBase response, int requestToken) {
    	LogWrapper.e(TAG, "service operation failed ");
    	// Only request token 1 is acted on. Marking ads as uninitialized makes the next
    	// getNewAdvertisement call run setupView again, which queues a new request.
    	switch (requestToken) {
    	case 1:
    		this.app.setAdvertisementInitialized(false);
    		break;
    	}    	                
    }

    @Override
    public void didFinishServiceOperation(WSBase response, int requestToken) {
    	LogWrapper.d(TAG, "service operation finished " + requestToken);
    	switch(requestToken) {
    	case 1:
    		// The flag is set even when the response is not AdvertisementMetadata; in that case a
    		// later getNewAdvertisement that finds no ad takes the "no ads configured" branch
    		// instead of requesting again.
    		app.setAdvertisementInitialized(true);
    		if (response instanceof AdvertisementMetadata) {
    			AdvertisementMetadata payload = (AdvertisementMetadata) response;
    			app.setAdvertisements(payload.getAdvertisements());
    			getNewAdvertisement();
    		}
    		
    		break;
    	}    	                
    }
    
    public void getNewAdvertisement(LorsaviaService svc) {
        // Writes the inherited service field directly, so getService returns svc for the fetch
        // that follows and for any setupView it triggers.
        this.service = svc;
        this.getNewAdvertisement();        
    }

    /**
     * Gets a new advertisement object; called from the serviceConnected method and
     * whenever a new ad is needed from outside. This assumes the
     * advertisement view was initialized properly on creation.
     */
    public void getNewAdvertisement() {
    	LogWrapper.d(TAG, "getNewAdvertisement");
        // Returns early only when both the application and the service are missing.
        if (app == null && this.getService() == null) {
        	LogWrapper.e(TAG, "No appContext or service");
            return;
        }

        // get from the advertisements stored in the app
        	advertisement = this.app.getAdvertisement();

            // No ad and not initialized: the view is hidden and setupView queues the metadata
            // request, whose completion calls back into this method. No ad but initialized: the
            // view stays hidden. Otherwise the image of the chosen ad is loaded.
            if (advertisement == null && !app.isAdvertisementInitialized()) {
            	LogWrapper.w(TAG, "could not get advertisement, calling init");
            	this.setVisibility(GONE);
            	this.setupView();
            }
            else if (advertisement == null) {
            	LogWrapper.w(TAG, "Looks like there are no ads configured.");
                this.setVisibility(GONE);
            } else {
            	LogWrapper.d(TAG, "got new advertisement");
                this.setVisibility(VISIBLE);
                // Clears the previous ad's bitmap so it does not show while the new image loads.
                if (this.getImageView() != null) {
                    this.getImageView().setImageBitmap(null);
                }
                String imageLink = advertisement.getImageLink();
                // A link of only spaces, for example "   ", trims to empty and hides the view just
                // like a null link.
                if (imageLink == null || imageLink.trim().equals("")) {
                    this.setVisibility(GONE); // don't show the ad
                                                        // if there's no link
                } else {
                	// loads the image
                    this.loadImage(advertisement.getImageLink(), true);
                }
            }
    }
    
    @Override
    public void didFailLoadingImage(String imageUrl, WSImageView imageView) {
        // The image was not loaded.
        this.setVisibility( GONE);
        LogWrapper.e(TAG, "failed to load image: " + imageUrl);
    }
    
    @Override
    public void didFinishLoadingImage(String imageUrl, WSImageView imageView) {
    	// In portrait the scale factor is screenWidth divided by the image width; for example,
    	// 1080 / 540 gives 2.0, and scaleImage then turns a 540x90 image into a 1080x180 layout.
    	if (imageView.getImageView() != null && imageView.getImageView().getDrawable() != null) {
    		int intrinsicWidth = imageView.getImageView().getDrawable().getIntrinsicWidth();
        	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        		LogWrapper.d(TAG, "Orientation is vertical");
        		app.setAdvertisementScaleFactor((float) screenWidth/intrinsicWidth);	
        	}
        	else {
        		// In landscape, an ad whose size contains "landscape" leaves the factor already
        		// stored on the application unchanged. Any other size uses screenHeight divided by
        		// the image width.
        		String size = advertisement.getSize();
        		if (size == null || !size.contains("landscape")) {
        			app.setAdvertisementScaleFactor((float) screenHeight/intrinsicWidth);
        		}
        	}
        	     	
        	// Reads the factor back from the application, so the result depends on the last value
        	// stored there.
        	this.scaleImage();
    	}
    	
        // The image was loaded successfully.
        this.setVisibility(VISIBLE);
        
        if (adLocation == null) 
        	adLocation = Tracker.AdLocation.LIBRARY.value();
        // Track the advertisement view
        Tracker.trackViewedAd(Tracker.AdType.INAPP_BANNER.value(), adLocation, advertisement.getTrackingId(), advertisement.getUrl());

        LogWrapper.d(TAG, "finished loading image: " + imageUrl);
    }
    
    public void scaleImage() {
    	   
    	// The factor must be greater than 0; otherwise, or when there is no drawable, the layout
    	// is left as it is and a warning is logged.
    	if (this.getImageView() != null && this.getImageView().getDrawable() != null && app.getAdvertisementScaleFactor() > 0) {    		
        	
        	this.getImageView().setLayoutParams(
		            new FrameLayout.LayoutParams((int) (this.getImageView()
		                            .getDrawable().getIntrinsicWidth() * app.getAdvertisementScaleFactor()),
		                            (int) (this.getImageView()
		                            		.getDrawable().getIntrinsicHeight() * app.getAdvertisementScaleFactor())));
    	}
    	else {
    		LogWrapper.w(TAG, "couldn't scaleImage");
    	}
    }
    
    public AdvertisementMetadata getAdvertisement() {
		return advertisement;
	}
    
    public String getAdLocation() {
		return adLocation;
	}

	public void setAdLocation(String adLocation) {
		this.adLocation = adLocation;
	}
	
	public void setAdType(String adType) {
		this.adType = adType;
	}


}
