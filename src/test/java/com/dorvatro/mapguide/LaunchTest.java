/*
 * Checks a fresh launch. The start page at the origin is loaded, the three bridges are registered
 * under their page names, and a main-frame GET for the root is answered locally with a 200 HTML
 * response.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dorvatro.mapguide.stubs.HostRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsRegistersBridgesAndServesTheStartPage() {
        // The page and the bridges are already in place when setup returns, before any page has
        // started.
        WebView web = App.web(App.launch().get());
        assertEquals(App.ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("KpsAndroid") != null);
        assertTrue(shadowOf(web).getJavascriptInterface("KpsContentNative") instanceof ContentBridge);
        assertTrue(shadowOf(web).getJavascriptInterface("KpsPanoramaNative") instanceof PanoramaBridge);
        // The request is built as a main-frame GET, as the WebView would issue it for navigation.
        WebResourceResponse page = App.client(web).shouldInterceptRequest(web,
                new HostRequest(App.ORIGIN + "/", "GET", true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
    }
}
