/*
 * Host stand-in: starts the app in Robolectric, the app's host here. It builds MainActivity
 * (create, start, resume), passes the page start to the WebView's client as the WebView would,
 * requests the start page through the client, prints what it got, and finishes the activity.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dorvatro.mapguide.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvatro.mapguide.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        String url = web.getUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        WebResourceResponse page = client.shouldInterceptRequest(web, new HostRequest(url, "GET", true));
        System.out.println("loaded: " + url);
        System.out.println("start page: " + page.getStatusCode() + " " + page.getMimeType());
        for (String name : new String[] {"KpsAndroid", "KpsContentNative", "KpsPanoramaNative"}) {
            System.out.println("interface " + name + ": " + shadowOf(web).getJavascriptInterface(name).getClass().getName());
        }
        app.get().finish();
        app.pause().stop().destroy();
    }
}
