package com.lorsavia.android.Whistler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.android.Whistler.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.service.ServiceConnectionHelper;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuditsHelperTest extends AppHost {

    /**
     * Binding needs a delegate, so a throwaway helper with no service fills that role. The
     * returned helper gets the bound service.
     */
    private AuditsHelper bindAudits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // an AuditsHelper is a ServiceDelegate that ignores the callbacks
        ServiceConnectionHelper helper = new ServiceConnectionHelper(activity, new AuditsHelper(activity, null));
        helper.doBindService();
        assertTrue(waitFor(() -> helper.getLorsaviaService() != null));
        return new AuditsHelper(activity, helper.getLorsaviaService());
    }

    private static DocumentMetadata document(String url) {
        DocumentMetadata doc = new DocumentMetadata();
        doc.setUrl(url);
        return doc;
    }

    /** audits.db outlives the test (one open helper per process), so rows are counted per issue. */
    private int offlineRows(String url) {
        Cursor cursor = new AuditsDatabaseAdapter(app).getOfflineAudits();
        int n = 0;
        // There is no moveToFirst, so this relies on the cursor arriving on its first row. An
        // empty cursor is already after last.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            n += url.equals(cursor.getString(cursor.getColumnIndex(AuditsDatabaseAdapter.DOC_URL_COLUMN))) ? 1 : 0;
        }
        cursor.close();
        return n;
    }

    /** Ages an online audit of the issue that an earlier test may have left. */
    private long ageOnlineAudit(String url) {
        AuditsDatabaseAdapter db = new AuditsDatabaseAdapter(app);
        long row = db.lookupRowId(url, false);
        if (row >= 0) {
            db.updateAccessTime(row, "2000-01-01 12:00:00");
        }
        return row;
    }

    @Test
    public void auditsAreSentOnlineAndStoredOfflineUntilTheTabsUploadThem() {
        AuditsHelper audits = bindAudits();
        ageOnlineAudit("/lorsavia/issue3");
        audits.sendAudit(document("/lorsavia/issue3"), false);
        assertTrue(waitFor(() -> ContentServer.requests("WSAudit").size() == 1));
        ContentServer.Request sent = ContentServer.requests("WSAudit").get(0);
        assertEquals("/lorsavia/issue3/WSAudit.json", sent.path);
        // Same yyyy-MM-dd HH:mm:ss form that updateAccessTime is given.
        assertTrue(sent.param("accessedTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(AuthenticationHelper.getDeviceId(), sent.param("phoneId"));

        // With true the audit is stored, not sent. The pause gives a wrong send time to show up.
        audits.sendAudit(document("/lorsavia/issue4"), true);
        assertEquals(1, offlineRows("/lorsavia/issue4"));
        runFor(300);
        assertEquals(1, ContentServer.requests("WSAudit").size());
        // a helper without the service keeps them for later
        new AuditsHelper(app, null).uploadOfflineAudits();
        assertEquals(1, offlineRows("/lorsavia/issue4"));

        // Starting the tab activity uploads the stored audits and removes their rows.
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        assertTrue(waitFor(() -> ContentServer.requests("WSAudit").stream().anyMatch(r -> r.path.equals("/lorsavia/issue4/WSAudit.json"))));
        assertTrue(waitFor(() -> offlineRows("/lorsavia/issue4") == 0));
    }

    @Test
    public void aSecondAuditWithinTheTimeoutIsNotSent() {
        LorsaviaApplication lorsavia = (LorsaviaApplication) app;
        AuditsHelper audits = bindAudits();
        AuditsDatabaseAdapter db = new AuditsDatabaseAdapter(app);
        DocumentMetadata issue = document("/lorsavia/issue1");
        ageOnlineAudit("/lorsavia/issue1");

        // bpaAccessTimeout of 30 counts days
        lorsavia.setBpaAccessTimeout("30");
        audits.sendAudit(issue, false);
        assertTrue(waitFor(() -> ContentServer.requests("WSAudit").size() == 1));
        runFor(500);
        // This is within 30 days of the first send, so it must not reach the server.
        audits.sendAudit(issue, false);
        runFor(300);
        assertEquals(1, ContentServer.requests("WSAudit").size());
        long row = db.lookupRowId("/lorsavia/issue1", false);
        // Back-dating puts the last access beyond the 30 days.
        db.updateAccessTime(row, "2000-01-01 12:00:00");
        audits.sendAudit(issue, false);
        assertTrue(waitFor(() -> ContentServer.requests("WSAudit").size() == 2));
        runFor(500);

        // a negative one counts seconds
        lorsavia.setBpaAccessTimeout("-300");
        db.updateAccessTime(row, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000)));
        audits.sendAudit(issue, false);
        runFor(300);
        assertEquals(2, ContentServer.requests("WSAudit").size());
        db.updateAccessTime(row, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 600000)));
        audits.sendAudit(issue, false);
        assertTrue(waitFor(() -> ContentServer.requests("WSAudit").size() == 3));
    }
}
