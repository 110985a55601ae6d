/*
 * Checks how IssueAdapter numbers its items for a collection of three referrer-login issues with
 * ids 201 to 203. When the first issue is not authorized, the adapter shows one extra leading
 * cell. The count is then 4: positions 0 and 1 both report id 201, and each later position reports
 * the id of the issue one place earlier. When the first issue is authorized, the count is 3 and
 * position n reports 201+n.
 */
package com.lorsavia.android.Whistler.adapters;

import static org.junit.Assert.assertEquals;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.webreader.util.data.ImageSize;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class IssueAdapterTest extends AppHost {

    @Test
    public void itemIdsShiftWithTheLeadingCellOfNonNormalLayouts() {
        // The activity is built without setup; the adapter only receives it as a constructor
        // argument here.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).get();
        ImageSize cover = new ImageSize();
        cover.setWidth(300);
        cover.setHeight(400);

        // A locked referrer issue first: a sign-in cell leads, then every cover one place later.
        CollectionMetadata locked = collection(false);
        IssueAdapter adapter = new IssueAdapter(locked, library, null, 2, cover);
        assertEquals(4, adapter.getCount());
        assertEquals(201, adapter.getItemId(0));
        assertEquals(201, adapter.getItemId(1));
        assertEquals(202, adapter.getItemId(2));
        assertEquals(203, adapter.getItemId(3));

        // Readable first issue: plain covers, no shift.
        CollectionMetadata open = collection(true);
        adapter = new IssueAdapter(open, library, null, 2, cover);
        assertEquals(3, adapter.getCount());
        assertEquals(201, adapter.getItemId(0));
        assertEquals(203, adapter.getItemId(2));
    }

    /**
     * All three issues share the flag, and the test's cases turn on the first issue's value. The
     * collection is also stored on the application before the adapter reads it.
     */
    private CollectionMetadata collection(boolean firstAuthorized) {
        List<DocumentMetadata> documents = new ArrayList<>();
        for (int id = 201; id <= 203; id++) {
            DocumentMetadata document = new DocumentMetadata();
            document.setDocumentId(id);
            document.setUrl("/lorsavia/issue" + id);
            document.setLoginType(DocumentDetails.LOGIN_TYPE.REFERRER_LOGIN);
            document.setAuthorized(firstAuthorized);
            documents.add(document);
        }
        CollectionMetadata collection = new CollectionMetadata();
        collection.setDocuments(documents);
        ((LorsaviaApplication) app).setCollection(collection);
        return collection;
    }
}
