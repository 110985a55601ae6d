// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which Maven Central
// does not serve: it sends nothing, it keeps the sessions and events in memory for tests to read.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name, a copy of its parameters and the session it was logged in. */
    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;
        public final boolean inSession;

        Event(String name, Map<String, String> parameters, boolean inSession) {
            this.name = name;
            this.parameters = parameters == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(parameters));
            this.inSession = inSession;
        }

        @Override
        public String toString() {
            return name + parameters;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static final List<Context> openContexts = new ArrayList<Context>();
    private static String apiKey;
    private static int sessionCount;

    private FlurryAgent() {
    }

    /** A session stays open while at least one context that started it has not ended it. */
    public static synchronized void onStartSession(Context context, String key) {
        if (openContexts.isEmpty()) {
            sessionCount++;
        }
        apiKey = key;
        openContexts.add(context);
    }

    public static synchronized void onEndSession(Context context) {
        openContexts.remove(context);
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
        events.add(new Event(eventId, parameters, !openContexts.isEmpty()));
    }

    // ---- for tests ----

    /** The events logged so far, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized boolean isSessionActive() {
        return !openContexts.isEmpty();
    }

    /** How many sessions have been started (a session starts when none was open). */
    public static synchronized int getSessionCount() {
        return sessionCount;
    }

    /** The API key given to the last onStartSession. */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized void clear() {
        events.clear();
        openContexts.clear();
        apiKey = null;
        sessionCount = 0;
    }
}
