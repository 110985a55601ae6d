package com.lorsavia.android.Whistler.service.handlers;

import android.os.Bundle;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.Whistler.auth.EncryptionHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.ServiceOperationImpl;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * <p>
 * This is the message handler that is used for parsing out the response from the service calls.
 * </p>
 * 
 * <p>
 * All Json service calls should be passed in this class along with the specialized JSON payload class
 * so that it can be successfully parsed.
 * This class also allows for caching of the data in the file system and for encryting of cached
 * data.
 * </p>
 * 
 * 
 */
public class JSONServiceHandler extends LorsaviaServiceHandler
{
	private static final String LOG_TAG = "JSONServiceHandler";

	protected WeakReference<ServiceDelegate> delegate;
	public final Class payloadClass;
	/**
	 * Shared by all handlers; unknown JSON properties are ignored so extra server fields do not
	 * fail parsing.
	 */
	public static final ObjectMapper mapper;

	static
	{
		mapper = new ObjectMapper();
		// Dates must look like "2012-03-05 14:20:01.5 -0500" to deserialize.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S ZZZ");
		mapper.setDateFormat(fmt);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * Constructor takes the {@link ServiceDelegate} used within this class and the class of the 
	 * Payload data object being contained within it. For example if in is an Advertisement object
	 * then an Advertisement.class will be passed in.
	 * 
	 * @param delegate
	 * @param payloadClass
	 */
	public JSONServiceHandler(ServiceDelegate delegate, Class payloadClass)
	{
		this.delegate = new WeakReference<ServiceDelegate>(delegate);
		this.payloadClass = payloadClass;
	}

	@Override
	public void handleMessage(Message aMessage)
	{
		Bundle messageData = aMessage.getData();

		int status = ERROR;
		if (null != messageData)
		{
			status = messageData.getInt(STATUS_MESSAGE_KEY);
		}

		if (SUCCESS == status)
		{
			String jsonString = messageData.getString(PAYLOAD_MESSAGE_KEY);
			if (jsonString != null)
			{
				jsonString = jsonString.trim();
			}
			// Only object-shaped text is parsed; anything else falls through to the error report.
			if (jsonString != null && jsonString.startsWith("{") && jsonString.endsWith("}"))
			{
				boolean delivered = false;
				try
				{
					// Every empty object, e.g. "image":{}, becomes "image":null, and the rewritten
					// text is also what gets cached.
					jsonString = jsonString.replaceAll("\\{\\}", "null");
					
					WSBase responseData = populatePayload(jsonString, mapper);

					if (!verifyPayload(responseData))
					{
						if (null != delegate && null != delegate.get())
						{
							// A null result here means the expected top-level key was absent; it
							// is passed to the success callback as null rather than reported as a
							// failure.
							if (null == responseData)
							{
								delegate.get().didFinishServiceOperation(responseData, aMessage.what);
							}
							else
							{
								LogWrapper.e(LOG_TAG, "Wrong return from webservice, expecting "
																		+ payloadClass.getName()
																		+ " but got "
																		+ responseData.getClass().getName());
								delegate.get().didFailServiceOperation(responseData, aMessage.what);
							}
						}
						return;
					}
					else if (null != responseData && null != delegate && null != delegate.get())
					{
						try
						{
							delivered = true;
							delegate.get().didFinishServiceOperation(responseData,
							                                         aMessage.what);
						}
						catch (Exception anException)
						{
							// Catch all exceptions so the data still gets cached
							anException.printStackTrace();
						}
					}

					// Caching happens only after a payload of the expected class, and also when
					// the delegate is gone.
					if (messageData.getBoolean(CACHE_DATA))
					{
						if (messageData.getBoolean(ENCRYPT_DATA))
						{
							EncryptionHelper.encryptFile(new ByteArrayInputStream(
									jsonString.getBytes("UTF-8")),
									new FileOutputStream(
											messageData.getString(CACHE_FILE_MESSAGE_KEY)),
											EncryptionHelper.getEncryptCipher());
						}
						else
						{
							ServiceOperationImpl.writeStringToFile(jsonString, 
									messageData.getString(CACHE_FILE_MESSAGE_KEY));
						}
					}
					
					return;
				}
				catch (Exception anException)
				{
					anException.printStackTrace();
					// A parse or cache-write failure removes the cache file so a partial or bad
					// file is not read later; a payload already delivered is not reported as failed.
					deleteCacheFile(messageData);
					if (delivered)
					{
						return;
					}
				}
			}
			else
			{
				LogWrapper.e(LOG_TAG, "invalid json data");
			}
		}

		// Only checks that a reference was set; reportError skips the call when the delegate has
		// been collected.
		if (null != delegate)
		{
			String errorMessage = "JSONServiceHandler Message data is null";
			if (messageData != null)
			{
				errorMessage = messageData.getString(ERROR_MESSAGE_KEY);
				if (errorMessage == null || errorMessage.length() == 0)
				{
					errorMessage = "JSONServiceHandler WS error";
				}
			}
			
			reportError(aMessage, errorMessage);
		}
	}

	/**
	 * Checks to see if the {@link WSBase} passed in is an instance of the JSON payload passed in to this handler.
	 * If so this method will return true otherwise it will be false.
	 * 
	 * @param payloadData
	 * @return
	 */
	public boolean verifyPayload(WSBase payloadData)
	{
		return payloadClass.isInstance(payloadData);
	}

	/**
	 * deletes the cache file as defined in the message
	 * @param data Bundle containing file name
	 * @return True if deleted, false otherwise
	 */
	private boolean deleteCacheFile(Bundle data)
	{
		try
		{
			String fileName = data.getString(CACHE_FILE_MESSAGE_KEY);
			if (null != fileName)
			{
				File cacheFile = new File(fileName);
				
				if (cacheFile.exists())
				{
					return cacheFile.delete();
				}
			}
		}
		catch (Exception anException)
		{
			anException.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Sends out an report error through the delegate to notify that some sort of error has occurred.
	 * 
	 * @param aMessage
	 * @param anErrorMessage
	 */
	private void reportError(Message aMessage, String anErrorMessage)
	{
		WSBase wsErrorObj = new WSBase();
		// The status field is filled with the error key string itself.
		wsErrorObj.setStatus(ERROR_MESSAGE_KEY);
		wsErrorObj.setMessage(anErrorMessage);
		if (null != delegate && null != delegate.get())
		{
			delegate.get().didFailServiceOperation(wsErrorObj, aMessage.what);
		}
	}

	/**
	 * Method that actually transforms the JSON string and transforms it into a java object.
	 * 
	 * @param jsonPayload
	 * @param mapper
	 * @return
	 * @throws Exception
	 */
	public WSBase populatePayload(String jsonPayload, ObjectMapper mapper) throws Exception
	{
		// The JSON is read as an object keyed by the payload's simple class name, e.g.
		// {"Advertisement":{...}} for com.example.Advertisement gives key "Advertisement".
		Map<String, WSBase> dataMap = mapper.readValue(jsonPayload, mapper.getTypeFactory()
						.constructMapType(Map.class, String.class, payloadClass));
		String key = payloadClass.getName();
		// Nested classes keep their outer prefix, e.g. "Outer$Inner".
		key = key.lastIndexOf('.') > 0 ? key.substring(key.lastIndexOf('.') + 1) : key;

		return dataMap.get(key);
	}

	/**
	 * Allows to set a weak reference of a delegate (JSON service delegate) for this handler.
	 * 
	 * @param jsonServiceDelegate
	 */
	public void setDelegate(ServiceDelegate jsonServiceDelegate)
	{
		this.delegate = new WeakReference<ServiceDelegate>(jsonServiceDelegate);
	}

	/**
	 * Allows to get a reference on the weak reference for the delegate (JSON service delegate) for this handler.
	 * 
	 * @return
	 */
	public ServiceDelegate getDelegate()
	{
		return null != delegate && null != delegate.get() ? delegate.get() : null;
	}
}
