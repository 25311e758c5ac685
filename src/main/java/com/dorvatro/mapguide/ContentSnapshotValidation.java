/*
 * Checks a places snapshot against a fixed schema: exactly the eighteen known place IDs, each with
 * localized copy in three locales and up to eight related items, and external links restricted to
 * one https host. validate walks places, related items and locale copy in turn, throwing on the
 * first violation. It returns the set of every photo asset hash the snapshot references, from
 * places and related items alike.
 */
package com.dorvatro.mapguide;

import static com.dorvatro.mapguide.ContentRefs.*;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentSnapshotValidation {
    private static final String[] LOCALES = { "zh-CN", "en", "km" };
    private static final Set<String> IDS = new HashSet<String>(Arrays.asList("lions", "wat-leu",
            "wat-krom", "statue", "independence", "sokha", "ochheuteal", "otres", "koh-rong",
            "samloem", "waterfall", "ream", "tourist-pier", "monkey-hill", "koh-puos",
            "koh-puos-bridge", "sihanouk-airport", "sihanoukville-port"));

    static Set<String> validate(JSONObject snapshot) throws Exception {
        keys(snapshot, "schemaVersion,baseline,places", "");
        // schemaVersion must be exactly 1.
        integer(snapshot, "schemaVersion", 1, 1);
        require("places-v1-18".equals(string(snapshot, "baseline", 1, 80)), "Unknown content baseline");
        JSONArray places = snapshot.getJSONArray("places");
        require(places.length() == 18, "Content place count mismatch");
        Set<String> placeIds = new HashSet<String>();
        Set<String> assets = new HashSet<String>();
        for (int index = 0; index < places.length(); index++) {
            JSONObject place = places.getJSONObject(index);
            keys(place, "id,photoAssetSha256,illustration,locales,related", "");
            String id = identifier(place, "id");
            // Requires membership in IDS and rejects duplicates. With exactly 18 places this
            // already forces the full set, which is checked again after the loop.
            require(IDS.contains(id) && placeIds.add(id), "Content place identity mismatch");
            assets.add(hash(place, "photoAssetSha256"));
            bool(place, "illustration");
            locales(place.getJSONObject("locales"), false, false);
            // related adds its own photo hashes to the same assets set.
            related(place.getJSONArray("related"), assets);
        }
        require(placeIds.equals(IDS), "Content place IDs incomplete");
        return assets;
    }

    private static void related(JSONArray values, Set<String> assets) throws Exception {
        require(values.length() <= 8, "Too many content related items");
        Set<String> ids = new HashSet<String>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            keys(value, "id,locales", "photoAssetSha256,illustration,url");
            // Related ids need only be unique within one place's list; they are not checked
            // against IDS.
            require(ids.add(identifier(value, "id")), "Duplicate related identity");
            if (value.has("photoAssetSha256")) assets.add(hash(value, "photoAssetSha256"));
            if (value.has("illustration")) bool(value, "illustration");
            boolean hasUrl = value.has("url");
            if (hasUrl) link(string(value, "url", 1, 2048));
            // hasUrl is passed down so each locale must supply a linkLabel when the item has a
            // url.
            locales(value.getJSONObject("locales"), true, hasUrl);
        }
    }

    private static void locales(JSONObject value, boolean related, boolean hasUrl) throws Exception {
        keys(value, "zh-CN,en,km", "");
        for (String locale : LOCALES) {
            JSONObject text = value.getJSONObject(locale);
            if (related) relatedCopy(text, hasUrl); else placeCopy(text);
        }
    }

    private static void placeCopy(JSONObject value) throws Exception {
        keys(value, "name,subtitle,description,highlights,tip", "");
        // subtitle may be empty, and highlight entries may be empty strings (minimum 0).
        string(value, "name", 1, 160); string(value, "subtitle", 0, 400);
        string(value, "description", 1, 12000); string(value, "tip", 1, 12000);
        strings(value.getJSONArray("highlights"), 8, 0, 100);
    }

    private static void relatedCopy(JSONObject value, boolean hasUrl) throws Exception {
        keys(value, "title,paragraphs", "linkLabel");
        string(value, "title", 1, 160); strings(value.getJSONArray("paragraphs"), 16, 1, 12000);
        // linkLabel is required when a url is present and still validated when given on its own.
        if (value.has("linkLabel") || hasUrl) string(value, "linkLabel", 1, 160);
    }

    private static void strings(JSONArray values, int maximum, int minimum, int maximumText)
            throws Exception {
        require(values.length() <= maximum, "Content list size limit");
        for (int index = 0; index < values.length(); index++) {
            // Wraps each element in a one-field object to reuse string's type and code-point
            // checks.
            string(new JSONObject().put("value", values.get(index)), "value", minimum, maximumText);
        }
    }

    static String identifier(JSONObject object, String key) throws Exception {
        String value = string(object, key, 1, 80);
        // A lowercase letter first, then lowercase letters, digits or hyphens, as in
        // koh-puos-bridge.
        require(value.matches("[a-z][a-z0-9-]{0,79}"), "Invalid content identifier");
        return value;
    }

    private static void bool(JSONObject object, String key) throws Exception {
        // Requires an actual JSON boolean, so a string such as "true" fails.
        require(object.get(key) instanceof Boolean, "Content boolean required");
    }

    // Only plain https links to the single allowed host, without user info or control/space characters.
    private static void link(String raw) throws Exception {
        // The character scan runs before URI parsing and rejects backslashes, control characters,
        // DEL, BOM and any whitespace or space separator.
        for (int index = 0; index < raw.length(); index++) {
            char code = raw.charAt(index);
            require(code != '\\' && code > 0x1f && code != 0x7f && code != 0xfeff &&
                    !Character.isWhitespace(code) && !Character.isSpaceChar(code),
                    "Invalid content external link");
        }
        URI uri = new URI(raw);
        String authority = uri.getRawAuthority();
        require(raw.startsWith("https://") && "https".equals(uri.getScheme()) &&
                authority != null && !authority.contains("@") && uri.getRawUserInfo() == null,
                "Invalid content link authority");
        // The host is compared case-insensitively, and only the default port or an explicit 443 is
        // allowed.
        require(uri.getHost() != null && "www.partner-link.example".equals(
                uri.getHost().toLowerCase(Locale.ROOT)) &&
                (uri.getPort() == -1 || uri.getPort() == 443), "Content link host forbidden");
    }

    private ContentSnapshotValidation() {}
}
