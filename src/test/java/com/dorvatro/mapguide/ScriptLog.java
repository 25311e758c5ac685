/*
 * A Robolectric WebView shadow that appends every script passed to evaluateJavascript to one
 * static, thread-safe list before the normal shadow handles it, so tests can see scripts that a
 * later call would have replaced.
 */
package com.dorvatro.mapguide;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates, since ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    /**
     * Static, so it collects from all WebViews in the process; nothing in this class clears it.
     */
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded before super runs, so the usual shadow behaviour and the callback
        // are left unchanged.
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
