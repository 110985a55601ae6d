package com.lorsavia.android.Whistler.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.widgets.WSCompoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * This is the message handler that is used for parsing out the response from the image service calls
 * of a compound image.
 * </p>
 * 
 * <p>
 * This class is a sub class of ImageServiceHandler with added logic for images that are made up of several
 * component images so that they can be stitched together before adding to the WSImageView.
 * </p>
 * 
 * 
 */
public class CompoundImageServiceHandler extends ImageServiceHandler
{
	private final static String LOG_TAG = "CompoundImageServiceHandler";
	
	/**
	 * Collects one bitmap per component URL until every component has arrived; it is set to null
	 * after combining, so this handler serves only one combined image.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	private int totalWidth;
	private int totalHeight;
	/**
	 * Constructor that passes the {@link WSCompoundImageView} and {@link ImageServiceDelegate} over to its
	 * respective fields
	 * 
	 * @param wsCompoundImageView
	 * @param delegate
	 */
	public CompoundImageServiceHandler(WSCompoundImageView wsCompoundImageView, ImageServiceDelegate delegate)
	{
		super(wsCompoundImageView, delegate);
	}

	@Override
	public void handleMessage(Message aMessage)
	{
		if (SUCCESS == aMessage.what)
		{
			Bundle messageData = aMessage.getData();
			if (messageData != null)
			{
				String url = messageData.getString(URL_MESSAGE_KEY);
				Bitmap bitmap = null;
				// Drops responses that come after the combined image was built, responses for URLs
				// the view no longer lists, and responses for an older request when both handler ids
				// are positive and differ.
				if (bitmapCache == null || !((WSCompoundImageView)wsImageView).getImageUrls().contains(url) || 
						(handlerId > 0 && wsImageView.handlerId > 0 && wsImageView.handlerId != handlerId))
				{
					return;
				}
				
				bitmap = messageData.getParcelable(PAYLOAD_MESSAGE_KEY);
				
				int status = ERROR;
				if (null != bitmap)
				{
					status = messageData.getInt(STATUS_MESSAGE_KEY);
					
					if (ERROR == status)
					{
						if (null != delegate && null != delegate.get())
						{
							delegate.get().didFailLoadingImage(messageData
									.getString(URL_MESSAGE_KEY), wsImageView);
						}
						return;
					}
					
					
					// The first bitmap for a URL wins; a repeated response for the same URL does
					// not grow the count used below.
					if (!bitmapCache.containsKey(url))
					{
						bitmapCache.put(url, bitmap);
					}
					
					List<String> allUrls = ((WSCompoundImageView)wsImageView).getImageUrls();
					
					// combine only once every component image has arrived
					if (bitmapCache.size() >= allUrls.size())
					{
						List<Bitmap> bitmapList = new ArrayList<Bitmap>();
						
						for (String componentUrl : allUrls)
						{
							// A cached URL that is missing from the current URL list leaves a gap
							// here, which is reported as a failure for the URL of this message.
							Bitmap componentBitmap = bitmapCache.get(componentUrl);
							if (null != componentBitmap)
							{
								bitmapList.add(componentBitmap);
							}
							else
							{
								LogWrapper.w(LOG_TAG, "image is missing:" + componentUrl);
								if (null != delegate && null != delegate.get())
								{
									delegate.get().didFailLoadingImage(messageData
											.getString(URL_MESSAGE_KEY), wsImageView);
								}
								return;
							}
						}
						
						if (null != wsImageView)
						{
							// A non-positive size falls back to the view's maximum, so setting the
							// total size before the last component arrives overrides the view
							// bounds.
							if (this.totalWidth <= 0)
							{
								this.totalWidth = wsImageView.getMaxWidth();
							}
	
							if (this.totalHeight <= 0)
							{
								this.totalHeight = wsImageView.getMaxHeight();
							}
							
							Bitmap combinedBitmap = ImageServiceOperation.combineImages(bitmapList, 
									this.totalWidth, this.totalHeight);
							
							bitmapCache.clear();
							// Any later message for this handler is dropped above.
							bitmapCache = null;
							
							if (combinedBitmap == null)
							{
								wsImageView.addImageUnavailable();
							}
							else
							{
								boolean cacheImage = messageData.getBoolean("com.lorsavia.use.image.cache", true);
								wsImageView.setImageBitmap(combinedBitmap, cacheImage);
								// Child 0 is taken to be the placeholder; only advance when it is
								// still showing so a reload does not skip past the image.
								if (wsImageView.getDisplayedChild() == 0)
								{
									wsImageView.showNext();
								}
							}
						}
						
						// Reached only after a non-error status; a status other than SUCCESS or
						// ERROR notifies neither callback.
						if (status == SUCCESS && null != delegate && null != delegate.get())
						{
							delegate.get().didFinishLoadingImage(messageData
									.getString(URL_MESSAGE_KEY), wsImageView);
						}
					}
				}
				else if (null != wsImageView)
				{
					wsImageView.addImageUnavailable();
				}
			}
		}
	}
	

	/**
	 * Zero or negative means no size was set and the view's maximum is used when combining.
	 */
	public int getTotalWidth()
	{
		return totalWidth;
	}

	public void setTotalWidth(int totalWidth)
	{
		this.totalWidth = totalWidth;
	}

	public int getTotalHeight()
	{
		return totalHeight;
	}

	public void setTotalHeight(int totalHeight)
	{
		this.totalHeight = totalHeight;
	}
}
