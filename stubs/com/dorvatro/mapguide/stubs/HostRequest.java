/*
 * Host stand-in: the request object a WebView hands its client for each load, which Robolectric's
 * WebView never makes because the page never loads by itself.
 */
package com.dorvatro.mapguide.stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

public final class HostRequest implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final boolean mainFrame;

    public HostRequest(String url, String method, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.method = method;
        this.mainFrame = mainFrame;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
