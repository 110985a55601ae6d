/*
 * Checks the in-app browser from the outside. A banner tap starts BrowserActivity with the ad's
 * URL, links tapped in the page load in place, and the back, forward and close buttons work. A
 * second test opens BrowserActivity from view intents and shows that web addresses load, mail
 * addresses go to a mail app, and any other scheme closes the screen. Each step reads the
 * WebView's shadow for the URL it last loaded.
 */
package com.lorsavia.android.Whistler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.widgets.AdvertisementView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class BrowserActivityTest extends AppHost {

    @Test
    public void bannerTapOpensItsUrlAndTheButtonsGoBackForwardAndClose() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        AdvertisementView banner = tabs.getAdView();
        // The advertisement arrives asynchronously, so the banner has no URL to read until it is
        // loaded.
        assertTrue(waitFor(() -> banner.getAdvertisement() != null));
        String adUrl = banner.getAdvertisement().getUrl();

        banner.performClick();

        // Robolectric records a started activity without running it, so the test takes the
        // recorded intent and builds BrowserActivity from it itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.browser_view);
        assertEquals("http://www.example.com/offer?ad=phone", adUrl);
        assertEquals(adUrl, shadowOf(web).getLastLoadedUrl());

        // a tapped link loads in place and becomes the browser's URL
        String story = "http://www.example.com/offer/story.html";
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, story));
        // Returning true means the client handled the load itself, and it loaded the link into the
        // same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, story));
        assertEquals(story, shadowOf(web).getLastLoadedUrl());
        assertEquals(story, ((LorsaviaApplication) app).getBrowserUrl());

        // the WebView's history holds both pages
        shadowOf(web).pushEntryToHistory(adUrl);
        // The shadow's back and forward move through this pushed list. The first back goes from
        // story to adUrl, the second stays on adUrl because no earlier entry exists, and forward
        // returns to story.
        shadowOf(web).pushEntryToHistory(story);
        browser.findViewById(R.id.back_button).performClick();
        assertEquals(adUrl, web.getUrl());
        browser.findViewById(R.id.back_button).performClick();
        assertEquals(adUrl, web.getUrl());
        browser.findViewById(R.id.forward_button).performClick();
        assertEquals(story, web.getUrl());
        // Back and forward leave the screen open; only close finishes it.
        assertFalse(browser.isFinishing());

        browser.findViewById(R.id.close_button).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void appBrowserLinksOpenWebAndMailAddressesOnly() {
        // encoded as the app writes its links, with the app_browser scheme
        BrowserActivity page = open(link("http://www.example.com/search?q=spring+gardens&page=2"));
        assertEquals("http://www.example.com/search?q=spring+gardens&page=2", loaded(page));
        assertFalse(page.isFinishing());

        // A bare whistlerbrowser URI with a host and path is also loaded as a plain http page.
        assertEquals("http://www.example.com/plain", loaded(open(Uri.parse("whistlerbrowser://www.example.com/plain"))));

        BrowserActivity other = open(link("ftp://www.example.com/file.txt"));
        assertTrue(other.isFinishing());
        // Besides finishing, the ftp link starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        BrowserActivity mail = open(link("mailto:editor@example.com"));
        assertTrue(mail.isFinishing());
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:editor@example.com", sent.getDataString());
    }

    /** A link as BrowserActivity.buildAnchor writes it into the app's text. */
    private static Uri link(String url) {
        // The anchor HTML is parsed as TextView text would be, and the first URLSpan is taken, so
        // the Uri is the one a tap on the link would open.
        Spanned anchor = Html.fromHtml(BrowserActivity.buildAnchor(url, "link"));
        return Uri.parse(anchor.getSpans(0, anchor.length(), URLSpan.class)[0].getURL());
    }

    private BrowserActivity open(Uri data) {
        Intent view = new Intent(Intent.ACTION_VIEW, data);
        // The intent must resolve to BrowserActivity through the manifest's filters before the
        // activity is built directly.
        assertEquals(BrowserActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(BrowserActivity.class, view).setup().get();
    }

    private static String loaded(BrowserActivity browser) {
        // Returns the URL most recently passed to the browser WebView's load, or null if nothing
        // has loaded.
        return shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl();
    }
}
