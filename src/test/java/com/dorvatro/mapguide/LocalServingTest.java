/*
 * Checks how the WebView client answers requests itself instead of going to the network. Each
 * request is a sub-frame request through shouldInterceptRequest. A GET for a packaged asset at the
 * origin is served with its mime type and no-cache, and a missing asset gets 404 with a Not Found
 * body. Another host or port is refused with 403, while API paths, an encoded dot-dot segment and
 * non-GET methods get 503.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dorvatro.mapguide.stubs.HostRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServingTest {
    private final WebView web = App.web(App.launch().get());

    private WebResourceResponse request(String url, String method) {
        return App.client(web).shouldInterceptRequest(web, new HostRequest(url, method, false));
    }

    @Test
    public void servesAssetsAndRefusesEverythingElse() throws Exception {
        WebResourceResponse page = request(App.ORIGIN + "/index.html", "GET");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        // The body is the packaged HTML itself, read fully as UTF-8.
        assertEquals(true, new String(page.getData().readAllBytes(), "UTF-8").contains("<html"));

        assertEquals(403, request("https://example.org/index.html", "GET").getStatusCode());
        // The same host on port 8443 counts as a different origin and is refused like a foreign
        // host.
        assertEquals(403, request(App.ORIGIN + ":8443/", "GET").getStatusCode());
        assertEquals(503, request(App.ORIGIN + "/api/places", "GET").getStatusCode());
        // The encoded %2e%2e segment is refused instead of being resolved to a path outside /en/.
        assertEquals(503, request(App.ORIGIN + "/en/%2e%2e/x", "GET").getStatusCode());
        assertEquals(503, request(App.ORIGIN + "/", "POST").getStatusCode());
        WebResourceResponse missing = request(App.ORIGIN + "/missing.js", "GET");
        assertEquals(404, missing.getStatusCode());
        assertEquals("Not Found", new String(missing.getData().readAllBytes(), "UTF-8"));
    }
}
