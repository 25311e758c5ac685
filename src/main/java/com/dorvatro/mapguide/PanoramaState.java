/*
 * Creates, checks and prunes a JSON state that records numbered versions, the pointer hash bound
 * to each sequence, catalog hashes per edition, leases and stored byte groups. validate checks
 * each section's keys, patterns and quotas, then loads every version through bundle to cross-check
 * its files against bindings and editions. bundle reads the pointer file, then its catalog,
 * through PanoramaFiles, reusing parsed catalogs per thread only between beginRead and endRead.
 * retained collects the group and cover keys still referenced by versions or leases. retain drops
 * versions that no pointer or lease still needs.
 */
package com.dorvatro.mapguide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanoramaState {
  // Per-thread catalog cache, only present between beginRead() and endRead().
  private static final ThreadLocal<Map<String, JSONObject>> CATALOGS = new ThreadLocal<>();

  /**
   * Replaces any map already bound to the thread, so a nested beginRead discards the catalogs the
   * outer read cached.
   */
  static void beginRead() {
    CATALOGS.set(new HashMap<>());
  }

  /**
   * Without this call the cached catalogs stay bound to the thread after the read ends.
   */
  static void endRead() {
    CATALOGS.remove();
  }

  /**
   * Format 1 with highest 0, null pointers and five empty sections is exactly what validate's
   * highest == 0 branch demands.
   */
  static JSONObject empty() throws Exception {
    JSONObject state = new JSONObject().put("format", 1).put("highest", 0).put("active", JSONObject.NULL)
        .put("previous", JSONObject.NULL).put("ready", JSONObject.NULL);
    for (String name : new String[]{"bindings", "editions", "versions", "leases", "groups"}) {
      state.put(name, new JSONObject());
    }
    return state;
  }

  static void validate(JSONObject state, PanoramaFiles files) throws Exception {
    PanoramaRefs.keys(state, "format,highest,active,previous,ready,bindings,editions,versions,leases,groups", "");
    PanoramaRefs.number(state, "format", 1L, 1L);
    long highest = PanoramaRefs.number(state, "highest", 0L, PanoramaRefs.SAFE);
    JSONObject bindings = state.getJSONObject("bindings");
    JSONObject editions = state.getJSONObject("editions");
    JSONObject versions = state.getJSONObject("versions");
    JSONObject leases = state.getJSONObject("leases");
    JSONObject groups = state.getJSONObject("groups");
    PanoramaRefs.require(
        bindings.length() <= 4096
            && editions.length() <= 4096
            && versions.length() <= 128
            && leases.length() <= 256
            && groups.length() <= 1024,
        "E_QUOTA");
    for (String sequence : PanoramaRefs.names(bindings)) {
      // Sequence keys are decimal without leading zeros and never above highest, so "07" fails,
      // and "5" fails when highest is 3.
      PanoramaRefs.require(sequence.matches("[1-9][0-9]{0,15}") && Long.parseLong(sequence) <= highest,
          "E_CORRUPT");
      PanoramaRefs.hash(bindings, sequence);
    }
    for (String edition : PanoramaRefs.names(editions)) {
      PanoramaRefs.require(edition.matches("[a-z0-9][a-z0-9-]{0,95}"),
          "E_CORRUPT");
      PanoramaRefs.hash(editions, edition);
    }
    for (String key : new String[]{"active", "previous", "ready"}) {
      if (!state.isNull(key)) {
        // Each non-null pointer must be a sequence from 1 to highest that names an existing
        // version.
        PanoramaRefs.require(
            versions.has(Long.toString(PanoramaRefs.number(state, key, 1L, highest))),
            "E_CORRUPT");
      }
    }
    if (highest == 0) {
      PanoramaRefs.require(bindings.length() == 0 && editions.length() == 0
              && versions.length() == 0 && state.isNull("active") && state.isNull("ready")
              && state.isNull("previous"),
          "E_CORRUPT");
    } else {
      // optString turns a numeric pointer into text, so active 3 matches the string "3" from
      // highest 3.
      PanoramaRefs.require(bindings.has(Long.toString(highest)) && versions.has(Long.toString(highest))
              && (Long.toString(highest).equals(state.optString("active"))
              || Long.toString(highest).equals(state.optString("ready"))),
          "E_CORRUPT");
    }
    for (String sequence : PanoramaRefs.names(versions)) {
      JSONObject version = versions.getJSONObject(sequence);
      // This reads the pointer and catalog files for every version, so validation fails if any
      // referenced file cannot be read.
      JSONObject pointer = bundle(version, files).getJSONObject("pointer");
      // The version key must equal the pointer's own sequence, its pointerHash must equal that
      // sequence's binding, and the catalog hash must equal the entry for the pointer's edition.
      PanoramaRefs.require(
          sequence.equals(Long.toString(PanoramaRefs.number(pointer, "sequence", 1L,
              PanoramaRefs.SAFE)))
              && version.getString("pointerHash").equals(bindings.optString(sequence))
              && pointer.getJSONObject("catalog").getString("sha256").equals(
              editions.optString(pointer.getString("edition"))),
          "E_CORRUPT");
    }
    for (String lease : PanoramaRefs.names(leases)) {
      PanoramaRefs.require(lease.matches("[a-f0-9]{32}"), "E_CORRUPT");
      lease(leases.getJSONObject(lease));
    }
    long total = 0;
    for (String name : PanoramaRefs.names(groups)) {
      JSONObject group = groups.getJSONObject(name);
      PanoramaRefs.keys(group, "bytes,touched", "");
      // Each group holds 1 to 3145728 bytes (3 × 1048576).
      long bytes = PanoramaRefs.number(group, "bytes", 1L, 3145728L);
      PanoramaRefs.number(group, "touched", 0L, PanoramaRefs.SAFE);
      boolean valid;
      // Cover groups must be "cover:" plus 64 hex digits and at most 409600 bytes. Other names are
      // parsed into faces, and their recorded bytes must equal the sum over all roles.
      if (name.startsWith("cover:")) {
        valid = name.matches("cover:[a-f0-9]{64}")
            && bytes <= 409600L;
      } else {
        JSONObject faces = PanoramaRefs.faces(name);
        long actual = 0;
        for (String role : PanoramaRefs.ROLES) {
          actual += faces.getJSONObject(role).getLong("bytes");
        }
        valid = actual == bytes;
      }
      PanoramaRefs.require(valid, "E_CORRUPT");
      total += bytes;
    }
    // The total across groups is capped at 100663296 bytes, which is 96 × 1048576.
    PanoramaRefs.require(total <= PanoramaRefs.QUOTA, "E_QUOTA");
  }

  static JSONObject bundle(JSONObject ref, PanoramaFiles files) throws Exception {
    PanoramaRefs.keys(ref, "pointer,catalog,pointerHash", "");
    JSONObject pointerRef = PanoramaRefs.expected(
        ref.getJSONObject("pointer"), PanoramaRefs.CURRENT);
    JSONObject catalogRef = PanoramaRefs.expected(
        ref.getJSONObject("catalog"), PanoramaRefs.CATALOG);
    // The stored pointerHash must agree with the pointer reference before any file is read.
    PanoramaRefs.require(PanoramaRefs.hash(ref, "pointerHash").equals(pointerRef.getString("sha256")),
        "E_CORRUPT");
    JSONObject pointer = PanoramaCatalog.pointer(files.read(PanoramaRefs.raw(
        "current", pointerRef.getString("sha256"), pointerRef.getLong("bytes"))));
    JSONObject linked = pointer.getJSONObject("catalog");
    // The pointer file's own catalog link must match the reference, so the ref and the file cannot
    // disagree.
    PanoramaRefs.require(linked.getString("sha256").equals(catalogRef.getString("sha256"))
            && linked.getLong("bytes") == catalogRef.getLong("bytes"),
        "E_CORRUPT");
    Map<String, JSONObject> cache = CATALOGS.get();
    // The key pairs the hash with the byte count, so the same hash at a different size is parsed
    // separately.
    String key = catalogRef.getString("sha256") + ":" + catalogRef.getLong("bytes");
    // Outside beginRead/endRead the cache is null, so the catalog is read on every call and never
    // stored.
    JSONObject catalog = cache == null ? null : cache.get(key);
    if (catalog == null) {
      catalog = PanoramaCatalog.catalog(files.read(PanoramaRefs.raw(
          "catalog", catalogRef.getString("sha256"), catalogRef.getLong("bytes"))));
      if (cache != null) {
        cache.put(key, catalog);
      }
    }
    return new JSONObject().put("pointer", pointer).put("catalog", catalog);
  }

  static void lease(JSONObject lease) throws Exception {
    PanoramaRefs.keys(lease, "catalogHash,expiresAt", "groupKey");
    PanoramaRefs.hash(lease, "catalogHash");
    PanoramaRefs.number(lease, "expiresAt", 0L, PanoramaRefs.SAFE);
    if (lease.has("groupKey")) {
      Object group = lease.get("groupKey");
      // A malformed groupKey fails with E_INVALID rather than E_CORRUPT, and validate reaches it
      // for every stored lease.
      PanoramaRefs.require(group instanceof String && ((String) group).length()
          <= 1024, "E_INVALID");
    }
  }

  static Set<String> retained(JSONObject state, PanoramaFiles files) throws Exception {
    Set<String> keep = new HashSet<>();
    for (String sequence : PanoramaRefs.names(state.getJSONObject("versions"))) {
      // Uses the same "cover:" plus sha256 naming that validate accepts for cover groups.
      JSONArray captures = bundle(state.getJSONObject("versions").getJSONObject(sequence), files)
          .getJSONObject("catalog").getJSONArray("captures");
      for (int index = 0; index < captures.length(); index++) {
        JSONObject capture = captures.getJSONObject(index);
        keep.add(PanoramaRefs.group(capture));
        keep.add("cover:" + capture.getJSONObject("cover").getString("sha256"));
      }
    }
    for (String lease : PanoramaRefs.names(state.getJSONObject("leases"))) {
      JSONObject value = state.getJSONObject("leases").getJSONObject(lease);
      if (value.has("groupKey")) {
        // A lease's groupKey is kept even when no current version references it.
        keep.add(value.getString("groupKey"));
      }
    }
    return keep;
  }

  static void retain(JSONObject state) throws Exception {
    JSONObject versions = state.getJSONObject("versions");
    JSONObject leases = state.getJSONObject("leases");
    Set<String> keep = new HashSet<>();
    for (String key : new String[]{"active", "previous", "ready"}) {
      if (!state.isNull(key)) {
        // Numeric pointers become sequence keys through toString, e.g. 3 becomes "3".
        keep.add(state.get(key).toString());
      }
    }
    for (String sequence : PanoramaRefs.names(versions)) {
      for (String lease : PanoramaRefs.names(leases)) {
        // A version is kept while any lease holds its catalog's sha256.
        if (versions.getJSONObject(sequence).getJSONObject("catalog").getString("sha256")
            .equals(leases.getJSONObject(lease).getString("catalogHash"))) {
          keep.add(sequence);
        }
      }
    }
    // Removal runs only after all keeps are collected, so a version's status never depends on
    // iteration order. Bindings and editions are not pruned here.
    for (String sequence : PanoramaRefs.names(versions)) {
      if (!keep.contains(sequence)) {
        versions.remove(sequence);
      }
    }
  }

  private PanoramaState() {
  }
}
