package com.lorsavia.android.Whistler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackerTest extends AppHost {

    /** The events Mixpanel has queued for sending, from its own database. */
    private List<JSONObject> mixpanelEvents() {
        List<JSONObject> events = new ArrayList<>();
        // Before Mixpanel first writes, there is no file and the list is empty.
        File file = app.getDatabasePath("mixpanel");
        if (!file.exists()) {
            return events;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select data from events", null)) {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(0)));
            }
        } catch (Exception e) {
            // not written yet
        }
        return events;
    }

    /** The properties of the queued event of that name that has the given property value. */
    private JSONObject mixpanelEvent(String name, String key, String value) {
        for (JSONObject event : mixpanelEvents()) {
            JSONObject properties = event.optJSONObject("properties");
            if (name.equals(event.optString("event")) && value.equals(properties.optString(key))) {
                return properties;
            }
        }
        return null;
    }

    @Test
    public void eventsReachMixpanelAndFlurry() throws Exception {
        // Clears events from earlier tests, so get(0) is this test's event.
        FlurryAgent.clear();
        DocumentMetadata issue = new DocumentMetadata();
        // The short title feeds the expected "Spring Gardens - April 2024" and "_April 2024".
        issue.setShortTitle("April 2024");
        ((LorsaviaApplication) app).setCurrentDocument(issue);

        Tracker.startFlurryTracking(app);
        Tracker.trackArticleView(issue, "Spring Gardens");
        Tracker.stopTimer();
        Tracker.trackAppOpened();

        FlurryAgent.Event flurry = FlurryAgent.getLoggedEvents().get(0);
        assertEquals("Article View", flurry.name);
        assertEquals("Spring Gardens", flurry.parameters.get("article"));
        // Logged between startFlurryTracking and stopFlurryTracking, so it falls inside a session.
        assertTrue(flurry.inSession);
        Tracker.stopFlurryTracking(app);

        // Mixpanel stores events on its own thread, so this polls until both are queued.
        assertTrue(waitFor(() -> mixpanelEvent("content viewed", "article title", "Spring Gardens") != null
                && mixpanelEvent("app opened", "app platform", "google play") != null));
        JSONObject viewed = mixpanelEvent("content viewed", "article title", "Spring Gardens");
        assertEquals("article view", viewed.getString("type"));
        assertEquals("Spring Gardens - April 2024", viewed.getString("article title - issue name"));
        assertEquals("_April 2024", viewed.getString("issue name"));
        assertTrue(viewed.has("$duration"));
    }
}
