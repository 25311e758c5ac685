package com.dorvatro.mapguide;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as Robolectric builds it, doing the WebView's part by hand. */
final class App {
    static final String ORIGIN = NavigationPolicy.ORIGIN;

    static final String CONTENT = "__kpsContentNativeResult";
    static final String PANORAMA = "__kpsPanoramaNativeResult";
    private static int ids;

    static ActivityController<MainActivity> launch() {
        ScriptLog.SCRIPTS.clear();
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

    static String newId() {
        return String.format(Locale.ROOT, "%032x", ++ids);
    }

    /** Every reply the page has been given under id through the hook window.<hook>(id, json). */
    static List<JSONObject> replies(String hook, String id) throws Exception {
        String prefix = "window." + hook + "&&window." + hook + "(" + JSONObject.quote(id) + ",";
        List<JSONObject> result = new ArrayList<>();
        synchronized (ScriptLog.SCRIPTS) {
            for (String script : ScriptLog.SCRIPTS) {
                if (script.startsWith(prefix)) {
                    result.add(new JSONObject(new JSONArray("[" + script.substring(prefix.length(),
                            script.length() - 2) + "]").getString(0)));
                }
            }
        }
        return result;
    }

    /** Runs the main looper until the reply under id arrives. */
    static JSONObject await(String hook, String id) throws Exception {
        if (!idleUntil(() -> !replies(hook, id).isEmpty())) throw new AssertionError("No reply for " + id);
        return replies(hook, id).get(0);
    }

    /** Runs the main looper until done holds, for up to 30 seconds; returns whether it held. */
    static boolean idleUntil(Condition done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (done.holds()) return true;
        }
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Submits one request as the page does and waits for its reply. */
    static JSONObject call(Bridge bridge, String hook, String operation, Object payload) throws Exception {
        String id = newId();
        bridge.submit(id, operation, payload.toString());
        return await(hook, id);
    }

    /** A native bridge's submit, as the page calls it. */
    interface Bridge {
        void submit(String id, String operation, String payload);
    }

    /** A solid WebP image, made as NATIVE graphics makes it. */
    static byte[] webp(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, bytes);
        return bytes.toByteArray();
    }

    static JSONObject of(String... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) object.put(pairs[index], pairs[index + 1]);
        return object;
    }

    /** A fetch payload: the kind, and the expected hash and size when bytes are given. */
    static JSONObject fetch(String kind, byte[] expected) throws Exception {
        JSONObject payload = new JSONObject().put("kind", kind);
        if (expected != null) {
            payload.put("expected", new JSONObject().put("sha256", ContentHash.hex(expected)).put("bytes", expected.length));
        }
        return payload;
    }

    private App() {}
}
