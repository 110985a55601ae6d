/*
 * Fetches the feed list from WSFeed.json, optionally with a batchSize parameter, with caching and
 * cache reading both off. FeedHandler replaces the default parsing: it reads the reply as a map
 * from string to a LinkedList of FeedData. It then takes the "linked-list" entry and wraps it in
 * FeedMetadata. Dates inside feed items are parsed with the pattern set on the mapper.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

public class WSFeedOperation extends JSONServiceOperation {
    private static final String TAG = "FeedOperation";

    private static final String FEED_PATH = "WSFeed.json";

	public WSFeedOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
    	super(service, FEED_ID);
    	handler = new FeedHandler(delegate);
    	// Replies are neither written to nor read from cache, so every call goes to the service.
    	setCacheData(false);
    	setReadFromCache(false);
	}

	public static WSFeedOperation createFeedOperation(Context context,
            LorsaviaService service, ServiceDelegate delegate) {
		WSFeedOperation operation = new WSFeedOperation(context, service, delegate);
		operation.url = createServiceUrl(context, FEED_PATH, null, null);
		return operation;
	}
	
	public static WSFeedOperation createFeedOperationWithBatchSize(Context context,
            LorsaviaService service, ServiceDelegate delegate, int batchSize) {
		WSFeedOperation operation = new WSFeedOperation(context, service, delegate);
		Map<String, String> parms = operation.getParamMap();
		// Example: 20 becomes "20"; zero or negative values are passed through unchecked.
		parms.put("batchSize", batchSize + "");
		operation.url = createServiceUrl(context, FEED_PATH, null, parms);
		return operation;
	}
	
	static class FeedHandler extends JSONServiceHandler {
		/**
		 * The trailing .S takes the fraction of a second after the seconds field.
		 */
		private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.S";
		public FeedHandler(ServiceDelegate delegate) {
			super(delegate, FeedMetadata.class);
		}

		@Override
		public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception {
	        TypeFactory factory = TypeFactory.defaultInstance();
	        if (mapper != null) {
	        	factory = mapper.getTypeFactory();
	        }
	        CollectionType inboxTypes = factory.constructCollectionType(LinkedList.class, FeedData.class);
	        MapType types = factory.constructMapType(Map.class, factory.uncheckedSimpleType(String.class),inboxTypes);
	        // Changes the passed mapper itself, so this format stays in effect for anything else
	        // parsed with the same mapper.
	        mapper.setDateFormat(new SimpleDateFormat(DATE_PATTERN));
            Map<String,LinkedList<FeedData>> map = mapper.readValue(payload, types);
	        // If the reply has no "linked-list" key, feeds is null and FeedMetadata receives null.
	        LinkedList<FeedData> feeds = map.get("linked-list");
	        FeedMetadata metadata = new FeedMetadata();
	        metadata.setFeeds(feeds);
	        return metadata;
		}
	}
}
