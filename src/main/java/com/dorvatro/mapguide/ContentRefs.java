/*
 * Shared validators for content JSON: each helper reads one field, checks its type and bounds, and
 * throws IllegalArgumentException on the first violation, so callers can chain them and treat any
 * exception as rejection. resource checks a {sha256, bytes, mime} reference, bundle builds an
 * ordered, hash-keyed map of a manifest, a snapshot and media assets, and parse decodes strict
 * UTF-8 before handing the text to ContentJson. The size constants are the limits shared by the
 * other content classes.
 */
package com.dorvatro.mapguide;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentRefs {
    static final int CURRENT = 64 * 1024;
    static final int SNAPSHOT = 1024 * 1024;
    static final int MEDIA = 5 * 1024 * 1024;
    static final int CHUNK = 128 * 1024;
    /**
     * Largest integer a double holds exactly (2^53 - 1), used as the upper bound for offsets,
     * counters and timestamps.
     */
    static final long SAFE = 9007199254740991L;
    static final String JSON = "application/json";
    static final String WEBP = "image/webp";

    static void require(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }

    // Every required key must be present; any key outside required and optional is rejected.
    static void keys(JSONObject object, String required, String optional) throws Exception {
        // An empty required list leaves a leading empty entry after the split, which is removed
        // next so it can never match a real key.
        Set<String> allowed = new HashSet<String>(Arrays.asList((required + "," + optional).split(",")));
        allowed.remove("");
        // The guard is needed because splitting an empty string yields one empty key that would
        // always be reported missing.
        if (!required.isEmpty()) for (String key : required.split(",")) require(object.has(key),
                "Missing content field");
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) require(allowed.contains(iterator.next()), "Unexpected content field");
    }

    static long integer(JSONObject object, String name, long minimum, long maximum) throws Exception {
        Object raw = object.get(name);
        require(raw instanceof Number, "Content integer required");
        try {
            // Parsing the number's text as a BigDecimal compares exactly, so values beyond long or
            // with fractions are caught rather than rounded; 2.0 passes because its scale is 0
            // after stripping, while 2.5 fails.
            BigDecimal value = new BigDecimal(raw.toString());
            require(value.compareTo(BigDecimal.valueOf(minimum)) >= 0 &&
                    value.compareTo(BigDecimal.valueOf(maximum)) <= 0, "Content integer bounds");
            require(value.stripTrailingZeros().scale() <= 0, "Content integer required");
            return value.longValueExact();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Content integer required or out of bounds");
        }
    }

    static String string(JSONObject object, String name, int minimum, int maximum) throws Exception {
        Object raw = object.get(name);
        require(raw instanceof String, "Content string required");
        String value = (String) raw;
        // Bounds count code points, so a surrogate pair counts as a single character.
        int count = value.codePointCount(0, value.length());
        require(count >= minimum && count <= maximum, "Content string bounds");
        return value;
    }

    static String hash(JSONObject object, String name) throws Exception {
        String value = string(object, name, 64, 64);
        require(value.matches("[a-f0-9]{64}"), "Invalid content hash");
        return value;
    }

    static JSONObject resource(JSONObject object, int maximum, String mime) throws Exception {
        keys(object, "sha256,bytes,mime", "");
        hash(object, "sha256");
        integer(object, "bytes", 1, maximum);
        require(mime.equals(string(object, "mime", 1, 40)), "Content MIME mismatch");
        return object;
    }

    /**
     * Chooses the size limit from the declared MIME: webp allows MEDIA and json allows SNAPSHOT;
     * any other MIME is rejected first.
     */
    static JSONObject resource(JSONObject object) throws Exception {
        String mime = string(object, "mime", 1, 40);
        require(JSON.equals(mime) || WEBP.equals(mime), "Content MIME unsupported");
        return resource(object, WEBP.equals(mime) ? MEDIA : SNAPSHOT, mime);
    }

    static LinkedHashMap<String, JSONObject> bundle(JSONObject object) throws Exception {
        keys(object, "manifestRef,snapshotRef,assets", "");
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<String, JSONObject>();
        add(result, resource(object.getJSONObject("manifestRef"), CURRENT, JSON));
        add(result, resource(object.getJSONObject("snapshotRef"), SNAPSHOT, JSON));
        JSONArray assets = object.getJSONArray("assets");
        // Assets are capped at 128 entries and 30 MiB combined. The total is checked after each
        // addition, so it fails at the first asset that crosses the limit.
        require(assets.length() <= 128, "Too many content assets");
        long total = 0;
        Set<String> hashes = new HashSet<String>();
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = resource(assets.getJSONObject(index), MEDIA, WEBP);
            // Duplicate hashes among assets are rejected outright, while overlap with the manifest
            // or snapshot reference is left to add.
            require(hashes.add(asset.getString("sha256")), "Duplicate content asset");
            total += asset.getLong("bytes");
            require(total <= 30L * 1024 * 1024, "Content asset total limit");
            add(result, asset);
        }
        return result;
    }

    /**
     * Entries are keyed by hash, and a repeated hash is accepted only if bytes and MIME match the
     * earlier entry. The map stores a copy, so the caller's object and the map entry are
     * independent.
     */
    private static void add(Map<String, JSONObject> result, JSONObject ref) throws Exception {
        String sha = ref.getString("sha256");
        JSONObject previous = result.get(sha);
        require(previous == null || same(previous, ref), "Conflicting content resource");
        result.put(sha, copy(ref));
    }

    static boolean same(JSONObject a, JSONObject b) throws Exception {
        return a.getString("sha256").equals(b.getString("sha256")) &&
                a.getLong("bytes") == b.getLong("bytes") &&
                a.getString("mime").equals(b.getString("mime"));
    }

    /**
     * Makes a deep copy by serializing and reparsing.
     */
    static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }

    static JSONObject parse(byte[] bytes) throws Exception {
        // REPORT makes malformed or unmappable bytes throw instead of being replaced with U+FFFD.
        return ContentJson.parse(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString());
    }

    static String token(JSONObject object) throws Exception {
        String token = string(object, "token", 32, 32);
        require(token.matches("[a-f0-9]{32}"), "Invalid content token");
        return token;
    }

    private ContentRefs() {}
}
