/*
 * Hosts the whole app in one full-screen WebView that is restricted to a single local origin, with
 * a failure overlay placed on top when loading goes wrong. createWebView builds the view, its
 * native bridges, the fold observer and the request routing, and it reopens the last remembered
 * page. It runs once from onCreate and again from Retry after the render process dies. Lifecycle
 * callbacks forward pause, resume, start and stop to the page, the panorama bridge and the fold
 * observer. The page reaches native code through "KpsAndroid", and export results come back to it
 * as JavaScript callbacks.
 */
package com.dorvatro.mapguide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * The web, folds and bridge fields are null between a render-process crash and the next
 * createWebView, so every use checks them first.
 */
public final class MainActivity extends Activity {
    private FrameLayout root;
    private WebView web;
    private LinearLayout failure;
    private FoldWindowObserver folds;
    private DocumentExport exporter;
    private ContentBridge contentBridge;
    private PanoramaBridge panoramaBridge;
    /**
     * Records whether the activity sits between onStart and onStop, so that a fold observer made
     * by a later createWebView is started only while the activity is visible.
     */
    private boolean started;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(Color.rgb(23, 75, 72));
        getWindow().setNavigationBarColor(Color.rgb(23, 75, 72));
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(23, 75, 72));
        setContentView(root);
        // The export result goes back only if the page is still local; JSONObject.quote turns each
        // argument into an escaped JavaScript string literal, so quotes in an id cannot break the
        // script.
        exporter = new DocumentExport(this, (id, status) -> {
            if (web != null && NavigationPolicy.local(web.getUrl())) {
                web.evaluateJavascript(
                        "window.__kpsAndroidExportResult&&window.__kpsAndroidExportResult("
                                + JSONObject.quote(id)
                                + ","
                                + JSONObject.quote(status)
                                + ");",
                        null);
            }
        });
        createWebView();
    }

    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(23, 75, 72));
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        // Network loads are blocked for pages and for service workers, so content can only arrive
        // through the shouldInterceptRequest response.
        settings.setBlockNetworkLoads(true);
        ServiceWorkerController.getInstance().getServiceWorkerWebSettings()
                .setBlockNetworkLoads(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Remote debugging follows the debuggable flag in the manifest.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web.addJavascriptInterface(new Bridge(), "KpsAndroid");
        LocalContent content = new LocalContent(getAssets());
        // The suppliers hand the bridges the current web field, which is null after a crash.
        contentBridge = new ContentBridge(web, new File(getFilesDir(), "content-v1"), () -> web);
        web.addJavascriptInterface(contentBridge, "KpsContentNative");
        panoramaBridge = new PanoramaBridge(web, new File(getFilesDir(), "panorama-v1"), () -> web);
        web.addJavascriptInterface(panoramaBridge, "KpsPanoramaNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Callbacks from a view that has already been replaced are ignored.
                if (view == web) {
                    if (contentBridge != null) contentBridge.pageStarted(url);
                    if (panoramaBridge != null) panoramaBridge.pageStarted(url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Every request goes through LocalContent; a null response lets WebView handle the
                // request itself, and with network loads blocked that request fails.
                return content.intercept(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return route(request.getUrl().toString(), request.isForMainFrame());
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                rememberPage(url);
            }

            // A local page that finishes loading removes a failure overlay left from earlier,
            // which is how Retry clears it.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (NavigationPolicy.local(url)) {
                    rememberPage(url);
                    if (failure != null) {
                        root.removeView(failure);
                        failure = null;
                    }
                }
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; only a failed main document shows the overlay.
                if (request.isForMainFrame()) showFailure();
            }

            @Override
            public void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                // The certificate error is always rejected and never bypassed.
                handler.cancel();
                showFailure();
            }

            // Returning true keeps the app process alive. The dead view cannot be reused, so its
            // bridges are closed, the view is destroyed, the observer tied to it is disposed, and
            // the overlay is shown; Retry then builds everything again.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                retirePanoramaBridge(view);
                retireContentBridge(view);
                root.removeView(view);
                view.destroy();
                web = null;
                if (folds != null) {
                    folds.dispose();
                    folds = null;
                }
                showFailure();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean dialog,
                    boolean user,
                    Message result) {
                // Returning false refuses windows that were not opened by a user gesture.
                if (!user) return false;
                // A throwaway view only catches the popup's first URL and routes it.
                WebView temporary = new WebView(MainActivity.this);
                temporary.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, WebResourceRequest request) {
                        // The popup URL is always treated as main-frame navigation: a local URL
                        // gets no navigation here, an external https URL opens in a browser, and
                        // anything else is dropped.
                        route(request.getUrl().toString(), true);
                        temporary.destroy();
                        return true;
                    }
                });
                // A popup closed before it navigates is destroyed here instead.
                temporary.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        window.destroy();
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(temporary);
                result.sendToTarget();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
        });
        // A fold observer is created for each WebView; onStart may already have run before a
        // rebuild, hence the started check.
        folds = new FoldWindowObserver(this, root, web);
        if (started) folds.start();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String page = preferences.getString("page", "/");
        // A stored page that fails assetPath falls back to the root page, e.g. "/../x" loads
        // ORIGIN + "/".
        if (NavigationPolicy.assetPath(page) == null) page = "/";
        web.loadUrl(NavigationPolicy.ORIGIN + page);
    }

    /**
     * Only local URLs whose path passes assetPath are saved, e.g. ".../en/places/x/" stores
     * "/en/places/x/".
     */
    private void rememberPage(String url) {
        if (!NavigationPolicy.local(url)) return;
        String path = Uri.parse(url).getPath();
        if (NavigationPolicy.assetPath(path) != null) {
            getPreferences(MODE_PRIVATE).edit().putString("page", path).apply();
        }
    }

    /**
     * Returns true to stop the WebView from loading. Subframes may load only local URLs.
     * Main-frame local URLs load in place, external https URLs are handed to a browsable activity,
     * and any other scheme is dropped.
     */
    private boolean route(String raw, boolean mainFrame) {
        if (!mainFrame) return !NavigationPolicy.local(raw);
        if (NavigationPolicy.local(raw)) return false;
        if (NavigationPolicy.external(raw)) {
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                                .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return true;
    }

    private void showFailure() {
        // At most one overlay exists; repeated errors do not stack views.
        if (failure != null) return;
        failure = new LinearLayout(this);
        failure.setOrientation(LinearLayout.VERTICAL);
        failure.setGravity(Gravity.CENTER);
        failure.setPadding(24, 24, 24, 24);
        failure.setBackgroundColor(Color.rgb(247, 239, 214));
        TextView text = new TextView(this);
        text.setText(R.string.load_failed);
        text.setTextSize(18);
        failure.addView(text);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setMinHeight(48);
        failure.addView(retry);
        retry.setOnClickListener(
                view -> {
                    // Reload is not possible after a crash because the view was destroyed and web
                    // is null, so a fresh view is built.
                    if (web == null) createWebView();
                    else web.reload();
                });
        root.addView(failure, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        if (web == null) {
            super.onBackPressed();
            return;
        }
        // The script returns true when a panorama is open, after sending it a cancelable back
        // event; otherwise it returns whatever the page's own back handler returns, or null if the
        // page has none.
        String interceptPanorama =
                "(function(){if(document.querySelector('[data-panorama-open=\"true\"]')){"
                        + "window.dispatchEvent(new Event('kps-panorama-back',{cancelable:true}));return true;}"
                        + "return window.__kpsAndroidBack?window.__kpsAndroidBack():null;})()";
        web.evaluateJavascript(
                interceptPanorama,
                value -> {
            // evaluateJavascript delivers the result as JSON text, so only a literal true from the
            // page consumes the back press.
            if ("true".equals(value)) return;
            // Static place and intro pages go back in history, or go to their language home if
            // there is no history; other pages let the activity handle back as usual.
            String home = NavigationPolicy.staticPageHome(web.getUrl());
            if (home != null) {
                if (web.canGoBack()) web.goBack();
                else web.loadUrl(NavigationPolicy.ORIGIN + home);
            } else super.onBackPressed();
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (folds != null) folds.start();
    }

    @Override
    protected void onStop() {
        started = false;
        if (folds != null) folds.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The panorama is paused and the page is notified before web.onPause, so the page can
        // still react to the pause.
        if (panoramaBridge != null) panoramaBridge.pause();
        if (web != null) {
            // Saving on pause keeps the current page even if the process is later killed.
            rememberPage(web.getUrl());
            web.evaluateJavascript(
                    "window.dispatchEvent(new Event('kps-android-pause'))", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            // The WebView resumes first, so the panorama and the resume event reach a running
            // page.
            web.onResume();
            if (panoramaBridge != null) panoramaBridge.resume();
            web.evaluateJavascript(
                    "window.dispatchEvent(new Event('kps-android-resume'))", null);
        }
    }

    /**
     * Removes the JavaScript name before closing the bridge, so the page can no longer call a
     * closed object; the null field also makes a second call do nothing.
     */
    private void retirePanoramaBridge(WebView retiring) {
        if (panoramaBridge == null) return;
        retiring.removeJavascriptInterface("KpsPanoramaNative");
        panoramaBridge.close();
        panoramaBridge = null;
    }

    private void retireContentBridge(WebView retiring) {
        if (contentBridge == null) return;
        retiring.removeJavascriptInterface("KpsContentNative");
        contentBridge.close();
        contentBridge = null;
    }

    @Override
    protected void onDestroy() {
        if (folds != null) folds.dispose();
        if (web != null) {
            retirePanoramaBridge(web);
            retireContentBridge(web);
            web.removeJavascriptInterface("KpsAndroid");
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only results for the export request code are passed on to the exporter.
        if (request == DocumentExport.REQUEST) exporter.finish(result, data);
    }

    private final class Bridge {
        @JavascriptInterface
        public void savePostcard(
                String id, String mime, String base64, String filename) {
            // JavascriptInterface methods run on a WebView background thread, so the work moves to
            // the UI thread before the WebView is read. The local-page check is made again there,
            // because the page may have navigated in the meantime.
            runOnUiThread(
                    () -> {
                if (web == null || !NavigationPolicy.local(web.getUrl())) return;
                exporter.begin(id, mime, base64, filename);
                    });
        }
    }
}
