package com.lorsavia.android.Whistler.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.widgets.WSImageView;

import java.lang.ref.WeakReference;

/**
 * <p>
 * This is the message handler that is used to render the results of a Image service call.
 * </p>
 * 
 * <p>
 * Can be subclassed for further specialization of the incoming image messages and should be passed
 * over to the Image service operations that need to be executed.
 * </p>
 * 
 * 
 */
public class ImageServiceHandler extends LorsaviaServiceHandler
{
	private static final String LOG_TAG = "ImageServiceHandler";

	/**
	 * Cleared after the first handled message, so each handler delivers only one result.
	 */
	protected WSImageView wsImageView;
	/**
	 * Held weakly so a pending message does not keep the delegate alive; callers must check get()
	 * for null.
	 */
	protected WeakReference<ImageServiceDelegate> delegate;

	/**
	 * Constructor that passes the {@link WSImageView} over to its internal reference
	 * 
	 * @param wsImageView
	 */
	public ImageServiceHandler(WSImageView wsImageView)
	{
		this.wsImageView = wsImageView;
	}

	/**
	 * Constructor that passes the {@link ImageServiceDelegate} into its internal reference
	 * 
	 * @param delegate
	 */
	public ImageServiceHandler(ImageServiceDelegate delegate)
	{
		this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
	}

	/**
	 * Constructor that passes the {@link WSImageView} and {@link ImageServiceDelegate} over to their
	 * respective fields
	 * 
	 * @param wsImageView
	 * @param delegate
	 */
	public ImageServiceHandler(WSImageView wsImageView, ImageServiceDelegate delegate)
	{
		this.wsImageView = wsImageView;
		this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
	}

	@Override
	public void handleMessage(Message aMessage)
	{
		try
		{
			if (SUCCESS == aMessage.what)
			{
				Bundle messageData = aMessage.getData();
				
				if (null != messageData)
				{
					// A view showing a different URL means this response is stale and is ignored;
					// with no view the status is taken as is.
					if (null == wsImageView || messageData.getString(URL_MESSAGE_KEY).equals(wsImageView.getImageUrl()))
					{
						int status = ERROR;
						
						if (null == wsImageView)
						{
							status = messageData.getInt(STATUS_MESSAGE_KEY);
						}
						else
						{
							// Ids of zero or less disable the check, so only two positive ids that
							// differ mark a response as superseded.
							if (handlerId <= 0 || wsImageView.handlerId <= 0 || wsImageView.handlerId == handlerId)
							{
								try
								{
									Bitmap bitmap = messageData.getParcelable(PAYLOAD_MESSAGE_KEY);
									if (null != bitmap)
									{
										status = messageData.getInt(STATUS_MESSAGE_KEY);
									}
									
									// A null bitmap leaves status as ERROR, so the delegate hears
									// of a failure as well as the view showing it unavailable.
									if (null == bitmap)
									{
										wsImageView.addImageUnavailable();
									}
									else
									{
										boolean cacheImage = messageData.getBoolean("com.lorsavia.use.image.cache", true);
										wsImageView.setImageBitmap(bitmap, cacheImage);
										if (wsImageView.getDisplayedChild() == 0)
										{
											wsImageView.showNext();
										}
									}
								}
								catch (Exception anException)
								{
									// Catch all exceptions so delegate will still get failure notification
									anException.printStackTrace();
									status = ERROR;
								}
							}
							else
							{
								return;
							}
						}
	
						if (status == SUCCESS && null != delegate && null != delegate.get())
						{
							delegate.get().didFinishLoadingImage(messageData
									.getString(URL_MESSAGE_KEY), wsImageView);
						}
						else if (status == ERROR && null != delegate && null != delegate.get())
						{
							delegate.get().didFailLoadingImage(messageData.getString(URL_MESSAGE_KEY),
									wsImageView);
						}
	
						// Clearing both makes every later message for this handler return at the
						// URL comparison or notify no one.
						wsImageView = null;
						delegate = null;
					}
				}
			}
		}
		catch (Exception anException)
		{
			anException.printStackTrace();
		}
	}
	
	WSImageView getWsImageView()
	{
		return this.wsImageView;
	}

	/**
	 * Allows to set a weak reference of a delegate (image service delegate) for this handler.
	 * 
	 * @param imageServiceDelegate
	 */
	public void setDelegate(ImageServiceDelegate imageServiceDelegate)
	{
		this.delegate = new WeakReference<ImageServiceDelegate>(imageServiceDelegate);
	}
	
	/**
	 * Allows to get a reference on the weak reference for the delegate (image service delegate) for this handler.
	 * 
	 * @return
	 */
	public ImageServiceDelegate getDelegate()
	{
		return null != delegate ? delegate.get() : null;
	}

}
