/*
 * Shows a launch screen that may display a sponsored image, then opens the main tabs and closes
 * itself once two conditions hold: the display timer has run out and the license check has passed.
 * Binding the service leads to serviceConnected, which queues an advertisement request. That
 * request's result schedules, through messageHandler, either loading the sponsor image or ending
 * the timer. The image callbacks end the timer after the ad has been shown, or at once on failure.
 * The license callbacks set the second flag, or show a dialog that closes the activity without
 * opening the tabs.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.android.Whistler.util.GoogleLicensingHandler;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class SplashActivity extends LorsaviaActivity
	implements ViewSwitcher.ViewFactory, ImageServiceDelegate, ServiceDelegate, GoogleLicensingHandler.LicenseNotifier
{
	private static final String LOG_TAG = "SplashActivity";

	/**
	 * Wait after the advertisement request returns, whether it succeeded or failed; a loaded ad
	 * then stays up for AD_DISPLAY_MS, so a sponsor keeps the screen for about 1000 ms + load time
	 * + 3500 ms.
	 */
	private static final long DELAY_MS = 1000L;
	private static final long AD_DISPLAY_MS = 3500L;
	
	/**
	 * Message codes for messageHandler: MSG_DELAY_ELAPSED ends the display timer, MSG_SHOW_SPONSOR
	 * starts the image load.
	 */
	private static final int MSG_DELAY_ELAPSED = 1;
	private static final int MSG_SHOW_SPONSOR = 2;

	private WSImageView sponsorView;
	/**
	 * Set only from a non-null advertisement image link; while null, no sponsor image is loaded.
	 */
	private String sponsorImageUrl = null;
	/**
	 * Both flags must be true before hideLoadingDialog leaves the screen; each path sets its flag
	 * and then calls it, so whichever arrives last triggers the exit.
	 */
	private boolean timerElapsed;
	private boolean licenseAllowed;

	/**
	 * Built without a Looper argument, so it is bound to the thread that constructs the activity;
	 * the delayed messages run their cases on that thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case MSG_DELAY_ELAPSED:
				showLoadingDialog();
				break;

			case MSG_SHOW_SPONSOR:
				loadSponsorImage();
				break;
				
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.main);

		sponsorView = (WSImageView) findViewById(R.id.splashswitcher);

		licenseAllowed = false;
		timerElapsed = false;

		sponsorView.initialize(this, null);
		
		Configuration config = getResources().getConfiguration();
		// In landscape, both the image and its loading placeholder use FIT_CENTER, so the whole
		// image is shown inside the view.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sponsorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((ImageView) sponsorView.getLoadingImageView()).setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		doBindService();

		String licensing = getString(R.string.licensing);
		// Any licensing setting other than "google" (case ignored) skips the check and allows at
		// once; with "google", onAllowed or onDisallowed decides later.
		if (licensing.equalsIgnoreCase("google")) {
			GoogleLicensingHandler licensingHandler = new GoogleLicensingHandler(this, this);
			licensingHandler.checkLicensing();
		}
		else {
			licenseAllowed = true;
		}
		
		LorsaviaApplication.getMixpanel();
		Tracker.trackAppOpened();
	}

	@Override
	public void serviceConnected()
	{
		sponsorView.setService(lorsaviaService);
		sponsorView.setDelegate(this);

		WSAdvertisementOperation op = WSAdvertisementOperation.createSponsoredAdvertisementOperation(this.getBaseContext(),
				this.lorsaviaService, this);
		// The finish and fail callbacks both end in a timer message, so the splash moves on
		// whatever this request returns.
		lorsaviaService.addOperationToFrontOfQueue(op, this);
	}

	private void showLoadingDialog()
	{
		// Shows no dialog: it records that the display time is over and tries to leave the screen.
		timerElapsed = true;
		hideLoadingDialog();
	}

	private void hideLoadingDialog()
	{
		// Leave the splash screen only once the delay has elapsed and the license check passed.
		if (timerElapsed && licenseAllowed) {
			sponsorView.setVisibility(View.GONE);
			openTabs();
			cancelRequestsAndUnbind();
			finish();
		}
	}

	private void loadSponsorImage()
	{
		try {
			if (sponsorImageUrl != null) {
				sponsorView.loadImage(sponsorImageUrl, true);
			} 
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWrapper.e(LOG_TAG, "Error adding sponsor view: " + LogWrapper.getStackTraceString(e));
			showLoadingDialog();
		}
	}

	@Override
	public void didFailServiceOperation(WSBase result, int tag)
	{
		LogWrapper.i(LOG_TAG, "failed service op");
		Message msg = new Message();
		msg.what = MSG_DELAY_ELAPSED;
		messageHandler.sendMessageDelayed(msg, DELAY_MS);
	}

	@Override
	public void didFinishServiceOperation(WSBase result, int tag)
	{
		LogWrapper.i(LOG_TAG, "finished service op");
		if (result instanceof AdvertisementMetadata) {
			AdvertisementMetadata resultContent = (AdvertisementMetadata) result;
			// A null link, or a result of another type, leaves any earlier URL in place.
			if (resultContent.getImageLink() != null) {
				sponsorImageUrl = resultContent.getImageLink();
			}
		}
		
        Message msg = new Message();
        // Example: an ad with a link posts MSG_SHOW_SPONSOR after 1000 ms; without a link,
        // MSG_DELAY_ELAPSED is posted after the same 1000 ms.
        if (sponsorImageUrl != null) {
           	msg.what = MSG_SHOW_SPONSOR;
           	messageHandler.sendMessageDelayed(msg, DELAY_MS);
        }
        else {
           	msg.what = MSG_DELAY_ELAPSED;
           	messageHandler.sendMessageDelayed(msg, DELAY_MS);
        }
	}

	@Override
	public View makeView()
	{
		// Factory view for a ViewSwitcher: a black ImageView with FIT_CENTER that fills its
		// FrameLayout parent.
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	@Override
	public void didFailLoadingImage(String url, WSImageView view)
	{
		// A failed image ends the timer immediately, skipping AD_DISPLAY_MS.
		showLoadingDialog();
	}

	@Override
	public void didFinishLoadingImage(String url, WSImageView view)
	{
		Tracker.trackViewedAd(Tracker.AdType.SPONSORED, Tracker.AdLocation.LAUNCH,
				StringUtils.getFileNameFromURL(sponsorImageUrl), sponsorImageUrl);
		Message msg = new Message();
		msg.what = MSG_DELAY_ELAPSED;
		messageHandler.sendMessageDelayed(msg, AD_DISPLAY_MS);
	}

	@Override
	public void onAllowed() {
		licenseAllowed = true;
		// The exit check is posted to the UI thread because the license callback may run on
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoadingDialog();
			}
		});
	}
	
	@Override
	public void onDisallowed() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(isOffline() ? R.string.access_denied_offline : R.string.access_denied));
		// licenseAllowed stays false on this path, so the timer alone cannot open the tabs;
		// cancelling the dialog closes the activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            finish();
	        }
        });
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Opens a market search for this app's package name, then closes the splash
				// without opening the tabs.
				Uri uri = Uri.parse("market://search?q=pname:" + getApplication().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				SplashActivity.this.finish();
			}
		});
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.create().show();
			}
		});
	}
	
	@Override
	public boolean onSearchRequested()
	{
		// Returns true without calling super, so the search key starts no search on this screen.
		return true;
	}

}
