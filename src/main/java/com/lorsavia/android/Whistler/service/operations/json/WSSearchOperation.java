package com.lorsavia.android.Whistler.service.operations.json;

import android.content.Context;

import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchMetadata;

import java.util.Map;

/**
 * Runs a text search, within one document when one is given.
 */
public class WSSearchOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "WSSearchOperation";
    private static final String SERVICE_FILE = "WSSearch.json";

    // The class that will be used to parse the response
    private static final Class RESPONSE_CLASS = SearchMetadata.class;

    /**
     * The constructor constructs the Service Handler using the configured service delegate and the
     * response data object and pre-sets other basic options.
     *
     * @param context
     * @param service
     * @param delegate
     */
    public WSSearchOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, SEARCH_ID);
        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        // Search results are never read from the cache, since each query can differ.
        setReadFromCache(false);
    }

    /**
     * Creates the operation with all the request variables set to the correct values
     *
     * @param context
     * @param doc
     * @return The new operation
     */
    public static WSSearchOperation createSearchOperation(Context context, LorsaviaService service,
                                                          ServiceDelegate delegate, DocumentMetadata doc,
                                                          String searchQuery) {
        WSSearchOperation searchOp = new WSSearchOperation(context, service, delegate);

        // Add the WS parameters
        Map<String, String> paramMap = searchOp.getParamMap();
        paramMap.put("searchQuery", searchQuery);
        // Caps each result snippet at 30 characters.
        paramMap.put("maxCharacters", "30");

        // A null document sends the search with no document URL, searching without a document
        // scope.
        if (doc != null) {
            searchOp.url = createServiceUrl(context, SERVICE_FILE, doc.getUrl(), paramMap);
        } else {
            searchOp.url = createServiceUrl(context, SERVICE_FILE, null, paramMap);
        }

        return searchOp;
    }
}
