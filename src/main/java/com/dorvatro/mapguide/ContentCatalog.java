/*
 * Keeps a JSON catalog of content versions keyed by decimal sequence number. It holds a watermark
 * of the highest sequence seen, write-once manifest and snapshot hash bindings,
 * active/previous/ready pointers and expiring leases. Callers stage a version with ready, promote
 * it with activate, pin it with lease, drop unverifiable versions with recover and prune unpinned
 * ones with collect. Each operation edits the passed object in place, and validate checks the
 * invariants every edit must keep.
 */
package com.dorvatro.mapguide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ContentCatalog {
    /**
     * Starts with no versions, watermark 0 and null pointers; validate accepts this because the
     * watermark-binding check applies only when highest is above 0.
     */
    static JSONObject empty() throws Exception { return new JSONObject()
            .put("format", 1).put("highest", 0).put("active", JSONObject.NULL)
            .put("previous", JSONObject.NULL).put("ready", JSONObject.NULL)
            .put("bindings", new JSONObject()).put("contentVersions", new JSONObject())
            .put("versions", new JSONObject()).put("leases", new JSONObject()); }
    static void validate(JSONObject catalog) throws Exception {
        ContentRefs.keys(catalog, "format,highest,active,previous,ready,bindings,contentVersions,versions,leases", "");
        // SAFE keeps sequences within what any JSON reader holds exactly.
        ContentRefs.integer(catalog, "format", 1L, 1L); long top = ContentRefs.integer(catalog, "highest", 0L, ContentRefs.SAFE);
        JSONObject bindings = catalog.getJSONObject("bindings"), versions = catalog.getJSONObject("versions");
        for (String key : keys(bindings)) {
            ContentRefs.require(sequence(key) <= top, "Content binding exceeds watermark");
            ContentRefs.hash(bindings, key);
        }
        // A nonzero watermark must itself be bound, e.g. highest 7 needs a binding under "7",
        // while lower sequences may lack one.
        if (top > 0) ContentRefs.require(bindings.has(Long.toString(top)), "Content watermark binding missing");
        JSONObject snapshots = catalog.getJSONObject("contentVersions");
        for (String name : keys(snapshots)) {
            ContentRefs.require(name.matches("[a-z][a-z0-9-]{0,79}"), "Corrupt content version key");
            ContentRefs.hash(snapshots, name);
        }
        for (String key : keys(versions)) {
            long value = sequence(key); JSONObject bundle = versions.getJSONObject(key); ContentRefs.bundle(bundle);
            // A stored bundle must match the binding for its sequence, so bindings can outlive
            // bundles but never disagree with them.
            ContentRefs.require(value <= top && bindings.has(key) && bindings.getString(key)
                    .equals(bundle.getJSONObject("manifestRef").getString("sha256")), "Corrupt content version binding"); }
        for (String field: new String[]{"active", "previous", "ready"}) if (!catalog.isNull(field)) ContentRefs.require(
                versions.has(Long.toString(ContentRefs.integer(catalog, field, 1L, top))), "Missing content pointer version");
        JSONObject leases = catalog.getJSONObject("leases"); for (String id: keys(leases)) {
            ContentRefs.require(!id.isEmpty() && id.codePointCount(0, id.length()) <= 128, "Corrupt content lease ID");
            JSONObject lease = leases.getJSONObject(id); ContentRefs.keys(lease, "sequence,expiresAt", "");
            ContentRefs.integer(lease, "sequence", 1L, ContentRefs.SAFE);
            ContentRefs.integer(lease, "expiresAt", 0L, ContentRefs.SAFE); }
    }
    /**
     * seq may equal highest, so repeating the latest ready call with the same hashes succeeds,
     * while seq 6 after highest 7 fails as stale.
     */
    static void ready(JSONObject catalog, JSONObject bundle, JSONObject metadata) throws Exception {
        long seq = ContentRefs.integer(metadata, "sequence", 1L, ContentRefs.SAFE); String key = Long.toString(seq);
        String manifest = bundle.getJSONObject("manifestRef").getString("sha256");
        long highest = catalog.getLong("highest"); ContentRefs.require(seq >= highest, "Stale content sequence");
        JSONObject bindings = catalog.getJSONObject("bindings"), snapshots = catalog.getJSONObject("contentVersions");
        // A sequence may be re-bound only to the same manifest hash, and a content version name
        // only to the same snapshot hash.
        ContentRefs.require(!bindings.has(key) || manifest.equals(bindings.getString(key)), "Content sequence manifest conflict");
        String name = metadata.getString("contentVersion"), snapshot = metadata.getJSONObject("snapshot").getString("sha256");
        ContentRefs.require(!snapshots.has(name) || snapshot.equals(snapshots.getString(name)), "Content version snapshot conflict");
        bindings.put(key, manifest); snapshots.put(name, snapshot); catalog.getJSONObject("versions").put(key, ContentRefs.copy(bundle));
        catalog.put("highest", Math.max(seq, catalog.getLong("highest"))).put("ready", seq);
    }
    /**
     * previous takes the old active only when the pointer changes: active 3, ready 5 gives
     * previous 3, active 5, but active 5, ready 5 leaves previous alone.
     */
    static void activate(JSONObject catalog) throws Exception {
        if (catalog.isNull("ready")) return; Object old = catalog.get("active"); long ready = catalog.getLong("ready");
        if (catalog.isNull("active") || catalog.getLong("active") != ready) catalog.put("previous", old); catalog.put("active", ready).put("ready", JSONObject.NULL); }
    static void recover(JSONObject catalog, ContentFiles files) throws Exception {
        // Drop every stored version whose files no longer verify, then clear pointers to dropped versions.
        JSONObject versions = catalog.getJSONObject("versions"); for (String key : keys(versions)) try {
            // A version survives only if verification succeeds and reports its own key's sequence;
            // any exception removes it, and keys() returns a copy so removal mid-loop is allowed.
            ContentRefs.require(ContentBundleValidation.verify(versions.getJSONObject(key), files).getLong("sequence") == sequence(key), "Content sequence bytes mismatch");
        } catch (Exception corrupt) { versions.remove(key); }
        // A dropped active falls back to previous; the loop below then nulls any pointer, that
        // fallback included, whose version is gone.
        if (!catalog.isNull("active") && !versions.has(Long.toString(catalog.getLong("active")))) catalog.put("active", catalog.get("previous"));
        for (String field: new String[]{"active", "previous", "ready"}) if (!catalog.isNull(field) && !versions.has(Long.toString(catalog.getLong(field)))) catalog.put(field, JSONObject.NULL);
    }
    /**
     * A dropped version is restored only from a supplied bundle that verifies and matches the
     * existing sequence binding and snapshot hash, so a lease never creates bindings; a stored
     * version is re-verified before the lease is written.
     */
    static void lease(JSONObject catalog, String leaseId, long sequence, long expiresAt, JSONObject bundle, ContentFiles files) throws Exception {
        String key = Long.toString(sequence); JSONObject versions = catalog.getJSONObject("versions");
        if (!versions.has(key)) {
            ContentRefs.require(bundle != null, "Content session version missing");
            JSONObject metadata = ContentBundleValidation.verify(bundle, files);
            ContentRefs.require(metadata.getLong("sequence") == sequence
                    && catalog.getJSONObject("bindings").optString(key, "").equals(bundle.getJSONObject("manifestRef").getString("sha256")),
                    "Content restore binding mismatch");
            ContentRefs.require(catalog.getJSONObject("contentVersions").optString(metadata.getString("contentVersion"), "")
                    .equals(metadata.getJSONObject("snapshot").getString("sha256")), "Content restore version mismatch");
            versions.put(key, ContentRefs.copy(bundle));
        }
        else ContentBundleValidation.verify(versions.getJSONObject(key), files);
        catalog.getJSONObject("leases").put(leaseId, new JSONObject().put("sequence", sequence).put("expiresAt", expiresAt));
    }
    /**
     * Keeps versions named by a pointer or live lease and returns the union of keys
     * ContentRefs.bundle reports for them; expiresAt 100 at now 100 counts as expired.
     */
    static Set<String> collect(JSONObject catalog, long now) throws Exception {
        JSONObject leases = catalog.getJSONObject("leases"), versions = catalog.getJSONObject("versions");
        Set<String> retain = new HashSet<>(), hashes = new HashSet<>();
        for (String field: new String[]{"active", "previous", "ready"}) if (!catalog.isNull(field)) retain.add(Long.toString(catalog.getLong(field)));
        for (String id: keys(leases)) { JSONObject lease = leases.getJSONObject(id);
            if (lease.getLong("expiresAt") <= now) leases.remove(id); else retain.add(Long.toString(lease.getLong("sequence"))); }
        for (String key : keys(versions)) if (!retain.contains(key)) versions.remove(key);
        for (String key: keys(versions)) hashes.addAll(ContentRefs.bundle(versions.getJSONObject(key)).keySet());
        return hashes;
    }
    /**
     * Accepts only canonical keys such as "42", not "042" or "0"; 16 digits cannot overflow long,
     * and the value is capped at 2^53 - 1.
     */
    private static long sequence(String key) throws Exception {
        ContentRefs.require(key.matches("[1-9][0-9]{0,15}"), "Corrupt content sequence key");
        long value = Long.parseLong(key); ContentRefs.require(value <= ContentRefs.SAFE, "Content sequence key bounds"); return value; }
    /**
     * Copies key names so callers can remove entries while looping.
     */
    static List<String> keys(JSONObject object) { List<String> result = new ArrayList<>(); Iterator<String> it = object.keys();
        while (it.hasNext()) result.add(it.next()); return result; }
    private ContentCatalog() {}
}
