package com.lorsavia.android.Whistler.service.operations.json;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.adapters.PageAdapter;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.JSONServiceHandler;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

/**
 * Fetches the links for one page or spread of a document, sized to the current view.
 */
public class WSPageLinksOperation extends JSONServiceOperation {
    private static final String LOG_TAG = "PageLinksOperation";
    private static final String SERVICE_FILE = "WSPageLinks.json";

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
    public WSPageLinksOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, PAGE_LINKS_ID);
        handler = new JSONServiceHandler(delegate, RESPONSE_CLASS);
        // Links for a page are allowed to come from the cache.
        setReadFromCache(true);
    }

    /**
     * Creates the operation with all the request variables set to the correct values
     *
     * @param context
     * @param delegate
     * @param metaData
     * @return The new operation
     */
    public static WSPageLinksOperation createPageLinksOperation(Context context, LorsaviaService service,
                                                                ServiceDelegate delegate, DocumentMetadata metaData,
                                                                int displayPage, int pagesPerSpread, Activity activity) {
        WSPageLinksOperation pageLinksOp = new WSPageLinksOperation(context, service, delegate);

        // Add the WS parameters
        Map<String, String> paramMap = pageLinksOp.getParamMap();

        String pageMode;

        // Page mode "1" is sent only when the display page equals the pages-per-spread value;
        // every other pair gets mode "2".
        if (displayPage == pagesPerSpread) {
            pageMode = "1";
        } else {
            pageMode = "2";
        }
        paramMap.put("pageMode", pageMode);
        paramMap.put("startPage", "" + displayPage);
        // One batch per request, starting at the shown page.
        paramMap.put("batchSize", "1");

        // Add the calculated view size
        Rect clientRect = LorsaviaApplication.getWindowSize(activity);
        // Height and width come from the window rectangle, for example top 0 and bottom 1280 give
        // a height of 1280.
        int height = clientRect.bottom - clientRect.top;
        int width = clientRect.right - clientRect.left;
        JSONServiceOperation.appendPageSizes(paramMap, height, width, context);

        pageLinksOp.url = createServiceUrl(context, SERVICE_FILE, metaData.getUrl(), paramMap);

        return pageLinksOp;
    }

    /**
     * Creates the operation with all the request variables set to the correct values, using the
     * view size of the given page adapter.
     *
     * @param context
     * @param delegate
     * @param metaData
     * @param displayPage
     * @return The new operation
     */
    public static WSPageLinksOperation createPageLinksOperation(Context context, LorsaviaService service,
                                                                ServiceDelegate delegate, DocumentMetadata metaData,
                                                                int displayPage, PageAdapter adapter) {

        // This form takes its size from the adapter's view and sends no pageMode.
        WSPageLinksOperation pageLinksOp = new WSPageLinksOperation(context, service, delegate);

        // Add the WS parameters
        Map<String, String> paramMap = pageLinksOp.getParamMap();

        paramMap.put("startPage", "" + displayPage);
        paramMap.put("batchSize", "1");

        // Add the calculated view size
        int width = adapter.getViewWidth();
        int height = adapter.getViewHeight();
        JSONServiceOperation.appendPageSizes(paramMap, height, width, context);

        pageLinksOp.url = createServiceUrl(context, SERVICE_FILE, metaData.getUrl(), paramMap);

        return pageLinksOp;
    }
}
