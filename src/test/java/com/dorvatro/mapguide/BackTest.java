/*
 * Checks how a back press is shared between the page's own handler, the WebView's history and the
 * activity. Each test calls onBackPressed and then feeds the page's answer into the JavaScript
 * callback that the press left on the WebView. It then reads the outcome from the shadow's last
 * loaded URL, its goBack count or whether the activity is finishing.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private final MainActivity activity = App.launch().get();
    private final WebView web = App.web(activity);

    /**
     * The press has to come first, because it evaluates the script whose callback pageAnswer is
     * then given to.
     */
    private void back(String pageAnswer) {
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void thePageConsumesBackWhenItsHandlerSaysTrue() {
        // An answer of "true" means the page dealt with back itself, so nothing new loads and the
        // URL stays the start page from launch.
        back("true");
        assertFalse(activity.isFinishing());
        assertEquals(App.ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void staticPagesGoBackInHistoryOrToTheirLanguageHome() {
        // Both "null" and "false" count as not handled. With no history, a place page falls back
        // to its language home (/km/places/otres/ goes to /km/), and a page outside a language
        // folder goes to the root.
        web.loadUrl(App.ORIGIN + "/km/places/otres/");
        back("null");
        assertEquals(App.ORIGIN + "/km/", shadowOf(web).getLastLoadedUrl());
        web.loadUrl(App.ORIGIN + "/intro/start.html");
        back("false");
        assertEquals(App.ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
        web.loadUrl(App.ORIGIN + "/en/places/lions/");
        // Once history exists, goBack is used once instead of loading a home page.
        shadowOf(web).setCanGoBack(true);
        back("null");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherPagesLeaveBackToTheActivity() {
        // A language home with nothing behind it lets the press close the activity.
        web.loadUrl(App.ORIGIN + "/en/");
        back("null");
        assertTrue(activity.isFinishing());
    }
}
