/*
 * Holds the URL and name rules the app uses for navigation and file names. local and external
 * split https URLs into the app origin and other sites, assetPath turns a URL path into an asset
 * name, filename checks export names against their MIME type, and staticPageHome picks the home
 * page used when Back is pressed. Parse failures give false or null rather than throwing.
 */
package com.dorvatro.mapguide;

import java.net.URI;

public final class NavigationPolicy {
    public static final String HOST = "appassets.androidplatform.net";
    public static final String ORIGIN = "https://" + HOST;

    private NavigationPolicy() {
    }

    /**
     * The host must match exactly, there must be no user info, and the port must be absent or 443;
     * e.g. port 8443 is not local. Null or malformed input throws and yields false.
     */
    public static boolean local(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme())
                    && HOST.equals(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Any https URL with a host, without user info, that is not local; http and custom schemes
     * give false.
     */
    public static boolean external(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && !local(raw);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rejects traversal, backslashes, percent escapes, doubled slashes, NUL characters and /api/
     * paths. A trailing slash maps to an index file, e.g. "/" gives "index.html" and "/en/" gives
     * "en/index.html".
     */
    public static String assetPath(String path) {
        if (path == null
                || !path.startsWith("/")
                || path.contains("..")
                || path.contains("\\")
                || path.contains("%")
                || path.contains("//")
                || path.startsWith("/api/")
                || path.indexOf(0) >= 0) {
            return null;
        }
        String asset = path.substring(1);
        if (asset.endsWith("/") || asset.isEmpty()) asset += "index.html";
        return asset;
    }

    /**
     * Allows 1 to 80 characters from letters, digits, '-' and '_', then an extension that matches
     * the MIME type, e.g. "card.png" with image/webp fails.
     */
    public static boolean filename(String name, String format) {
        return name != null
                && name.matches("[-a-zA-Z0-9_]{1,80}\\.(png|webp)")
                && ("image/png".equals(format) && name.endsWith(".png")
                || "image/webp".equals(format) && name.endsWith(".webp"));
    }

    public static String staticPageHome(String rawUrl) {
        if (!local(rawUrl)) return null;
        try {
            String path = new URI(rawUrl).getPath();
            // "/places/" may appear anywhere in the path, but "/intro/" must be at the start; e.g.
            // "/en/places/x" gives "/en/" and "/places/x" gives "/".
            if (!(path.contains("/places/") || path.startsWith("/intro/"))) return null;
            return path.startsWith("/en/") ? "/en/" : path.startsWith("/km/") ? "/km/" : "/";
        } catch (Exception ignored) {
            return null;
        }
    }
}
