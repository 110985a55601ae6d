/*
 * Builds article requests against WSArticle.json and parses the replies into ArticlesMetadata. The
 * factories put parameters into the operation's map and set url through createServiceUrl, adding
 * the document's URL when a DocumentMetadata is given. ArticleHandler overrides populatePayload to
 * accept two reply shapes. One is an object keyed "linked-list" holding an array of ArticleData.
 * The other is an object with a single "ArticleData" entry whose body is run through
 * StringUtils.fixCharEncoding. Either way it returns an ArticlesMetadata wrapping the parsed list.
 */
package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.util.StringUtils;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

public class WSArticleOperation extends JSONServiceOperation {
    private static final String TAG = "ArticleOperation";

    private static final String FEED_PATH = "WSFeed.json";
    private static final String ARTICLE_PATH = "WSArticle.json";
    private static final Class<ArticlesMetadata> METADATA_CLASS = ArticlesMetadata.class;
	
	public WSArticleOperation(Context context, LorsaviaService service, ServiceDelegate delegate, DocumentMetadata document) {
    	super(service, ARTICLE_ID);
    	handler = new ArticleHandler(delegate);
	}

	public static WSArticleOperation createArticleOperation(Context context, LorsaviaService service, ServiceDelegate delegate, DocumentMetadata document) {
		WSArticleOperation operation = new WSArticleOperation(context, service, delegate, document);
		Map<String, String> mapParams = operation.getParamMap();
		mapParams.put("includeContents", "false");
		// Without a document, the includeContents=false entry is still put in the map, but null is
		// passed instead of the map, so the request goes out without it.
		if (document != null)
			operation.url = createServiceUrl(context, ARTICLE_PATH, document.getUrl(), mapParams);
		else
			operation.url = createServiceUrl(context, ARTICLE_PATH, null, null);
		return operation;
	}
	
	public static WSArticleOperation createArticleContentOperation(Context context, LorsaviaService service, ServiceDelegate delegate, DocumentMetadata document, String articleId, boolean secure) {
		WSArticleOperation operation = new WSArticleOperation(context, service, delegate, document);
		Map<String, String> mapParams = operation.getParamMap();
		// A null articleId leaves the key out of the map rather than sending an empty value.
		if (articleId != null)
			mapParams.put("articleId", articleId);
		if (document != null)
			operation.url = createServiceUrl(context, ARTICLE_PATH, document.getUrl(), mapParams);
		else
			operation.url = createServiceUrl(context, ARTICLE_PATH, null, mapParams);
		operation.setSecure(secure);
		return operation;
	}
	
	static class ArticleHandler extends JSONServiceHandler {
		public ArticleHandler(ServiceDelegate delegate) {
			super(delegate, ArticlesMetadata.class);
		}
		@Override
		public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception {
	        WSBase message = null;
	        LinkedList<ArticleData> articles = null;
	        // Starts from the default TypeFactory and switches to the mapper's own factory when a
	        // mapper is given, so the constructed types belong to that mapper.
	        TypeFactory factory = TypeFactory.defaultInstance();
	        if (mapper != null) {
	        	factory = mapper.getTypeFactory();
	        }
            // A plain prefix test: only a payload that begins exactly with {"linked-list" takes
            // this branch, so leading whitespace or another first key sends it to the
            // single-article branch. Example: {"linked-list":[{...},{...}]} yields two articles.
            if (payload.startsWith("{\"linked-list\"")) {
                CollectionType list = factory.constructCollectionType(LinkedList.class, ArticleData.class);
	            Map<String, LinkedList<ArticleData>> lists = mapper.readValue(payload,
	            		factory.constructMapType(Map.class, factory.uncheckedSimpleType(String.class),list));
	            // If the key is absent, articles stays null and ArticlesMetadata receives null
	            // rather than an empty list.
	            articles = lists.get("linked-list");
            } else {
	            Map<String,ArticleData> map = mapper.readValue(payload,
	            		factory.constructMapType(Map.class, factory.uncheckedSimpleType(String.class), factory.constructType(ArticleData.class)));
	            articles = new LinkedList<ArticleData>();
	            // Example: {"ArticleData":{...}} yields a one-element list, while any other key
	            // leaves the list empty.
	            ArticleData article = map.get("ArticleData");
	            if (article != null) {
		            // Only this single-article branch re-encodes the body; articles from the
		            // linked-list branch are passed on unchanged.
		            if (article.getArticleBody() != null)
		            	article.setArticleBody(StringUtils.fixCharEncoding(article.getArticleBody()));
	            	articles.add(article);
	            }
            }

	        message = new ArticlesMetadata();
	        ((ArticlesMetadata)message).setArticles(articles);
	        return message;
		}
	}
}
