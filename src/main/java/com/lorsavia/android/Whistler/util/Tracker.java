/*
 * Sends usage analytics to two backends: Flurry gets an event name with an optional string map,
 * and Mixpanel gets an event name with a JSON property object. Every Mixpanel send goes through
 * trackMixpanelEvent, which first merges shared fields via addMixpanelCommon; that in turn
 * registers the Mixpanel identity and super properties the first time it runs. Article and page
 * views are not sent at once: timeMixpanelEvent queues them in mixpanelEvents, and
 * finishRunningEvents adds a duration and session count to each and sends it. finishRunningEvents
 * runs when the next article or page view starts, on feed article views and from stopTimer. All
 * state is static, and FLURRY_ENABLED and mixpanelEnabled are checked on each call to decide which
 * backend is used.
 */
package com.lorsavia.android.Whistler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so the queue of timed events and the registration flag are shared by
 * the whole process, not by instances.
 */
public class Tracker
{
    /**
     * Enumeration for identifying the page location for ads.
     */
    public enum AdLocation
    {
        /**
         * Each label is the text sent to Mixpanel as the ad "location" when the enum overloads of
         * trackViewedAd or trackClickedAd are used.
         */
        LIBRARY("store"),
        FEEDS("feeds"),
        SEARCH("search"),
        BOOKMARKS("bookmarks"),
        ARTICLE("article"),
        LAUNCH("launch"),
        ISSUE("issue"),
        /**
         * The label contains spaces and is sent verbatim, so reports see "table of contents"
         * rather than the constant name.
         */
        CONTENTS("table of contents");

        private String label;

        AdLocation(String n)
        {
            label = n;
        }

        public String value()
        {
            return label;
        }
    }

    /**
     * Enumeration for identifying the ad type.
     */
    public enum AdType
    {
        /**
         * Labels are passed on as the ad type string; trackViewedAd compares that string with
         * "Sponsor" to decide whether Flurry gets the event.
         */
        INAPP_BANNER("In-App Banner"),
        ARTICLE_INTERSTITIAL("Article Interstitial"),
        SPONSORED("Sponsored Splash Screen"),
        POPUP("Popup");

        private String label;

        AdType(String n)
        {
            label = n;
        }

        public String value()
        {
            return label;
        }
    }

    private static final String logTag = "Tracker";
    public static final String MIXPANEL_API_DOMAIN = "api.mixpanel.com";

    private static Map<String, String> eventParams;
    /**
     * Hosts already counted by addVisitorParams during this process, so each host's stored visit
     * counter is bumped at most once per process run.
     */
    private static Set<String> trackedVisitors = new HashSet<String>();

    /**
     * Public and mutable; every Flurry path reads it at call time, so changing it affects only
     * later calls.
     */
    public static boolean FLURRY_ENABLED = true;
    /**
     * Checked at the top of each Mixpanel path; when false those methods build and send nothing.
     */
    private static boolean mixpanelEnabled = true;
    /**
     * Becomes true only after registration finishes without a JSONException; on an exception it
     * stays false and addMixpanelCommon tries again on its next call.
     */
    private static boolean superPropertiesRegistered = false;

    public static final String VIEWED_AD_EVENT = "Viewed Ad";
    public static final String OPENED_AD_EVENT = "Opened Ad";
    public static final String CLICKED_AD_FOR_MODULE_EVENT = "Clicked Ad for Module";
    public static final String CLICKED_LINK_EVENT = "Clicked link";
    public static final String SHARED_EVENT = "Share";
    public static final String OPENED_MODULE_EVENT = "Opened module";
    public static final String PAGE_VIEW = "Page View";
    public static final String ARTICLE_VIEW_EVENT = "Article View";
    public static final String FEED_VIEW_EVENT = "Feed View";
    public static final String BOOKMARKED_ARTICLE_EVENT = "Bookmarked Article";
    public static final String ISSUE_REPLICA_VIEW_EVENT = "Issue Replica View";
    public static final String ISSUE_PAGE_VIEW_EVENT = "Issue Page View";
    public static final String ISSUE_DETAILS_VIEW_EVENT = "Issues Details View";
    public static final String ISSUES_VIEW_EVENT = "Issues View";
    public static final String SEARCH_PERFORMED_EVENT = "Search performed";
    public static final String VIDEO_PLAY_EVENT = "Played Video";
    public static final String SUBSCRIBE_PAGE_OPENED = "Subscribe Page Opened";
    public static final String TITLE_KEY = "title";
    public static final String AD_KEY = "advertisementUrl";
    public static final String PAGE_KEY = "page";
    public static final String ISSUE_KEY = "issue";
    public static final String LINK_KEY = "link";
    public static final String URL_KEY = "url";
    public static final String ARTICLE_KEY = "article";
    public static final String DOCUMENT_PAGE_KEY = "document_and_page";
    /**
     * Stored as a JSON boolean, not as the string "true", under the touch device super property.
     */
    public static final boolean MIXPANEL_TRUE = true;
    // general
    public static final String MIXPANEL_FIELD_STACK = "stack";
    public static final String MIXPANEL_FIELD_SESSION = "session";
    /**
     * Values under this key are always written as strings, built by concatenating "" with the int
     * from getIncrementedSessionCount.
     */
    public static final String MIXPANEL_FIELD_SESSION_COUNT = "sessionCount";
    /**
     * Filled in by finishRunningEvents from the timer's elapsedSeconds just before a queued event
     * is sent.
     */
    public static final String MIXPANEL_FIELD_DURATION = "$duration";
    public static final String MIXPANEL_FIELD_TOUCH_DEVICE = "touch device";
    public static final String MIXPANEL_FIELD_APP_PLATFORM = "app platform";
    public static final String MIXPANEL_FIELD_PLATFORM = "platform";
    public static final String MIXPANEL_FIELD_READER_ID = "reader id";
    public static final String MIXPANEL_FIELD_ISSUE_NAME = "issue name";
    public static final String MIXPANEL_FIELD_ISSUE_DATE = "issue date";
    public static final String MIXPANEL_FIELD_ISSUE_SESSION = "issue session";
    public static final String MIXPANEL_FIELD_PUBLICATION_NAME = "publication name";
    public static final String MIXPANEL_FIELD_FIRST_TIME_USER = "first time user";
    public static final String MIXPANEL_FIELD_VIEWPORT_WIDTH = "viewport width";
    public static final String MIXPANEL_FIELD_VIEWPORT_HEIGHT = "viewport height";
    public static final String MIXPANEL_FIELD_OFFLINE = "offline";
    // article view
    public static final String MIXPANEL_FIELD_ARTICLE_TITLE = "article title";
    public static final String MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME = "article title - issue name";
    // page view
    public static final String MIXPANEL_FIELD_PAGE_FOLIO = "page folio";
    public static final String MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME = "page folio - issue name";
    // link clicked, content viewed, advertisement
    public static final String MIXPANEL_FIELD_URL = "url";
    public static final String MIXPANEL_FIELD_DOMAIN = "domain";
    public static final String MIXPANEL_FIELD_TYPE = "type";
    public static final String MIXPANEL_FIELD_LOCATION = "location";
    // popup view / video view
    public static final String MIXPANEL_FIELD_POPUP_NAME = "popup name";
    public static final String MIXPANEL_FIELD_POPUP_TYPE = "popup type";
    // advertisement
    public static final String MIXPANEL_FIELD_NAME = "name";
    // shared
    public static final String MIXPANEL_FIELD_SHARE_TYPE = "share type";
    // notification engaged
    public static final String MIXPANEL_FIELD_NOTIFICATION_MESSAGE = "notification message";

    // content_viewed event types
    public static final String MIXPANEL_ARTICLE_VIEW = "article view";
    public static final String MIXPANEL_PAGE_VIEW = "page view";
    public static final String MIXPANEL_POPUP_VIEW = "popup view";
    public static final String MIXPANEL_VIDEO_VIEW = "video view";

    // advertisement_clicked event name
    public static final String MIXPANEL_EVENT_ADVERTISEMENT_CLICKED = "advertisement clicked";

    // platform values
    public static final String MIXPANEL_APP = "app";
    public static final String MIXPANEL_GOOGLE_PLAY = "google play";
    public static final String MIXPANEL_AMAZON = "amazon";

    // event names
    public static final String MIXPANEL_EVENT_STOREFRONT_VIEWED = "storefront viewed";
    public static final String MIXPANEL_EVENT_CONTENT_VIEWED = "content viewed";
    public static final String MIXPANEL_EVENT_LINK_CLICKED = "link clicked";
    public static final String MIXPANEL_EVENT_ADVERTISEMENT_VIEWED = "advertisement viewed";
    public static final String MIXPANEL_EVENT_APP_OPENED = "app opened";
    public static final String MIXPANEL_EVENT_NOTIFICATION_ENGAGED = "notification engaged";
    public static final String MIXPANEL_EVENT_SHARED = "shared";

    /**
     * Pairs a Mixpanel event name with its property object and inherits timing from Timer;
     * finishRunningEvents calls finish() and then reads elapsedSeconds as the event's duration.
     * The same JSONObject is mutated in place: common fields are added when it is queued, and
     * duration and session count are added when it is sent.
     */
    public static class MixpanelEvent extends Timer
    {
        String eventName;
        JSONObject properties;

        MixpanelEvent(String eventName, JSONObject properties)
        {
            this.eventName = eventName;
            this.properties = properties;
        }
    }

    private static Pattern domainPattern = Pattern.compile("^(\\w+\\:\\/\\/)?([^\\/\\?]*).*");

    public Tracker()
    {
    }

    /**
     * Calls identify with the subscriber id, then registers reader id, stack (from the env string
     * resource), touch device and platform. Mixpanel attaches these super properties to every
     * later event from this client.
     */
    public static void registerSuperProperties()
    {
        LorsaviaApplication application = (LorsaviaApplication) LorsaviaApplication.getAppContext();

        try
        {
            LorsaviaApplication.getMixpanel().identify(application.getSubscriberId());
            JSONObject superProperties = new JSONObject();
            superProperties.put(MIXPANEL_FIELD_READER_ID, application.getSubscriberId());
            superProperties.put(MIXPANEL_FIELD_STACK, application.getString(R.string.env));
            superProperties.put(MIXPANEL_FIELD_TOUCH_DEVICE, MIXPANEL_TRUE);
            superProperties.put(MIXPANEL_FIELD_PLATFORM, MIXPANEL_APP);
            LorsaviaApplication.getMixpanel().registerSuperProperties(superProperties);

            // specify that we've done this so it won't happen again....
            superPropertiesRegistered = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Common fields are merged now, so the issue name and date reflect the document that is
     * current when viewing starts. A null properties object is ignored and nothing is queued. The
     * event is sent later, by finishRunningEvents.
     */
    public static void timeMixpanelEvent(String eventName, JSONObject properties)
    {
        LogWrapper.d(logTag, "timeMixpanelEvent " + properties);
        if (properties != null)
        {
            addMixpanelCommon(properties);
            mixpanelEvents.add(new MixpanelEvent(eventName, properties));
        }
    }

    /**
     * Defaults to including the current issue's name and date.
     */
    public static void trackMixpanelEvent(String eventName, JSONObject properties)
    {
        trackMixpanelEvent(eventName, properties, true);
    }

    /**
     * Order matters: common fields are merged first, then event-specific counters are added, and
     * the event is sent last. properties must be non-null, because put is called on it directly.
     */
    public static void trackMixpanelEvent(String eventName, JSONObject properties, boolean includeIssueTracking)
    {
        LogWrapper.d(logTag, "trackMixpanelEvent " + eventName);

        addMixpanelCommon(properties, includeIssueTracking);

        try
        {
            LorsaviaApplication application = (LorsaviaApplication) LorsaviaApplication.getAppContext();

            // Only link clicks and ad clicks get a session count here; timed content views get
            // theirs in finishRunningEvents instead.
            if (eventName.equals(MIXPANEL_EVENT_LINK_CLICKED) || eventName.equals(MIXPANEL_EVENT_ADVERTISEMENT_CLICKED))
            {
                properties.put(MIXPANEL_FIELD_SESSION_COUNT, "" + application.getIncrementedSessionCount());
            }

            if (eventName.equals(MIXPANEL_EVENT_CONTENT_VIEWED))
            {
                // Stores the negation of sessionContainsCurrentIssue(true), so the field is true
                // exactly when that call returns false.
                properties.put(MIXPANEL_FIELD_ISSUE_SESSION, !application.sessionContainsCurrentIssue(true));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        // The event is sent even when a JSONException stopped the counters above from being added.
        LorsaviaApplication.getMixpanel().track(eventName, properties);
    }

    public static void addMixpanelCommon(JSONObject properties)
    {
        addMixpanelCommon(properties, true);
    }

    /**
     * Always sets session, first time user, viewport size and publication name. Issue name and
     * date are added only when includeIssueTracking is true and a current document exists, and the
     * offline flag only when a tab activity exists.
     */
    public static void addMixpanelCommon(JSONObject properties, boolean includeIssueTracking)
    {
        // Lazy one-time registration, so callers need no separate setup call before the first
        // Mixpanel event.
        if (superPropertiesRegistered == false)
        {
            registerSuperProperties();
        }
        LorsaviaApplication application = (LorsaviaApplication) LorsaviaApplication.getAppContext();

        // The viewport fields are the display metrics' pixel width and height, not the size of any
        // window or view.
        DisplayMetrics displayMetrics = application.getApplicationContext().getResources().getDisplayMetrics();

        try
        {
            properties.put(MIXPANEL_FIELD_SESSION, application.getSession());
            properties.put(MIXPANEL_FIELD_FIRST_TIME_USER, application.isFirstTimeUser());
            properties.put(MIXPANEL_FIELD_VIEWPORT_WIDTH, displayMetrics.widthPixels);
            properties.put(MIXPANEL_FIELD_VIEWPORT_HEIGHT, displayMetrics.heightPixels);

            DocumentMetadata currentDocument = application.getCurrentDocument();

            if (includeIssueTracking)
            {
                if (currentDocument != null)
                {
                    // The short title is prefixed with an underscore; a short title "Spring" is
                    // sent as "_Spring".
                    properties.put(MIXPANEL_FIELD_ISSUE_NAME, "_" + currentDocument.getShortTitle());
                    properties.put(MIXPANEL_FIELD_ISSUE_DATE, currentDocument.getDigitalPublishDate());
                }
            }
            properties.put(MIXPANEL_FIELD_PUBLICATION_NAME, LorsaviaApplication.getPublicationName());

            if (application.getTabActivity() != null)
            {
                // Written as a string such as "true", not as a JSON boolean.
                properties.put(MIXPANEL_FIELD_OFFLINE, "" + application.getTabActivity().isOffline());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Begins a Flurry session with the API key from string resources; pair it with
     * stopFlurryTracking on the same context.
     */
    public static void startFlurryTracking(Context context)
    {
        if (FLURRY_ENABLED == true)
        {
            String flurryAPIkey = context.getString(R.string.flurryAPIKey);
            LogWrapper.d(logTag, "Starting Tracking Session " + flurryAPIkey);
            FlurryAgent.onStartSession(context, flurryAPIkey);
        }
    }

    public static void stopFlurryTracking(Context context)
    {
        if (FLURRY_ENABLED == true)
        {
            FlurryAgent.onEndSession(context);
        }
    }

    /**
     * Flushes every queued timed event, so each is sent with the duration measured up to this
     * call.
     */
    public static void stopTimer()
    {
        LogWrapper.d(logTag, "Stop timer ");

        finishRunningEvents();
    }

    /**
     * Public and mutable; after a full flush it is replaced by a new list rather than cleared.
     */
    public static List<MixpanelEvent> mixpanelEvents = new ArrayList<Tracker.MixpanelEvent>();

    private static void logRunningEvents()
    {
        int i = 0;
        for (MixpanelEvent event : mixpanelEvents)
        {
            LogWrapper.d(logTag, i++ + " (running) EVENT " + event.properties);
        }
    }

    /**
     * Only writes a debug log entry with the class; the queue of running events is left as it is.
     */
    public static void restartEvents(Class aClass)
    {
        LogWrapper.d(logTag, "restartEvents " + aClass);
    }

    /**
     * Sends every queued event: finishes its timer, stores elapsedSeconds as "$duration", adds a
     * session count and sends it without issue fields. If any step throws, the loop stops and the
     * reassignment below is skipped, so every queued event stays in the list, including those
     * already sent.
     */
    private static void finishRunningEvents()
    {
        LogWrapper.d(logTag, "finishRunningEvents");

        logRunningEvents();

        try
        {
            for (MixpanelEvent event : mixpanelEvents)
            {
                event.finish();
                event.properties.put(MIXPANEL_FIELD_DURATION, event.elapsedSeconds);
                LogWrapper.i(logTag, "finish mixpanel event " + event.properties);
                LorsaviaApplication application = (LorsaviaApplication) LorsaviaApplication.getAppContext();
                event.properties.put(MIXPANEL_FIELD_SESSION_COUNT, "" + application.getIncrementedSessionCount());
                // This call adds the common properties again, so fields such as the viewport
                // reflect the time of sending; the issue name and date captured at start are kept.
                trackMixpanelEvent(event.eventName, event.properties, false);
            }
            // Runs only after every event was sent, so a new view starts with an empty queue.
            mixpanelEvents = new ArrayList<Tracker.MixpanelEvent>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Calls for documents reporting isNonReplica return before anything else, so they neither
     * flush running events nor start a new timed view. Otherwise the previous view is closed
     * first, so its duration ends at this moment, and then this article is queued as a timed
     * content view.
     */
    public static void trackArticleView(DocumentMetadata doc, String title)
    {
        String articleLabel = title;
        LogWrapper.d(logTag, "trackArticleView " + title);

        if (doc.isNonReplica() == true)
        {
            LogWrapper.w(logTag, "ignoring call to trackArticleView");
            return;
        }

        finishRunningEvents();

        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(ARTICLE_KEY, articleLabel);
            FlurryAgent.onEvent(ARTICLE_VIEW_EVENT, params);
        }
        if (mixpanelEnabled == true)
        {
            try
            {

                LogWrapper.i(logTag, " starting mixpanel article view");
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_TYPE, MIXPANEL_ARTICLE_VIEW);
                json.put(MIXPANEL_FIELD_ARTICLE_TITLE, articleLabel);
                // Combines article and issue; for example, title "Cover Story" and short title
                // "May" give "Cover Story - May".
                json.put(MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME, articleLabel + " - " + doc.getShortTitle());
                timeMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends nothing new; it only closes and sends any running timed views, ending their durations
     * at this point.
     */
    public static void trackFeedArticleView(String feedName, String title)
    {
        LogWrapper.d(logTag, "trackFeedArticleView " + feedName + " " + title);
        finishRunningEvents();
    }

    /**
     * Only Flurry receives this event, with the title under the article key.
     */
    public static void trackBookmarkedArticle(DocumentMetadata doc, String documentName, String title)
    {
        LogWrapper.d(logTag, "trackBookmarkedArticle " + title + " " + documentName);
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(ARTICLE_KEY, title);
            FlurryAgent.onEvent(BOOKMARKED_ARTICLE_EVENT, params);
        }
    }

    /**
     * Flurry treats a call as an ad click when articleTitleOrModule is non-empty and as a link
     * click otherwise. Mixpanel always receives a "link clicked" event whose fields combine the
     * page folio and document name with the issue's short title.
     */
    public static void trackClickedLink(DocumentMetadata doc, String url, String pageLabel, String documentName,
                                        String articleTitleOrModule)
    {
        LogWrapper.d(logTag, "trackClickedLink " + url + " " + pageLabel + " " + documentName + " " + articleTitleOrModule);
        if (FLURRY_ENABLED == true)
        {
            // if the last parameter is empty we are clicking a link, otherwise we are clicking an ad
            if (StringUtils.isEmpty(articleTitleOrModule))
            {

                Map<String, String> params = new HashMap<String, String>();
                params.put(LINK_KEY, url);
                FlurryAgent.onEvent(CLICKED_LINK_EVENT, params);
            }
            else
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AD_KEY, url);
                FlurryAgent.onEvent(CLICKED_AD_FOR_MODULE_EVENT, params);
            }
        }
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_DOMAIN, extractHost(url)).put(MIXPANEL_FIELD_PAGE_FOLIO, pageLabel)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, pageLabel + " - " + doc.getShortTitle())
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE, documentName)
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME, documentName + " - " + doc.getShortTitle())
                        .put(MIXPANEL_FIELD_URL, url);
                trackMixpanelEvent(MIXPANEL_EVENT_LINK_CLICKED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes any running timed views, then queues a new timed page view covering every folio in
     * pages. An empty list gives an empty array and a string that starts with " - ".
     */
    public static void trackIssuePageView(DocumentMetadata metadata, List<PageMetadata> pages)
    {
        LogWrapper.w(logTag, "trackIssuePageView");

        logRunningEvents();
        finishRunningEvents();

        if (FLURRY_ENABLED == true)
        {
            FlurryAgent.onEvent(ISSUE_PAGE_VIEW_EVENT);
        }
        if (mixpanelEnabled == true)
        {
            try
            {

                LogWrapper.i(logTag, " starting mixpanel page view");
                JSONObject json = new JSONObject();

                json.put(MIXPANEL_FIELD_TYPE, MIXPANEL_PAGE_VIEW);

                JSONArray pageFolios = new JSONArray();
                StringBuilder builder = new StringBuilder();
                int i = 0;
                // Folios go both into a JSON array and into a comma-joined string: folios "4" and
                // "5" with short title "May" give ["4","5"] and "4,5 - May".
                for (PageMetadata page : pages)
                {
                    pageFolios.put(page.getFolio());
                    // A comma is added before every folio except the first, so the string has no
                    // leading or trailing separator.
                    if (i > 0)
                    {
                        builder.append(",");
                    }
                    builder.append(page.getFolio());
                    i++;
                }

                json.put(MIXPANEL_FIELD_PAGE_FOLIO, pageFolios);
                json.put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, builder.toString() + " - " + metadata.getShortTitle());
                timeMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void trackIssueReplicaView(String documentName)
    {
        if (FLURRY_ENABLED == true)
        {
            LogWrapper.d(logTag, "trackIssueReplicaView " + documentName);
            Map<String, String> params = new HashMap<String, String>();
            params.put(TITLE_KEY, documentName);
            FlurryAgent.onEvent(ISSUE_REPLICA_VIEW_EVENT, params);
        }
    }

    public static void trackIssueDetailsView(DocumentMetadata doc, String documentName)
    {
        LogWrapper.d(logTag, "trackIssueDetailsView " + documentName);
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(TITLE_KEY, documentName);
            FlurryAgent.onEvent(ISSUE_DETAILS_VIEW_EVENT, params);
        }
    }

    public static void trackIssuesView()
    {
        if (FLURRY_ENABLED == true)
        {
            LogWrapper.d(logTag, "trackIssuesView");
            FlurryAgent.onEvent(ISSUES_VIEW_EVENT);
        }
    }

    /**
     * Only the query is reported, under the title key, and only to Flurry.
     */
    public static void trackSearchPerformed(String query, int i)
    {
        LogWrapper.d(logTag, "trackSearchPerformed " + query);
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(TITLE_KEY, query);
            FlurryAgent.onEvent(SEARCH_PERFORMED_EVENT, params);
        }
    }

    public static void trackSearchResults(String query, int resultCount)
    {
    }

    public static void trackOpenedModule(DocumentMetadata doc, String pageLabel, String documentName, String title,
                                         String resourceUrl)
    {
        LogWrapper.d(logTag, "trackOpenedModule " + pageLabel);
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            // The Flurry value is the document URL with "/" and the page label appended, for
            // example "<doc url>/12".
            params.put(DOCUMENT_PAGE_KEY, doc.getUrl() + "/" + pageLabel);
            FlurryAgent.onEvent(OPENED_MODULE_EVENT, params);
        }
    }

    /**
     * Flurry skips the event only when adType equals "Sponsor" ignoring case; the whole string is
     * compared, so the SPONSORED label "Sponsored Splash Screen" still reaches Flurry. Mixpanel
     * receives the name and location but not the type or URL.
     */
    public static void trackViewedAd(String adType, String adLocation, String adName, String adUrl)
    {
        LogWrapper.e(logTag, "trackViewedAd " + adType + " " + adLocation + " " + adName);
        if (FLURRY_ENABLED == true)
        {
            if (adType.equalsIgnoreCase("Sponsor") == false)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AD_KEY, adUrl);
                FlurryAgent.onEvent(VIEWED_AD_EVENT, params);
            }
        }
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_NAME, adName).put(MIXPANEL_FIELD_LOCATION, adLocation);
                trackMixpanelEvent(MIXPANEL_EVENT_ADVERTISEMENT_VIEWED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void trackViewedAd(AdType adType, AdLocation adLocation, String adName, String adUrl)
    {
        // Reads the label field directly, which holds the same value that value() returns.
        trackViewedAd(adType.label, adLocation.label, adName, adUrl);
    }

    public static void trackFeedView()
    {
        if (FLURRY_ENABLED == true)
        {
            LogWrapper.d(logTag, "trackFeedView");
            FlurryAgent.onEvent(FEED_VIEW_EVENT);
        }
    }

    public static void trackClickedAd(AdType adType, AdLocation adLocation, String adName, String adUrl)
    {
        trackClickedAd(adType.value(), adLocation.value(), adName, adUrl);
    }

    /**
     * Flurry records this as an opened ad with the URL. The Mixpanel "advertisement clicked" event
     * also gets a session count added in trackMixpanelEvent.
     */
    public static void trackClickedAd(String adType, String adLocation, String adName, String adUrl)
    {
        LogWrapper.e(logTag, "trackClickedAd " + adType + " | " + adLocation + " | " + adName + " | " + adUrl);
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(AD_KEY, adUrl);
            FlurryAgent.onEvent(OPENED_AD_EVENT, params);
        }
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_NAME, adName).put(MIXPANEL_FIELD_LOCATION, adLocation).put(MIXPANEL_FIELD_URL, adUrl);
                trackMixpanelEvent(MIXPANEL_EVENT_ADVERTISEMENT_CLICKED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void trackTextSize(boolean b)
    {
    }

    public static void trackLinksButton(boolean b)
    {
    }

    public static void trackTextPageButton(boolean b)
    {
    }

    public static void trackSignInAttempt(boolean b)
    {
    }

    public static void trackArticleAdvance(boolean b)
    {
    }

    /**
     * Flurry records a video play with URL, page, title and document URL. Mixpanel gets an
     * immediate content viewed event of type "popup view". It is not queued as a timed event, so
     * running views keep timing.
     */
    public static void trackVideoOpen(DocumentMetadata doc, String pageLabel, String documentName, String articleTitleOrModule,
                                      String url, String type)
    {
        LogWrapper.d(logTag, "trackVideoOpen ");
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(URL_KEY, url);
            params.put(PAGE_KEY, pageLabel);
            params.put(TITLE_KEY, articleTitleOrModule);
            params.put(ISSUE_KEY, doc.getUrl());
            FlurryAgent.onEvent(VIDEO_PLAY_EVENT, params);
        }
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_TYPE, MIXPANEL_POPUP_VIEW)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO, pageLabel)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, pageLabel + " - " + doc.getShortTitle())
                        .put(MIXPANEL_FIELD_POPUP_NAME, articleTitleOrModule)
                        .put(MIXPANEL_FIELD_POPUP_TYPE, type);
                trackMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports to Mixpanel only, as an immediate content viewed event of type "video view"; queued
     * timed views are untouched.
     */
    public static void trackVideoPlay(DocumentMetadata doc, String pageLabel, String documentName, String articleTitleOrModule,
                                      String url, String type)
    {
        LogWrapper.d(logTag, "trackVideoPlay ");
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_TYPE, MIXPANEL_VIDEO_VIEW)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO, pageLabel)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, pageLabel + " - " + doc.getShortTitle())
                        .put(MIXPANEL_FIELD_POPUP_NAME, articleTitleOrModule)
                        .put(MIXPANEL_FIELD_POPUP_TYPE, type);
                trackMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The library screen is reported as a Mixpanel storefront view.
     */
    public static void trackLibraryScreen()
    {
        trackStorefrontViewed();
    }

    public static void trackNoAccessToIssue()
    {
    }

    public static void trackBookmarksScreen()
    {
        logScreenView("Bookmarks");
    }

    public static void trackSearchScreen()
    {
        logScreenView("Search");
    }

    public static void trackFeedNavigatorScreen()
    {
        logScreenView("Feed Navigator");
    }

    public static void trackFeedArticleScreen()
    {
        logScreenView("Feed Article");
    }

    public static void trackReplicaScreen()
    {
        logScreenView("Replica");
    }

    public static void trackNavigatorScreen()
    {
        logScreenView("Navigator");
    }

    public static void trackShareScreen()
    {
        logScreenView("Share");
    }

    public static void trackSignInScreen()
    {
        logScreenView("Sign In");
    }

    public static void trackArticleViewScreen()
    {
        logScreenView("Article View");
    }

    public static void trackLinksScreen()
    {
        logScreenView("Links");
    }

    public static void trackInAppPurchaseScreen()
    {
        logScreenView("In-App Purchase View");
    }

    public static void trackBuyPreviewScreen()
    {
        logScreenView("Buy/Preview");
    }

    // Private methods

    private static String buildLocationLabel(String page, String articleId, String resourceId)
    {
        // Precedence is article id, then module resource id, then page, so ("3", null, "77") gives
        // "Module 77". When all three are null the result is an empty string.
        if (articleId != null)
        {
            return "Article " + articleId;
        }
        else if (resourceId != null)
        {
            return "Module " + resourceId;
        }
        else if (page != null)
        {
            return "Page " + page;
        }
        return "";
    }

    private static String extractHost(String link)
    {
        // A null link gives null. Because the pattern is anchored and the trailing ".*" consumes
        // the rest of the line, a single replacement leaves only group 2.
        return (link == null) ? null : domainPattern.matcher(link).replaceAll("$2");
    }

    /**
     * Reads the per-host counter from the "TtyPrefs" preferences under key "visit" plus host, adds
     * one and writes it back with a blocking commit. A host never seen before returns 1, and the
     * next call returns 2. A null host builds the key "visitnull".
     */
    private static int incrementVisitCount(String host)
    {

        String prefKey = "visit" + host;

        Context context = LorsaviaApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE);

        int visitCount = prefs.getInt(prefKey, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, visitCount);
        editor.commit();
        return visitCount;
    }

    /**
     * Counts a host only on its first sighting in this process. A stored count of 1 adds the
     * visitor flag, 2 adds the return flag, and 3 or more adds nothing.
     */
    private static void addVisitorParams(String host, Map<String, String> params)
    {
        if (!trackedVisitors.contains(host))
        {
            trackedVisitors.add(host);

            int visitCount = incrementVisitCount(host);
            if (visitCount == 1)
            {
                params.put("WT.z_visitor", "1");
            }
            else if (visitCount == 2)
            {
                params.put("WT.z_return", "1");
            }
        }
    }

    /**
     * Only writes a debug log entry, so the screen methods that call it send nothing to Flurry or
     * Mixpanel.
     */
    private static void logScreenView(String screenName)
    {
        LogWrapper.d(logTag, "trackScreenView " + screenName);
    }

    private static void trackStorefrontViewed()
    {
        if (mixpanelEnabled == true)
        {
            try
            {
                // Sends an empty property object that is filled only with the common fields,
                // without issue name or date.
                trackMixpanelEvent(MIXPANEL_EVENT_STOREFRONT_VIEWED, new JSONObject(), false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void trackPushNotificationEngaged(String message)
    {
        // A null or empty message sends nothing.
        if (message != null && !message.equals(""))
        {
            if (mixpanelEnabled == true)
            {
                try
                {
                    JSONObject json = new JSONObject();
                    json.put(MIXPANEL_FIELD_NOTIFICATION_MESSAGE, message);
                    trackMixpanelEvent(MIXPANEL_EVENT_NOTIFICATION_ENGAGED, json);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void trackAppOpened()
    {
        LogWrapper.d(logTag, "trackAppOpened ");
        // The platform is chosen from isAmazonApp; the event is sent without issue fields, because
        // no document may be open when the app starts.
        String platform = LorsaviaApplication.isAmazonApp() ? MIXPANEL_AMAZON : MIXPANEL_GOOGLE_PLAY;
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_APP_PLATFORM, platform);
                trackMixpanelEvent(MIXPANEL_EVENT_APP_OPENED, json, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void trackSubscribePageOpened()
    {
        LogWrapper.d(logTag, "trackSubscribePageOpened");
        if (FLURRY_ENABLED == true)
        {
            FlurryAgent.onEvent(SUBSCRIBE_PAGE_OPENED);
        }
    }

    /**
     * Flurry gets only the shared URL. Mixpanel gets the share type plus the page folio and title,
     * each also combined with the issue's short title, for example "12 - May".
     */
    public static void trackSharedUrl(DocumentMetadata doc, String pageFolio, String title, String type, String url)
    {
        LogWrapper.d(logTag, "trackSharedUrl " + pageFolio + " " + title + " " + type);
        if (FLURRY_ENABLED == true)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(URL_KEY, url);
            FlurryAgent.onEvent(SHARED_EVENT, params);
        }
        if (mixpanelEnabled == true)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put(MIXPANEL_FIELD_SHARE_TYPE, type)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO, pageFolio)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, pageFolio + " - " + doc.getShortTitle())
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE, title)
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME, title + " - " + doc.getShortTitle());
                trackMixpanelEvent(MIXPANEL_EVENT_SHARED, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
