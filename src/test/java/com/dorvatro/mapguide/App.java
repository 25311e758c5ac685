package com.dorvatro.mapguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as Robolectric builds it, doing the WebView's part by hand. */
final class App {
    static final String ORIGIN = NavigationPolicy.ORIGIN;

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The current WebView; after a Retry it stands above the overlay until its page finishes. */
    static WebView web(MainActivity activity) {
        ViewGroup root = root(activity);
        for (int index = 0; index < root.getChildCount(); index++) {
            if (root.getChildAt(index) instanceof WebView) return (WebView) root.getChildAt(index);
        }
        return null;
    }

    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** Starts the loaded page as the WebView would, so the bridges take requests from it. */
    static WebView started(MainActivity activity) {
        WebView web = web(activity);
        client(web).onPageStarted(web, web.getUrl(), null);
        return web;
    }

    static String script(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private App() {}
}
