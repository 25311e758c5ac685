/*
 * Checks that activity lifecycle calls reach the page, the WebView and the panorama bridge.
 * Pausing dispatches kps-android-pause, pauses the WebView and cancels requests made while paused.
 * Resuming sends kps-android-resume, and destroying the activity destroys the WebView and removes
 * all three bridges.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * A 32-digit hex id in the same form App.newId produces, so the bridge accepts it as a request
     * id.
     */
    private static final String READ = "0123456789abcdef0123456789abcdef";

    @Test
    public void pauseAndResumeReachThePageAndThePanoramaBridgeAndDestroyReleasesAll() throws Exception {
        ActivityController<MainActivity> app = App.launch();
        WebView web = App.started(app.get());
        PanoramaBridge panorama = (PanoramaBridge) shadowOf(web).getJavascriptInterface("KpsPanoramaNative");

        app.pause();
        assertEquals("window.dispatchEvent(new Event('kps-android-pause'))", App.script(web));
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // A request made while paused is still answered, with an E_CANCELLED error instead of a
        // result.
        panorama.submit(READ, "activateReady", "{}");
        App.idle();
        assertTrue(App.script(web).contains("E_CANCELLED"));

        app.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertEquals("window.dispatchEvent(new Event('kps-android-resume'))", App.script(web));

        // Destroy has to follow pause and stop for the controller, and it leaves none of the
        // bridge names registered on the WebView.
        app.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(shadowOf(web).getJavascriptInterface("KpsAndroid"));
        assertNull(shadowOf(web).getJavascriptInterface("KpsContentNative"));
        assertNull(shadowOf(web).getJavascriptInterface("KpsPanoramaNative"));
    }
}
