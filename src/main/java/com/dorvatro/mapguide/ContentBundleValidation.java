/*
 * Checks a content bundle before it is used. Every referenced file is verified first, and then the
 * manifest and snapshot are read and parsed. The manifest's fields are range-checked and matched
 * against the bundle's own snapshot and asset descriptors. Finally, the set of asset hashes the
 * snapshot references must equal the bundle's asset list. Each check goes through
 * ContentRefs.require with a message naming what failed, and the parsed manifest is returned at
 * the end.
 */
package com.dorvatro.mapguide;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies a content bundle's files, manifest and snapshot asset references. */
final class ContentBundleValidation {
    /**
     * Files are verified before the manifest and snapshot are read from them. The set comparison
     * fails if an asset is listed but unreferenced, or referenced but not listed.
     */
    static JSONObject verify(JSONObject bundle, ContentFiles files) throws Exception {
        for (JSONObject item : ContentRefs.bundle(bundle).values()) files.verify(item);
        JSONObject manifest = ContentRefs.parse(files.read(bundle.getJSONObject("manifestRef")));
        validateManifest(manifest, bundle);
        Set<String> snapshotRefs = ContentSnapshotValidation.validate(
                ContentRefs.parse(files.read(bundle.getJSONObject("snapshotRef"))));
        Set<String> assetRefs = new HashSet<>();
        JSONArray outer = bundle.getJSONArray("assets");
        for (int i = 0; i < outer.length(); i++) {
            assetRefs.add(outer.getJSONObject(i).getString("sha256"));
        }
        ContentRefs.require(snapshotRefs.equals(assetRefs), "Content asset reference closure mismatch");
        return manifest;
    }

    static void validateManifest(JSONObject manifest, JSONObject bundle) throws Exception {
        // Schema version must be exactly 1.
        ContentRefs.keys(manifest, "schemaVersion,sequence,contentVersion,publishedAt,baseline,snapshot,assets", "");
        ContentRefs.integer(manifest, "schemaVersion", 1L, 1L);
        ContentRefs.integer(manifest, "sequence", 1L, ContentRefs.SAFE);
        ContentSnapshotValidation.identifier(manifest, "contentVersion");
        date(ContentRefs.string(manifest, "publishedAt", 1, 65_536));
        ContentRefs.require("places-v1-18".equals(ContentRefs.string(manifest, "baseline", 1, 80)),
                "Unknown content baseline");
        // The manifest's snapshot descriptor must agree with the bundle's snapshotRef in both hash
        // and byte count.
        JSONObject snapshot = manifest.getJSONObject("snapshot");
        JSONObject outerSnapshot = bundle.getJSONObject("snapshotRef");
        ContentRefs.keys(snapshot, "sha256,bytes", "");
        ContentRefs.hash(snapshot, "sha256");
        ContentRefs.integer(snapshot, "bytes", 2L, ContentRefs.SNAPSHOT);
        ContentRefs.require(snapshot.getString("sha256").equals(outerSnapshot.getString("sha256")) &&
                snapshot.getLong("bytes") == outerSnapshot.getLong("bytes"),
                "Content snapshot descriptor mismatch");
        JSONArray manifestAssets = manifest.getJSONArray("assets");
        JSONArray bundledAssets = bundle.getJSONArray("assets");
        // Equal non-zero counts, together with unique manifest hashes that are all found in the
        // map, force a one-to-one match. For example, a bundle listing one hash twice yields fewer
        // map keys than unique manifest hashes, so some lookup fails.
        ContentRefs.require(manifestAssets.length() > 0 &&
                manifestAssets.length() == bundledAssets.length(), "Content assets descriptor mismatch");
        // Keyed by hash; a later duplicate overwrites an earlier entry.
        Map<String, JSONObject> outerAssets = new HashMap<>();
        for (int i = 0; i < bundledAssets.length(); i++) {
            outerAssets.put(bundledAssets.getJSONObject(i).getString("sha256"),
                    bundledAssets.getJSONObject(i));
        }
        Set<String> manifestAssetRefs = new HashSet<>();
        for (int i = 0; i < manifestAssets.length(); i++) {
            JSONObject asset = ContentRefs.resource(manifestAssets.getJSONObject(i),
                    ContentRefs.MEDIA, "image/webp");
            String key = asset.getString("sha256");
            ContentRefs.require(manifestAssetRefs.add(key) && outerAssets.containsKey(key) &&
                    ContentRefs.same(asset, outerAssets.get(key)), "Content asset descriptor mismatch");
        }
    }

    /**
     * Groups 1–6 are the date and time fields, 7 is the offset sign, and 8–9 are its hours and
     * minutes; any fraction is matched but not captured. LocalDateTime.of throws for an
     * out-of-range month, day, hour or minute. Seconds of 60 are clamped to 59 so construction
     * still succeeds.
     */
    private static void date(String value) throws Exception {
        Matcher parsed = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[tT]" +
                "(\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?(?:[zZ]|([+-])" +
                "(\\d{2}):(\\d{2}))$").matcher(value);
        ContentRefs.require(parsed.matches(), "Invalid content publication date");
        int[] part = new int[6];
        for (int i = 0; i < part.length; i++) part[i] = Integer.parseInt(parsed.group(i + 1));
        ContentRefs.require(part[5] <= 60, "Invalid content publication seconds");
        LocalDateTime local = LocalDateTime.of(part[0], part[1], part[2], part[3], part[4],
                Math.min(part[5], 59));
        int offsetHour = parsed.group(8) == null ? 0 : Integer.parseInt(parsed.group(8));
        int offsetMinute = parsed.group(9) == null ? 0 : Integer.parseInt(parsed.group(9));
        ContentRefs.require(offsetHour <= 23 && offsetMinute <= 59,
                "Invalid content publication offset");
        boolean negative = "-".equals(parsed.group(7));
        // For example, "+05:30" gives 330 and "-01:00" gives -60; subtracting this from local time
        // yields UTC.
        int offsetMinutes = (offsetHour * 60 + offsetMinute) * (negative ? -1 : 1);
        if (part[5] == 60) {
            // A leap second is only valid at 23:59:60 UTC on a listed date.
            LocalDateTime utc = local.minusMinutes(offsetMinutes);
            ContentRefs.require(utc.getHour() == 23 && utc.getMinute() == 59 &&
                    new HashSet<>(Arrays.asList(LEAPS.split(",")))
                            .contains(utc.toLocalDate().toString()),
                    "Invalid content leap second");
        }
    }

    /**
     * Comma-separated dates in the yyyy-MM-dd form that LocalDate.toString produces, so they
     * compare directly against the UTC date.
     */
    private static final String LEAPS = "1972-06-30,1972-12-31,1973-12-31,1974-12-31,1975-12-31,"
            + "1976-12-31,1977-12-31,1978-12-31,1979-12-31,1981-06-30,1982-06-30,"
            + "1983-06-30,1985-06-30,1987-12-31,1989-12-31,1990-12-31,1992-06-30,"
            + "1993-06-30,1994-06-30,1995-12-31,1997-06-30,1998-12-31,2005-12-31,"
            + "2008-12-31,2012-06-30,2015-06-30,2016-12-31";

    private ContentBundleValidation() {}
}
