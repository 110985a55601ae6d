/*
 * Tests push messaging end to end: push tokens sent to the content server, and ADM messages turned
 * into notifications. A subscriber id is set before the tab host is built, and the collection
 * reply leads to the first WSPushToken request. A token refresh through the Firebase service sends
 * a second request. push delivers a message as a broadcast, runs the service the broadcast
 * started, and returns the notification posted under the app's notification id. The content intent
 * of that notification is then checked for each kind of message.
 */
package com.lorsavia.android.Whistler.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.activities.BrowserActivity;
import com.lorsavia.android.Whistler.activities.LibraryActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.android.Whistler.activities.SplashActivity;
import com.lorsavia.android.Whistler.auth.AuthenticationHelper;
import com.lorsavia.android.Whistler.notification.adm.ADMIntentService;
import com.lorsavia.android.Whistler.notification.fcm.FirebaseInstanceIdServiceImpl;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppHost {

    /** An ADM message as the device hands it on: a broadcast to the app's receiver, which starts the handler service. */
    private Notification push(Intent message) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Cancelling first means the later wait only succeeds for a notification posted for this
        // message.
        notifications.cancelAll();
        // Clearing started services makes the next started service the one this broadcast caused.
        shadowOf(app).clearStartedServices();
        // Setting the package limits the broadcast to this app's receivers.
        app.sendBroadcast(message.setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast, whose receiver runs on the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ADMIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created and given one start command with start id 1.
        Robolectric.buildService(ADMIntentService.class, started).create().startCommand(0, 1);
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(LorsaviaApplication.NOTIFICATION_ID) != null));
        return shadowOf(notifications).getNotification(LorsaviaApplication.NOTIFICATION_ID);
    }

    @Test
    public void tokensReachTheServerAndAPushOpensTheApp() {
        ((LorsaviaApplication) app).setSubscriberId("S1001");
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        // the library's collection reply sends the token
        assertTrue(waitFor(() -> ContentServer.requests("WSPushToken").size() == 1));
        ContentServer.Request token = ContentServer.requests("WSPushToken").get(0);
        // The token sent is the current Firebase token, together with the subscriber id, the
        // device id and the store name.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.param("pushTokenId"));
        assertEquals("S1001", token.param("subscriberId"));
        assertEquals(AuthenticationHelper.getDeviceId(), token.param("phoneId"));
        assertEquals("google", token.param("store"));
        // so does a token refresh
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class).create().startCommand(0, 1);
        // A count of two shows that the refresh sent its own request.
        assertTrue(waitFor(() -> ContentServer.requests("WSPushToken").size() == 2));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ContentServer.requests("WSPushToken").get(1).param("pushTokenId"));

        // A message with only a default text shows that text and opens the splash screen, which
        // gets the message as an extra.
        Notification notification = push(new Intent(ADM.ACTION_RECEIVE).putExtra("default", "Issue 5 is out"));
        assertEquals("Issue 5 is out", shadowOf(notification).getContentText());
        assertEquals("Lorsavia Weekly", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Issue 5 is out", open.getStringExtra(LorsaviaApplication.NOTIFICATION_MESSAGE));

        // A library link without text gets the standard message and opens the library directly.
        notification = push(new Intent(ADM.ACTION_RECEIVE).putExtra("custom_push_url", "lorsaviaweekly://library"));
        assertEquals("A new issue is available.", shadowOf(notification).getContentText());
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // an external link opens in the browser as written
        String page = "https://www.example.com/Spring/Gardens?Issue=April";
        // The page keeps its letter case and query, because the browser must load exactly the
        // given URL.
        notification = push(new Intent(ADM.ACTION_RECEIVE).putExtra("custom_push_url", "lorsaviaweekly://external/" + page));
        Intent browse = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup().get();
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
    }
}
