/*
 * Checks what the activity shows when the start page cannot load. A failed main-frame load adds a
 * single overlay holding a message and a Retry button, which reloads the page and goes away only
 * once the origin's page finishes. When the render process dies, the WebView and its bridges are
 * torn down and the overlay is left alone. Retry then builds a new WebView with new bridges.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dorvatro.mapguide.stubs.HostRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadFailureTest {
    private final MainActivity activity = App.launch().get();
    private final ViewGroup root = App.root(activity);
    private final WebView web = App.web(activity);

    /**
     * The overlay is added above the WebView as the root's last child, so a WebView in that place
     * means no overlay is showing.
     */
    private ViewGroup overlay() {
        Object last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof WebView ? null : (ViewGroup) last;
    }

    @Test
    public void showsOneOverlayOnMainFrameErrorsAndRetryReloads() {
        // A failing subresource such as app.js is not a main-frame error, so it shows nothing.
        App.client(web).onReceivedError(web, new HostRequest(App.ORIGIN + "/app.js", "GET", false), null);
        assertNull(overlay());
        App.client(web).onReceivedError(web, new HostRequest(App.ORIGIN + "/", "GET", true), null);
        // The SSL error is cancelled rather than allowed. Even following a main-frame error, it
        // leaves one overlay, so the root holds two children, the WebView and the overlay.
        boolean[] cancelled = {false};
        App.client(web).onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, App.ORIGIN + "/"));
        assertTrue(cancelled[0]);
        assertEquals(2, root.getChildCount());
        assertEquals(activity.getString(R.string.load_failed), ((TextView) overlay().getChildAt(0)).getText().toString());
        Button retry = (Button) overlay().getChildAt(1);
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());
        retry.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A page finishing at another origin leaves the overlay in place; only the origin's own
        // page removes it.
        App.client(web).onPageFinished(web, "https://example.org/");
        assertEquals(2, root.getChildCount());
        App.client(web).onPageFinished(web, App.ORIGIN + "/");
        assertNull(overlay());
    }

    @Test
    public void rebuildsTheViewAndBridgesAfterTheRenderProcessDies() {
        ContentBridge content = (ContentBridge) shadowOf(web).getJavascriptInterface("KpsContentNative");
        PanoramaBridge panorama = (PanoramaBridge) shadowOf(web).getJavascriptInterface("KpsPanoramaNative");
        App.started(activity);
        // Returning true tells the WebView that the app handled the dead renderer itself.
        assertTrue(App.client(web).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(shadowOf(web).getJavascriptInterface("KpsContentNative"));
        assertNull(shadowOf(web).getJavascriptInterface("KpsPanoramaNative"));
        // Submissions to the old bridges after teardown must send no script, so the last evaluated
        // script stays unchanged.
        String lastScript = App.script(web);
        content.submit("0123456789abcdef0123456789abcdef", "catalog", "{}");
        panorama.submit("0123456789abcdef0123456789abcdef", "read", "{}");
        App.idle();
        assertEquals(lastScript, App.script(web));
        // The destroyed WebView has left the root, so the overlay is its only child.
        assertEquals(1, root.getChildCount());
        assertEquals(activity.getString(R.string.load_failed), ((TextView) overlay().getChildAt(0)).getText().toString());

        ((Button) overlay().getChildAt(1)).performClick();
        // Retry puts a new WebView in place that loads the start page and has its own new bridge
        // instances.
        WebView rebuilt = App.web(activity);
        assertNotSame(web, rebuilt);
        assertEquals(App.ORIGIN + "/", shadowOf(rebuilt).getLastLoadedUrl());
        assertNotSame(content, shadowOf(rebuilt).getJavascriptInterface("KpsContentNative"));
        assertNotSame(panorama, shadowOf(rebuilt).getJavascriptInterface("KpsPanoramaNative"));
    }
}
