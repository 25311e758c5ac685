/*
 * Validates the two panorama JSON documents and returns each parsed object once every check has
 * run. pointer checks a small top-level record and passes its catalog object to
 * PanoramaRefs.expected with the same 256 KiB figure that catalog uses as its parse cap. catalog
 * checks the captures, including each capture's three labels, cover, six face images and initial
 * view, and keeps running counts of ids, image digests and bytes across all captures. Every check
 * hands its condition to PanoramaRefs.require with E_INVALID. Both methods share base for the
 * schema version and baseline.
 */
package com.dorvatro.mapguide;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanoramaCatalog {
    /**
     * Allowed placeId values. A capture whose placeId is not in this set fails the id check in
     * catalog.
     */
    static final Set<String> PLACES = new HashSet<>(Arrays.asList(
            ("lions,wat-leu,wat-krom,statue,independence,sokha,ochheuteal,otres,"
                    + "koh-rong,samloem,waterfall,ream,tourist-pier,monkey-hill,"
                    + "koh-puos,koh-puos-bridge,sihanouk-airport,sihanoukville-port").split(",")));

    static JSONObject pointer(byte[] input) throws Exception {
        JSONObject value = PanoramaJson.parse(input, PanoramaRefs.CURRENT);
        PanoramaRefs.keys(value, "schemaVersion,baseline,sequence,edition,publishedAt,catalog", "");
        base(value);
        PanoramaRefs.number(value, "sequence", 1L, PanoramaRefs.SAFE);
        // Edition is lowercase letters, digits and hyphens, starts with a letter or digit, and has
        // at most 96 characters.
        PanoramaRefs.require(PanoramaRefs.text(value, "edition", 96).matches("[a-z0-9][a-z0-9-]{0,95}"), "E_INVALID");
        date(PanoramaRefs.text(value, "publishedAt", 64));
        PanoramaRefs.expected(value.getJSONObject("catalog"), PanoramaRefs.CATALOG);
        return value;
    }

    static JSONObject catalog(byte[] input) throws Exception {
        JSONObject value = PanoramaJson.parse(input, PanoramaRefs.CATALOG);
        PanoramaRefs.keys(value, "schemaVersion,baseline,captures", "");
        base(value);
        JSONArray captures = value.getJSONArray("captures");
        // From 1 to 32 captures, so an empty array is rejected.
        PanoramaRefs.require(captures.length() > 0 && captures.length() <= 32, "E_INVALID");
        Set<String> ids = new HashSet<>();
        // Maps each image digest to "bytes:width:height", so a digest reused anywhere in the
        // catalog can be compared with its first sighting.
        Map<String, String> media = new HashMap<>();
        long bytes = 0;
        for (int i = 0; i < captures.length(); i++) {
            JSONObject capture = captures.getJSONObject(i);
            PanoramaRefs.keys(capture, "id,placeId,labels,cover,faces,initial", "");
            String id = PanoramaRefs.text(capture, "id", 64);
            // ids.add returns false for a repeated id. Because && short-circuits, placeId is only
            // read after the id passes.
            PanoramaRefs.require(id.matches("[a-z0-9-]{1,64}") && ids.add(id)
                    && PLACES.contains(PanoramaRefs.text(capture, "placeId", 64)), "E_INVALID");
            labels(capture.getJSONObject("labels"));
            JSONObject faces = capture.getJSONObject("faces");
            PanoramaRefs.keys(faces, "front,right,back,left,up,down", "");
            List<JSONObject> assets = new ArrayList<>();
            // The cover goes into the same list as the faces, so it joins the digest dedupe and
            // the byte total.
            assets.add(asset(capture.getJSONObject("cover"), true));
            long face = 0;
            for (String role : PanoramaRefs.ROLES) {
                JSONObject slice = asset(faces.getJSONObject(role), false);
                face += slice.getLong("bytes");
                assets.add(slice);
            }
            // 3145728 is 3 MiB, which equals six faces at the 524288-byte cap.
            PanoramaRefs.require(face <= 3145728L, "E_INVALID");
            for (JSONObject item : assets) {
                String digest = item.getString("sha256");
                String shape = item.getLong("bytes") + ":" + item.getInt("width")
                        + ":" + item.getInt("height");
                String old = media.put(digest, shape);
                // A digest seen again must have an identical shape. For example, a face reused by
                // two captures as 524288:1024:1024 passes, but the same digest with a different
                // byte count fails.
                PanoramaRefs.require(old == null || old.equals(shape), "E_INVALID");
                // Only the first sighting adds to the total, so shared images count once.
                if (old == null) {
                    bytes += item.getLong("bytes");
                }
            }
            initial(capture.getJSONObject("initial"));
        }
        // 33554432 is 32 MiB of distinct images across the whole catalog.
        PanoramaRefs.require(bytes <= 33554432L, "E_INVALID");
        return value;
    }

    /**
     * The cover must be exactly 1600x900 and at most 409600 bytes (400 KiB). A face must be
     * exactly 1024x1024 and at most 524288 bytes (512 KiB). Width and height are fixed because
     * minimum and maximum are equal.
     */
    static JSONObject asset(JSONObject item, boolean cover) throws Exception {
        PanoramaRefs.keys(item, "sha256,bytes,mime,width,height", "");
        PanoramaRefs.hash(item, "sha256");
        PanoramaRefs.number(item, "bytes", 1L, cover ? 409600L : PanoramaRefs.MEDIA);
        PanoramaRefs.require("image/webp".equals(item.get("mime")), "E_INVALID");
        long side = cover ? 1600L : 1024L;
        long height = cover ? 900L : 1024L;
        PanoramaRefs.number(item, "width", side, side);
        PanoramaRefs.number(item, "height", height, height);
        return item;
    }

    private static void base(JSONObject value) throws Exception {
        PanoramaRefs.number(value, "schemaVersion", 1L, 1L);
        PanoramaRefs.require("panorama-v1".equals(value.get("baseline")), "E_INVALID");
    }

    /**
     * All three languages are required. Each label is at most 160 characters, not empty, and free
     * of angle brackets and control characters 0x00 to 0x1f.
     */
    private static void labels(JSONObject value) throws Exception {
        PanoramaRefs.keys(value, "zh-CN,en,km", "");
        String[] languages = {"zh-CN", "en", "km"};
        for (String language : languages) {
            String label = PanoramaRefs.text(value, language, 160);
            PanoramaRefs.require(!label.isEmpty() && label.matches("[^<>\\x00-\\x1f]+"), "E_INVALID");
        }
    }

    /**
     * All three bounds are inclusive. Fractional values are allowed.
     */
    private static void initial(JSONObject value) throws Exception {
        PanoramaRefs.keys(value, "yaw,pitch,fov", "");
        range(value, "yaw", -180, 180);
        range(value, "pitch", -80, 80);
        range(value, "fov", 45, 100);
    }

    /**
     * Any JSON Number is accepted and compared exactly through BigDecimal built from its text. A
     * pitch of 80.5 fails, while a fov of 100.0 passes.
     */
    private static void range(JSONObject value, String key, int minimum, int maximum)
            throws Exception {
        Object item = value.get(key);
        PanoramaRefs.require(item instanceof Number, "E_INVALID");
        BigDecimal number = new BigDecimal(item.toString());
        PanoramaRefs.require(number.compareTo(BigDecimal.valueOf(minimum)) >= 0
                && number.compareTo(BigDecimal.valueOf(maximum)) <= 0, "E_INVALID");
    }

    private static void date(String value) throws Exception {
        Matcher parts = Pattern.compile(
                "(\\d{4})-(\\d{2})-(\\d{2})[tT](\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?"
                        + "(?:[zZ]|[+-](?:[01]\\d|2[0-3]):[0-5]\\d)").matcher(value);
        PanoramaRefs.require(parts.matches(), "E_INVALID");
        // The result is discarded. Only the exception matters, which LocalDate.of throws for an
        // impossible day such as month 13 or day 31 in a 30-day month.
        LocalDate.of(
                Integer.parseInt(parts.group(1)),
                Integer.parseInt(parts.group(2)),
                Integer.parseInt(parts.group(3)));
        // The pattern only ensures two digits, so an hour of 25 or a second of 60 matches it and
        // is rejected here.
        PanoramaRefs.require(Integer.parseInt(parts.group(4)) < 24
                && Integer.parseInt(parts.group(5)) < 60
                && Integer.parseInt(parts.group(6)) < 60, "E_INVALID");
    }

    private PanoramaCatalog() {
    }
}
