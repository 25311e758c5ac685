/*
 * Checks that the last page is remembered across launches. A visited origin URL, a finished page
 * and the URL held at pause are each stored, an off-origin URL is not, and a stored path that
 * climbs out with .. falls back to the root. reopened starts a fresh activity and reads the first
 * URL its WebView loaded.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageMemoryTest {
    private static String reopened() {
        return shadowOf(App.web(App.launch().get())).getLastLoadedUrl();
    }

    @Test
    public void remembersVisitedFinishedAndPausedPages() {
        ActivityController<MainActivity> app = App.launch();
        WebView web = App.web(app.get());
        App.client(web).doUpdateVisitedHistory(web, App.ORIGIN + "/en/places/lions/", false);
        // An off-origin URL leaves the stored page unchanged, as the next assertion shows.
        App.client(web).doUpdateVisitedHistory(web, "https://example.org/elsewhere/", false);
        assertEquals(App.ORIGIN + "/en/places/lions/", reopened());

        App.client(web).onPageFinished(web, App.ORIGIN + "/km/");
        assertEquals(App.ORIGIN + "/km/", reopened());

        web.loadUrl(App.ORIGIN + "/intro/map.html");
        // Pausing stores whatever URL the WebView holds at that moment.
        app.pause();
        assertEquals(App.ORIGIN + "/intro/map.html", reopened());
    }

    @Test
    public void fallsBackToTheRootForAStoredPathAssetPathRefuses() {
        MainActivity activity = App.launch().get();
        // commit writes at once, so the next launch reads this path.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("page", "/../x").commit();
        assertEquals(App.ORIGIN + "/", reopened());
    }
}
