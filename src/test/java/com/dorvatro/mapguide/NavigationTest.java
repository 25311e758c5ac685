/*
 * Drives the app's WebViewClient and WebChromeClient with hand-made requests under Robolectric to
 * check which URLs stay in the WebView, which are intercepted, and when an external browser is
 * started. Origin URLs load in place. An https link in the main frame becomes a browsable
 * ACTION_VIEW intent, while plain http, intent: and external sub-frame links are intercepted
 * without starting anything. Popups are made only on a user gesture, and their external link goes
 * to the browser before the popup is destroyed.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvatro.mapguide.stubs.HostRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Field initialisers run once per test, because JUnit makes a new instance for each test
     * method, so every test gets its own activity, WebView and client.
     */
    private final MainActivity activity = App.launch().get();
    private final WebView web = App.web(activity);
    private final WebViewClient client = App.client(web);

    /**
     * Every request is a GET that is not a redirect and has no gesture, so only the URL and the
     * frame flag vary between calls.
     */
    private boolean override(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(web, new HostRequest(url, "GET", mainFrame));
    }

    @Test
    public void routesLocalExternalAndOtherUrls() {
        assertFalse(override(App.ORIGIN + "/en/", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(override("https://www.partner-link.example/a", true));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.partner-link.example/a", browser.getDataString());

        assertTrue(override("http://www.partner-link.example/a", true));
        assertTrue(override("intent://x#Intent;end", true));
        assertFalse(override(App.ORIGIN + "/frame.html", false));
        assertTrue(override("https://www.partner-link.example/frame", false));
        // Robolectric hands out one started intent per call, so null here means that none of the
        // three intercepted URLs above started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsAToastWhenNoBrowserTakesTheLink() {
        // Makes startActivity throw when nothing resolves the intent, so the link is still
        // intercepted but the no_browser toast is shown instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(override("https://www.partner-link.example/a", true));
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensPopupsOnlyOnAUserGestureAndRoutesTheirUrl() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // With isUserGesture false, onCreateWindow refuses and no popup is made.
        assertFalse(chrome.onCreateWindow(web, false, false, Message.obtain()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The result message carries the transport in obj; the chrome client puts the new popup
        // WebView into it and returns true.
        Message result = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(web, false, true, result));
        WebView popup = transport.getWebView();
        assertTrue(App.client(popup).shouldOverrideUrlLoading(popup,
                new HostRequest("https://www.partner-link.example/p", "GET", false)));
        assertEquals("https://www.partner-link.example/p", shadowOf(activity).getNextStartedActivity().getDataString());
        // The popup is only a carrier for the link, so once its URL has been handed to the browser
        // it is destroyed.
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }
}
