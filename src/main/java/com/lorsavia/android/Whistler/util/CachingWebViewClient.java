package com.lorsavia.android.Whistler.util;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.service.operations.ServiceOperationImpl;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class contains a caching implementation for {@link BrowserWebViewClient}.
 * When not {@link LorsaviaActivity#isOffline() offline}, the client will download
 * all URL in background threads to a local, on device URL cache. When offline,
 * the client will load the page content from cache, rather than going
 * directly to the server. 
 *
 */
public class CachingWebViewClient extends BrowserWebViewClient {
	/** Logger tag */
	private final static String TAG = "CachingWebViewClient";
	
	/*
	 * Defining the maximum size of cache file names. Files with longer
	 * names are not cached.
	 */
	public static final int MAX_CACHE_FILENAME_LENGTH = 255;
	
	/**
	 * Creates an instance to use for {@link LorsaviaActivity activity}.
	 * @param metadata The metadata describing the loaded content;
	 * @param galleryUrlPaths The URL paths passed on to the super class;
	 * @param activity The Lorsavia activity this client if being
	 * created for.
	 */
	public CachingWebViewClient(DocumentMetadata metadata, 
			String[] galleryUrlPaths, LorsaviaActivity activity) {
		super(metadata, galleryUrlPaths, activity);
	}
	
	/**
     * Default constructor.
     */
    public CachingWebViewClient() {
    }
	
	/** 
	 * Creates an instance to use for {@link LorsaviaActivity activity}.
	 */
    public CachingWebViewClient(LorsaviaActivity activity) {
	    super(activity);
    }
    
    /**
     * Caching implementation of shouldOverrideUrlLoading.
     * @see BrowserWebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Downloads to cache happen only when there is an activity; the URL is always passed on to
		// the super class afterwards.
		if (activity != null) {
		    downloadUrl(url);
		}
		/** Process the URL via a superclass processor. */
		return super.shouldOverrideUrlLoading(view, url);
	}

    /**
     * Downloads the HTML document to cache.
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
    	super.onPageFinished(view, url);
    	// Runs for every finished page, online or not. The task skips non-http URLs and files that
    	// are already cached, so a repeat finish costs only an existence check.
    	new DownloadUrlTask().execute(url);
    }
    
    /**
     * If there was an error in loading the requested URL, and offline,
     * try to load the URL from cache. Otherwise pass to the super class
     * for handling.
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
    		String failingUrl) {
    	/** If offline try to load the content from cache. */
    	if (activity != null && activity.isOffline() && 
    			getCacheFile(failingUrl) != null) {
    		// Reached only when getCacheFile found a file, so loadFromCache reads an existing file
    		// here.
    		loadFromCache(failingUrl, view);
    	}
    	else {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    	}
    }
    
    /**
     * Download and cache all web requests (html, css, js, image
     * etc). Override for full offline support.
     * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	/** Call the super method to get the response. */
    	WebResourceResponse result = super.shouldInterceptRequest(view, url);
    	// Stays null when there is no activity, so the super class response is returned unchanged.
    	WebResourceResponse cached = null;
    	/*
    	 * If the activity is not null then use that to decide if we
    	 * should check the cache.
    	 */
        if (activity != null) {
        	/*
        	 * If loadResourceCache returns something we are doing an
        	 * offline load so load this result instead of the superMethod result
        	 */
        	cached = loadResourceCache(view, url, result);
        	/* If there was data loaded from cache return it to the WebView */
        	if (cached != null) {
        		result = cached;
        	}
        }
        
        return result;
    }
    
    /**
     * Loads the resource from cache if possible, and a download to
     * cache in background when online.
     *
     */
    public WebResourceResponse loadResourceCache(WebView view, String url, WebResourceResponse result) {
    	/** If offline this data needs to be loaded from the cache (if
    	 * available). */
    	if (activity.isOffline() && result == null) {
    		// Only used when offline and the super class gave no response. Offline with a super
    		// response keeps that response and starts no download.
    		File cacheFile = getCacheFile(url);
        	/** If there was a cache file stored for this
        	 * content, build a response from it. */
        	if (cacheFile != null) {
				try {
					/** Serve the cached file as the response. */
					FileInputStream fis = new FileInputStream(cacheFile);
					// The type is guessed only from the file name in the URL path, for example
					// ".../logo.png" gives "image/png". It can be null when the extension is
					// unknown.
					String contentType = URLConnection
							.guessContentTypeFromName(new URL(url).getFile());
					
					// The WebView reads fis as the response body, so it is not closed here.
					result = new WebResourceResponse(
							contentType, "UTF-8", fis);
				}
				catch (Exception e) {
					// A missing file or a malformed URL leaves result as it was, so no cached
					// content is served.
					e.printStackTrace();
				}
        	}
    	} 
    	else if (!activity.isOffline()) {
    		/** If we are connected to the network, download the URL on a separate thread */
        	try {
        		// The WebView reads the response's stream, so the cache fetches its own copy.
        		new DownloadUrlTask().execute(url);
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
    	}
    	return result;
    }
    
    /**
     * Downloads the provided URL to cache.
     * @param url The absolute URL to retrieve and save as a cache file.
     */
    public void downloadUrl(String url) {
    	try {
    		new DownloadUrlTask().execute(url);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Attempts to find a local cache file for the provided URL (can be
     * <code>null</code>).
     * @param url The URL to find cached url for. 
     * @return The local URL cache file, or <code>null</code> if none found.
     */
    public File getCacheFile(String url) {
		try {
	    	// Uses the same name and the same empty parameter string as DownloadUrlTask, so
	    	// lookups find the files the task writes.
	    	String cacheFileName = ServiceOperationImpl.getCacheFileName(url, "");
			File cacheFile = new File(cacheFileName);
			
			if (cacheFile.exists()) {
				return cacheFile;
			}
			else {
			    // Logged through Log, not LogWrapper, so misses show even when LogWrapper output
			    // is off.
			    Log.w(TAG, "cacheFile does not exist! "
			            + cacheFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    	return null;
    }
    
    /**
     * Attempts to load the URL indicated for view from cache.
     * @param url The URL to load from cache;
     * @param view The view to load this content to;
     * @return always <code>false</code>.
     */
    public boolean loadFromCache(String url, WebView view) {
    	try {
			String fileAsString = ServiceOperationImpl.readFile(getCacheFile(url));
			String contentType = URLConnection
					.guessContentTypeFromName(new URL(url).getFile());
	    	// The original URL is the base URL, so relative links in the cached page resolve
	    	// against the server path. It is also the history URL.
	    	view.loadDataWithBaseURL(url, fileAsString, contentType, "UTF-8", url);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
		// Always false, whether or not the load succeeded.
		return false;
    }
    
    /**
     * Background task for downloading a URL to the cache.
     * Input parameters: {String url, InputStream is} OR {String url}
     *
     */
    public class DownloadUrlTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// Accepts only {url} or {url, stream}; any other argument count does nothing.
			if (params.length != 2 && params.length != 1)
				return null;
			
			InputStream is = null;
			String url = (String) params[0];
			
			if (url == null)
				return null;
			
			try {
				// The "http" prefix also admits "https" URLs.
				if (!url.startsWith("http"))
					return null;
				
				/* Mixpanel API requests are not cached. */
				if (url.contains("api.mixpanel.com"))
					return null;
				
				String cacheFileName = ServiceOperationImpl.getCacheFileName(url, "");
				File cacheFile = new File(cacheFileName);
				
	            /* If url filename is suspiciously long, don't cache it. */
	            String fileName = cacheFile.getName();
	            // The limit applies to the last path element only, not the full path, e.g. a
	            // 300-character file name is skipped even in a short directory.
	            if (fileName.length() > MAX_CACHE_FILENAME_LENGTH) {
	                LogWrapper.w(TAG, "cacheFileName too long ("
				       + fileName.length() + ") " + fileName + 
				       " not caching url " + url);
	            } 
	            else if (!cacheFile.exists()) {
					// With two parameters the caller's stream is consumed and then closed in the
					// finally block.
					if (params.length == 2) {
						is = (InputStream) params[1];
					} 
					else {
						URL downloadUrl = new URL(url);
						URLConnection ucon = downloadUrl.openConnection();
						is = ucon.getInputStream();
					}
					
					cacheFile.getParentFile().mkdirs();
					ServiceOperationImpl.writeStreamToFile(is, cacheFile.getAbsolutePath());
	            }	
	            else {
	                LogWrapper.d(TAG, "already cached " + url);
	            }
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					// is is still null on the early returns and for files already cached; the
					// exception this raises is absorbed here.
					is.close();
				}
				catch (Exception ignored) {
				}
			}
			
			return null;
		}
    }
}
