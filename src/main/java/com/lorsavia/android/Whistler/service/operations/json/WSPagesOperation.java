package com.lorsavia.android.Whistler.service.operations.json;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

/**
 * Fetches the page list of a document, sized to the window and marked secure.
 */
public class WSPagesOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "PagesOperation";
    private static final String SERVICE_FILE = "WSPages.json";

    // The class that will be used to parse the response
    private static final Class RESPONSE_CLASS = PagesMetadata.class;

    /**
     * The constructor constructs the Service Handler using the configured service delegate and the
     * response data object and pre-sets other basic options.
     *
     * @param context
     * @param service
     * @param delegate
     */
    public WSPagesOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, PAGES_ID);
        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        setReadFromCache(true);
        setSecure(true);
    }

    /**
     * Creates the operation with all the request variables set to the correct values
     *
     * @param context
     * @param delegate
     * @param metaData
     * @return The new operation
     */
    public static WSPagesOperation createPagesOperation(Context context, LorsaviaService service,
                                                        ServiceDelegate delegate, DocumentMetadata metaData,
                                                    Activity activity) {
        WSPagesOperation pagesOp = new WSPagesOperation(context, service, delegate);

        // Add the WS parameters
        Map<String, String> paramMap = pagesOp.getParamMap();
        // Article ids are pruned and links are not filled in, which keeps the page list small;
        // links come from the page links request.
        paramMap.put("pruneArticleIds", "true");
        paramMap.put("populateLinks", "false");
        // Sends the heap ceiling in bytes so the server can take the device's memory into account.
        paramMap.put("maxMemory", "" + Runtime.getRuntime().maxMemory());
        // Add the calculated view size
        Rect clientRect = LorsaviaApplication.getWindowSize(activity);
        // The size is the window rectangle's extent, bottom minus top and right minus left.
        int height = clientRect.bottom - clientRect.top;
        int width = clientRect.right - clientRect.left;
        JSONServiceOperation.appendPageSizes(paramMap, height, width, context);

        pagesOp.url = createServiceUrl(context, SERVICE_FILE, metaData.getUrl(), paramMap);

        return pagesOp;
    }
}
