/*
 * Opens page 2 of issue1, taps its single module popup and runs ModuleActivity from the started
 * intent. It checks the title and type extras, the module URL loaded with the android platform
 * parameter, and the "Opened module" event. It then passes an external module link to the WebView
 * client twice. Without a hit-test result no screen starts; with an anchor hit-test result the
 * browser starts on the link's target and an ad click is logged. A last activity built in
 * landscape loads the same URL with ad=false.
 */
package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

public class ModuleActivityTest extends AppHost {

    @Test
    public void thePagesModuleLoadsForAndroidAndItsExternalLinksOpenTheBrowser() {
        ReplicaActivity replica = ReaderSteps.openIssue1(2);
        ViewGroup popups = replica.findViewById(R.id.media_layout);
        assertEquals(1, popups.getChildCount());
        popups.getChildAt(0).performClick();
        Intent intent = nextStarted(ModuleActivity.class);
        assertEquals("Garden gallery", intent.getStringExtra(ModuleActivity.MODULE_TITLE));
        assertEquals("slideshow", intent.getStringExtra(ModuleActivity.MODULE_TYPE));

        ModuleActivity module = Robolectric.buildActivity(ModuleActivity.class, intent).setup().get();
        WebView web = module.findViewById(R.id.module_web_view);
        String url = ContentServer.baseUrl() + "/content/web/module.html?type=slideshow&doc=/lorsavia/issue1";
        // The type and doc parameters come from the module and the issue, and &platform=android is
        // appended after them.
        assertEquals(url + "&platform=android", shadowOf(web).getLastLoadedUrl());
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        assertEquals("Opened module", events.get(events.size() - 1).name);
        // The page key joins the issue's URL and the page number, e.g. "/lorsavia/issue1" and 2
        // give "/lorsavia/issue1/2".
        assertEquals("/lorsavia/issue1/2", events.get(events.size() - 1).parameters.get("document_and_page"));

        // an external link opens only when the reader tapped a link; a scripted redirect is blocked
        WebViewClient client = shadowOf(web).getWebViewClient();
        String external = "texteritymodule://external/http://www.example.com/gardens";
        // Both calls return true, so the WebView never loads the external link itself, whether or
        // not a screen starts.
        assertTrue(client.shouldOverrideUrlLoading(web, external));
        // peekNextStartedActivity leaves the queue as it is. Null shows that the scripted load
        // started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // An anchor hit-test result with the link is what a tap on that link reports.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, external));
        assertTrue(client.shouldOverrideUrlLoading(web, external));
        nextStarted(BrowserActivity.class);
        // with the module's page label it is tracked as an ad
        events = FlurryAgent.getLoggedEvents();
        assertEquals("Clicked Ad for Module", events.get(events.size() - 1).name);
        assertEquals("http://www.example.com/gardens", ReaderSteps.app().getBrowserUrl());

        // in landscape a slideshow is loaded without its ad
        RuntimeEnvironment.setQualifiers("+land");
        ModuleActivity turned = Robolectric.buildActivity(ModuleActivity.class, intent).setup().get();
        assertEquals(url + "&platform=android&ad=false",
                shadowOf((WebView) turned.findViewById(R.id.module_web_view)).getLastLoadedUrl());
    }
}
