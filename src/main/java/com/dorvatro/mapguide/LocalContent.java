/*
 * Answers every WebView resource request handed to intercept from the APK assets under "game/".
 * NavigationPolicy.local rejects foreign URLs with 403. A path NavigationPolicy.assetPath cannot
 * map, or a method other than GET, gets 503, and a missing asset gets 404. Anything else is
 * streamed with a MIME type taken from the file extension. intercept never returns null, so the
 * WebView never loads such a request itself.
 */
package com.dorvatro.mapguide;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Serves bundled game assets to the WebView and rejects every other request. */
final class LocalContent {
    private final AssetManager assets;

    LocalContent(AssetManager assets) {
        this.assets = assets;
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        // The whole URL string is checked before the path is looked at.
        if (!NavigationPolicy.local(request.getUrl().toString())) return error(403, "Forbidden");
        // assetPath receives the still-encoded path, with percent escapes unchanged; null means no
        // asset applies.
        String path = NavigationPolicy.assetPath(request.getUrl().getEncodedPath());
        if (path == null || !"GET".equals(request.getMethod())) {
            return error(503, "Local-only test build");
        }
        try {
            Map<String, String> headers = new HashMap<>();
            // no-cache makes the WebView revalidate instead of reusing a stored copy, and nosniff
            // keeps it from guessing a type other than the declared one.
            headers.put("Cache-Control", "no-cache");
            headers.put("X-Content-Type-Options", "nosniff");
            // assets.open throws IOException for a missing file, which becomes the 404 below.
            return new WebResourceResponse(mime(path), "UTF-8", 200, "OK", headers,
                    assets.open("game/" + path));
        } catch (IOException e) {
            return error(404, "Not Found");
        }
    }

    /**
     * The plain-text body repeats the reason, so error(404, "Not Found") returns a body of "Not
     * Found".
     */
    static WebResourceResponse error(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                new HashMap<>(), new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }

    private static String mime(String path) {
        // Matches the text after the last dot, case-sensitively. With no dot, lastIndexOf returns
        // -1 and the whole path is matched, so "README" and "logo.PNG" both fall to octet-stream.
        switch (path.substring(path.lastIndexOf('.') + 1)) {
            case "js":
            case "mjs":
                return "application/javascript";
            case "css":
                return "text/css";
            case "html":
                return "text/html";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "webp":
                return "image/webp";
            case "svg":
                return "image/svg+xml";
            case "mp3":
                return "audio/mpeg";
            case "ttf":
                return "font/ttf";
            case "woff2":
                return "font/woff2";
            case "ico":
                return "image/x-icon";
            case "xml":
                return "application/xml";
            default:
                return "application/octet-stream";
        }
    }
}
