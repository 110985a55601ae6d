package com.lorsavia.android.Whistler.service;

import com.lorsavia.android.Whistler.widgets.WSImageView;

/**
 * Callbacks for image loads, keyed by the requested URL and the view that asked for it.
 */
public interface ImageServiceDelegate {
	/** Callback method for when an image has been loaded successfully */
	public void didFinishLoadingImage(String url, WSImageView imageView);
	/** Callback method for when an image has failed to load */
	public void didFailLoadingImage(String url, WSImageView imageView);
}
