/*
 * Shows a list of actives for the pages the application currently holds. Once the service binds,
 * it asks for the links of the page range those pages span and merges the returned links into the
 * held page objects. Success and failure both end by building the list adapter from whatever links
 * the pages then hold, adding one links section when any page has links. The page list is read
 * from the application in getActives, so both service callbacks rely on getActives having run
 * first.
 */
package com.lorsavia.android.Whistler.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.adapters.ActivesAdapter;
import com.lorsavia.android.Whistler.adapters.LinksAdapter;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSPageLinksOperation;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class ActivesActivity extends LorsaviaActivity implements ServiceDelegate {
    private static final String logTag = "ActivesActivity";
    /**
     * Set from the application in getActives; both the link merge and the adapter build walk it.
     */
    List<PageMetadata> pageList = null;

    private ListView activesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.d(logTag, "onCreate");
        setContentView(R.layout.actives);
        activesList = (ListView) findViewById(R.id.actives_list);
        // The links request is not sent here; it waits for serviceConnected.
        doBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.trackLinksScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogWrapper.d(logTag, "onResume");
    }

    @Override
    public void didFinishServiceOperation(WSBase responseData, int operationType) {
        LogWrapper.d(logTag, "didFinishServiceOperation");
        // A null response or any other operation type skips the merge, but loading is still
        // cleared and the list is rebuilt below.
        if (responseData != null) {
            switch (operationType) {
            case ServiceOperation.PAGE_LINKS_ID:
                if (responseData instanceof PagesMetadata) {
                    List<PageMetadata> records = ((PagesMetadata) responseData).getPages();
                    for (PageMetadata linkedPage : records) {
                        // Returned pages are matched to held pages by page number. Every held page
                        // with that number takes the returned links, and held pages with no match
                        // keep the links they had.
                        for (PageMetadata page : pageList) {
                            if (page.getPageNumber() == linkedPage.getPageNumber()) {
                                page.setLinks(linkedPage.getLinks());
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        setLoading(false);
        showActives();
    }

    @Override
    public void didFailServiceOperation(WSBase responseData, int operationType) {
        LogWrapper.d(logTag, "didFailServiceOperation");
        // The list is built from the links the pages already hold.
        setLoading(false);
        showActives();
    }

    @Override
    public void serviceConnected() {
        LogWrapper.d(logTag, "serviceConnected");
        // Offline, only the dialog appears: no request is queued and loading is not turned on.
        if (isOffline()) {
            showOfflineDialog();
        } else {
            getActives();
        }
    }

    @Override
    public void serviceDisconnected() {
        LogWrapper.d(logTag, "serviceDisconnected");
    }

    protected void getActives() {
        LogWrapper.d(logTag, "getActives()");

        pageList = ((LorsaviaApplication) getApplication()).getPageList();
        DocumentMetadata currentDocument = ((LorsaviaApplication) getApplication()).getCurrentDocument();

        // Zero means "not yet set", so start becomes the first nonzero page number in list order
        // and end becomes the largest. Pages 3, 4, 5 ask for 3 to 5, and an empty list asks for 0
        // to 0.
        int startPageNumber = 0;
        int endPageNumber = 0;
        for (PageMetadata rec : pageList) {
            if (startPageNumber == 0) {
                startPageNumber = rec.getPageNumber();
            }

            // The end moves on to each later page, so for pages 3, 4, 5 it ends at 5.
            if (endPageNumber < rec.getPageNumber()) {
                endPageNumber = rec.getPageNumber();
            }
        }
        // add actives
        WSPageLinksOperation op = WSPageLinksOperation.createPageLinksOperation(getBaseContext(), lorsaviaService,
                this, currentDocument, startPageNumber, endPageNumber, this);
        // Loading stays on until one of the two service callbacks clears it.
        lorsaviaService.addOperationToFrontOfQueue(op, this);

        setLoading(true);
    }

    protected void showActives() {
        ActivesAdapter adapter = new ActivesAdapter(this);
        for (PageMetadata rec : pageList) {
            List<LinkData> ld = rec.getLinks();
            LogWrapper.d(logTag, "ld: " + (ld == null ? "NULL" : ld.size()));
            // The scan stops at the first page with a non-empty links list, so at most one links
            // section is added however many pages have links; with none, the adapter is set with
            // no sections.
            if (ld != null && !ld.isEmpty()) {
                // add links
                LinksAdapter linksAdapt = new LinksAdapter(this);
                LogWrapper.d(logTag, "addSection links");
                adapter.addSection(getResources().getString(R.string.links), linksAdapt);
                break;
            }
        }

        activesList.setAdapter(adapter);
    }

}
