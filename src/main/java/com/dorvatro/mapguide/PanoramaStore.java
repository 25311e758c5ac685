/*
 * Coordinates a file store (PanoramaFiles) and a lockable JSON state (PanoramaDatabase) to stage
 * catalog versions, lease them, and keep a size-bounded cache of cover images and face groups.
 * Reads run under database.locked and writes under database.write. Writes first hold the upload
 * tokens they consume, then edit the state object in place. Every object named by the state counts
 * as referenced, so physicalCollect can pass that set to the file store before uploads begin,
 * after each mutation, and before downloads are reserved. Client uploads move through begin,
 * writeChunk and seal; downloads move through reserveDownload, acceptDownload and abortDownload.
 */
package com.dorvatro.mapguide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanoramaStore {
    private final PanoramaFiles files;
    private final PanoramaDatabase database;

    /**
     * Runs one empty locked pass so that a state the database cannot read fails here rather than
     * on the first request; on failure the database is closed before the error is rethrown.
     */
    PanoramaStore(File directory) throws Exception {
        files = PanoramaFiles.acquire(directory);
        database = new PanoramaDatabase(files);
        try {
            database.locked(state -> { return null; });
        } catch (Exception error) {
            database.close();
            throw error;
        }
    }

    /**
     * Dispatches on the method name after checking that the task is still live; any name not
     * listed here goes to mutate, which rejects unknown names with E_INVALID.
     */
    Object execute(String method, JSONObject payload, PanoramaTask task) throws Exception {
        task.check();
        return switch (method) {
            case "begin" -> {
                // Collection runs before a new upload is started, so unreferenced objects are
                // passed to the file store first.
                physicalCollect();
                yield files.begin(payload, task);
            }
            case "writeChunk" -> files.write(payload, task);
            case "seal" -> files.seal(PanoramaRefs.id(payload, "token"), task);
            case "dropToken" -> {
                files.drop(PanoramaRefs.id(payload, "token"), task.owner());
                yield PanoramaRefs.ack();
            }
            case "open" -> open(payload, task);
            case "readCover" -> database.locked(state -> {
                return cover(
                    state,
                    PanoramaRefs.hash(payload, "sha256"),
                    task
                );
            });
            case "readGroup" -> database.locked(state -> {
                return group(state, payload.getString("key"), task);
            });
            case "readChunk" -> files.chunk(payload, task);
            case "read" -> database.locked(state -> {
                // Snapshots list only pointer and catalog references, because rawReferences strips
                // the media entries.
                return files.snapshot(state, rawReferences(state), task);
            });
            default -> mutate(method, payload, task);
        };
    }

    /**
     * The declared size must lie between 1 and the limit for the requested kind. Non-media objects
     * are opened through a snapshot token, while media is opened only when the current state still
     * references it.
     */
    private Object open(
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        String scope = payload.getString("kind");
        JSONObject object = PanoramaRefs.raw(
            scope,
            PanoramaRefs.hash(payload, "sha256"),
            PanoramaRefs.number(payload, "bytes", 1, PanoramaRefs.limit(scope))
        );
        if (!"media".equals(scope)) {
            return files.open(
                object,
                PanoramaRefs.id(payload, "snapshotToken"),
                task
            );
        }
        // The reference check and the open share one lock, so state cannot change between them.
        return database.locked(state -> {
            PanoramaRefs.require(
                references(state).contains(PanoramaRefs.objectKey(object)),
                "E_NOT_FOUND"
            );
            return files.open(object, task);
        });
    }

    /**
     * Handles every state-changing method. The tokens collected first are the uploads the method
     * will consume, for example the pointer and catalog tokens for stageCatalog, or the face
     * tokens for each role for commitGroup.
     */
    private Object mutate(
        String method,
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        List<String> tokens = new ArrayList<>();
        if ("stageCatalog".equals(method)) {
            tokens.add(PanoramaRefs.id(payload, "pointerToken"));
            tokens.add(PanoramaRefs.id(payload, "catalogToken"));
        }
        if ("lease".equals(method) && payload.has("restore")) {
            tokens.add(PanoramaRefs.id(payload.getJSONObject("restore"), "pointerToken"));
            tokens.add(PanoramaRefs.id(payload.getJSONObject("restore"), "catalogToken"));
        }
        if ("commitCover".equals(method)) {
            tokens.add(PanoramaRefs.id(payload, "mediaToken"));
        }
        if ("commitGroup".equals(method)) {
            for (String role : PanoramaRefs.ROLES) {
                tokens.add(PanoramaRefs.id(payload.getJSONObject("faces"), role));
            }
        }
        // A one-element array lets the lambda pass its hold out to the finally block, which
        // releases it whether the write succeeds or throws.
        PanoramaFiles.Hold[] hold = new PanoramaFiles.Hold[1];
        Object result;
        try {
            result = database.write(state -> {
            // Tokens are held inside the write, before the method body runs, so the uploads it
            // reads are held for the whole edit.
            hold[0] = files.hold(tokens, task);
            switch (method) {
                case "stageCatalog" -> stage(state, payload, task);
                case "activateReady" -> activate(state);
                case "lease" -> lease(state, payload, task);
                case "release" -> state.getJSONObject("leases").remove(
                    PanoramaRefs.id(payload, "id")
                );
                case "collect" -> collect(
                    state,
                    PanoramaRefs.number(payload, "now", 0, PanoramaRefs.SAFE)
                );
                case "commitCover" -> commitCover(state, payload, task);
                case "commitGroup" -> commitGroup(state, payload, task);
                default -> throw new PanoramaFailure("E_INVALID");
            }
            return PanoramaRefs.ack();
            }, task);
        } finally {
            if (hold[0] != null) {
                hold[0].close();
            }
        }
        // Collection after a write is best effort; its failure is swallowed so a committed result
        // is still returned.
        try {
            physicalCollect();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Resolves both uploaded tokens and requires a pointer of kind current plus a catalog of kind
     * catalog, otherwise E_INVALID. The result stores the reduced form of each and the pointer
     * hash, then goes through PanoramaState.bundle with the file store before it is returned.
     */
    private JSONObject version(
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        JSONObject pointer = files.token(
            PanoramaRefs.id(payload, "pointerToken"),
            task
        );
        JSONObject catalog = files.token(
            PanoramaRefs.id(payload, "catalogToken"),
            task
        );
        PanoramaRefs.require(
            "current".equals(pointer.getString("kind")) &&
                "catalog".equals(catalog.getString("kind")),
            "E_INVALID"
        );
        JSONObject result = new JSONObject()
            .put("pointer", PanoramaRefs.small(pointer))
            .put("catalog", PanoramaRefs.small(catalog))
            .put("pointerHash", pointer.getString("sha256"));
        PanoramaState.bundle(result, files);
        return result;
    }

    /**
     * Records a new ready version keyed by its pointer sequence, which must lie between 1 and
     * 9007199254740991.
     */
    private void stage(
        JSONObject state,
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        JSONObject version = version(payload, task);
        JSONObject pointer = PanoramaState.bundle(version, files)
            .getJSONObject("pointer");
        long sequence = PanoramaRefs.number(
            pointer,
            "sequence",
            1,
            PanoramaRefs.SAFE
        );
        String key = Long.toString(sequence);
        String edition = pointer.getString("edition");
        String pointerHash = version.getString("pointerHash");
        String catalogHash = version.getJSONObject("catalog")
            .getString("sha256");
        JSONObject bindings = state.getJSONObject("bindings");
        JSONObject editions = state.getJSONObject("editions");
        // A sequence below highest is refused. A sequence already bound must carry the same
        // pointer hash, and an edition already seen must carry the same catalog hash. For example,
        // with highest at 5, staging sequence 5 again with an identical pointer passes, but
        // sequence 4 fails with E_CONFLICT.
        PanoramaRefs.require(
            sequence >= state.getLong("highest") &&
                (!bindings.has(key) ||
                    pointerHash.equals(bindings.getString(key))) &&
                (!editions.has(edition) ||
                    catalogHash.equals(editions.getString(edition))),
            "E_CONFLICT"
        );
        // Staging always moves both highest and ready to this sequence, so a later activate
        // publishes it.
        state.put("highest", sequence).put("ready", sequence);
        bindings.put(key, pointerHash);
        editions.put(edition, catalogHash);
        state.getJSONObject("versions").put(key, version);
        PanoramaState.retain(state);
    }

    /**
     * Promotes the ready version; with nothing ready it does nothing.
     */
    private void activate(JSONObject state) throws Exception {
        if (state.isNull("ready")) {
            return;
        }
        // previous changes only when the active sequence actually changes. With active 3 and ready
        // 4, previous becomes 3 and active 4; with active 4 and ready 4, previous is kept.
        if (
            state.isNull("active") ||
                state.getLong("active") != state.getLong("ready")
        ) {
            state.put("previous", state.get("active"));
        }
        // Clearing ready makes a second activate a no-op until another version is staged.
        state.put("active", state.get("ready")).put("ready", JSONObject.NULL);
        PanoramaState.retain(state);
    }

    /**
     * Stores the lease under its id, replacing any lease already stored under that id. The lease
     * is validated by PanoramaState.lease before anything is written.
     */
    private void lease(
        JSONObject state,
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        String id = PanoramaRefs.id(payload, "id");
        JSONObject lease = payload.getJSONObject("lease");
        PanoramaState.lease(lease);
        if (payload.has("restore")) {
            JSONObject version = version(payload.getJSONObject("restore"), task);
            JSONObject pointer = PanoramaState.bundle(version, files)
                .getJSONObject("pointer");
            String key = Long.toString(
                PanoramaRefs.number(pointer, "sequence", 1, PanoramaRefs.SAFE)
            );
            // A restored version is accepted only if its pointer hash and catalog hash equal the
            // ones already bound for its sequence and edition, so restore can re-add a known
            // version but never introduce a new one.
            PanoramaRefs.require(
                version.getString("pointerHash").equals(
                    state.getJSONObject("bindings").optString(key)
                ) &&
                    version.getJSONObject("catalog").getString("sha256").equals(
                        state.getJSONObject("editions").optString(
                            pointer.getString("edition")
                        )
                    ),
                "E_CONFLICT"
            );
            state.getJSONObject("versions").put(key, version);
        }
        state.getJSONObject("leases").put(id, lease);
        PanoramaState.retain(state);
    }

    /**
     * Drops leases whose expiresAt is at or before now, including a lease that expires exactly at
     * now.
     */
    private void collect(JSONObject state, long now) throws Exception {
        JSONObject leases = state.getJSONObject("leases");
        for (String id : PanoramaRefs.names(leases)) {
            if (leases.getJSONObject(id).getLong("expiresAt") <= now) {
                leases.remove(id);
            }
        }
        PanoramaState.retain(state);
        // Groups are pruned against the retained set computed after the lease removal and retain
        // step.
        Set<String> retained = PanoramaState.retained(state, files);
        JSONObject groups = state.getJSONObject("groups");
        for (String key : PanoramaRefs.names(groups)) {
            if (!retained.contains(key)) {
                groups.remove(key);
            }
        }
    }

    /**
     * Returns JSON null for an uncached cover. Otherwise the image is opened with the byte count
     * recorded when it was committed.
     */
    private Object cover(
        JSONObject state,
        String hash,
        PanoramaTask task
    ) throws Exception {
        String key = "cover:" + hash;
        JSONObject groups = state.getJSONObject("groups");
        if (!groups.has(key)) {
            return JSONObject.NULL;
        }
        JSONObject object = PanoramaRefs.raw(
            "media",
            hash,
            groups.getJSONObject(key).getLong("bytes")
        );
        try {
            // The stored object is checked again as a cover before it is opened.
            PanoramaMedia.role(files.object(object), true);
            return files.open(object, task);
        } catch (Exception error) {
            // Transient failures pass through unchanged; any other failure while reading a cached
            // entry is reported as E_CORRUPT.
            throw cachedFailure(error);
        }
    }

    /**
     * The group key alone encodes the face hashes, so the faces are decoded from the key rather
     * than read from state.
     */
    private Object group(
        JSONObject state,
        String key,
        PanoramaTask task
    ) throws Exception {
        if (!state.getJSONObject("groups").has(key)) {
            return JSONObject.NULL;
        }
        JSONObject faces = PanoramaRefs.faces(key);
        try {
            return files.openFaces(faces, task);
        } catch (Exception error) {
            throw cachedFailure(error);
        }
    }

    /**
     * Passes through only E_BUSY, E_CANCELLED, E_CLOSED and E_STALE_DOCUMENT. Every other error,
     * including exceptions that are not PanoramaFailure, becomes E_CORRUPT.
     */
    private Exception cachedFailure(Exception error) {
        if (error instanceof PanoramaFailure failure && Arrays.asList(
            "E_BUSY",
            "E_CANCELLED",
            "E_CLOSED",
            "E_STALE_DOCUMENT"
        ).contains(failure.code)) {
            return error;
        }
        return new PanoramaFailure("E_CORRUPT");
    }

    /**
     * Caches a cover only if some known version's catalog lists it. The uploaded token must match
     * that capture's cover hash and size, and must pass the cover role check before its bytes
     * count against the quota.
     */
    private void commitCover(
        JSONObject state,
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        String hash = PanoramaRefs.hash(payload, "sha256");
        JSONObject cover = find(state, "cover:" + hash, true)
            .getJSONObject("cover");
        JSONObject token = files.token(PanoramaRefs.id(payload, "mediaToken"), task);
        match(token, cover);
        PanoramaMedia.role(files.object(token), true);
        plan(state, "cover:" + hash, cover.getLong("bytes"));
    }

    /**
     * The cached size of a group is the sum of its face sizes, with each uploaded face matched
     * against the catalog metadata for its role.
     */
    private void commitGroup(
        JSONObject state,
        JSONObject payload,
        PanoramaTask task
    ) throws Exception {
        String key = payload.getString("key");
        JSONObject group = find(state, key, false);
        long bytes = 0;
        for (String role : PanoramaRefs.ROLES) {
            JSONObject metadata = group.getJSONObject("faces").getJSONObject(
                role
            );
            JSONObject token = files.token(
                PanoramaRefs.id(payload.getJSONObject("faces"), role),
                task
            );
            match(token, metadata);
            PanoramaMedia.role(files.object(token), false);
            bytes += metadata.getLong("bytes");
        }
        plan(state, key, bytes);
    }

    /**
     * Searches every stored version's catalog captures and returns the first capture whose cover
     * key or group key equals key; with no match it fails with E_NOT_FOUND.
     */
    private JSONObject find(
        JSONObject state,
        String key,
        boolean isCover
    ) throws Exception {
        JSONObject versions = state.getJSONObject("versions");
        for (String sequence : PanoramaRefs.names(versions)) {
            JSONArray captures = PanoramaState.bundle(
                versions.getJSONObject(sequence),
                files
            ).getJSONObject("catalog").getJSONArray("captures");
            for (int index = 0; index < captures.length(); index++) {
                JSONObject capture = captures.getJSONObject(index);
                String actual = isCover
                    ? "cover:" + capture.getJSONObject("cover").getString(
                        "sha256"
                    )
                    : PanoramaRefs.group(capture);
                if (key.equals(actual)) {
                    return capture;
                }
            }
        }
        throw new PanoramaFailure("E_NOT_FOUND");
    }

    /**
     * Requires a media object whose hash and byte count equal the catalog metadata, otherwise
     * E_INTEGRITY.
     */
    private void match(
        JSONObject object,
        JSONObject metadata
    ) throws Exception {
        PanoramaRefs.require(
            "media".equals(object.getString("kind")) &&
                object.getString("sha256").equals(
                    metadata.getString("sha256")
                ) &&
                object.getLong("bytes") == metadata.getLong("bytes"),
            "E_INTEGRITY"
        );
    }

    /**
     * Inserts or refreshes target with the current time, then evicts the oldest entries until the
     * cache fits its limits.
     */
    private void plan(
        JSONObject state,
        String target,
        long bytes
    ) throws Exception {
        JSONObject groups = state.getJSONObject("groups");
        groups.put(
            target,
            new JSONObject()
                .put("bytes", bytes)
                .put("touched", System.currentTimeMillis())
        );
        long total = 0;
        for (String key : PanoramaRefs.names(groups)) {
            total += groups.getJSONObject(key).getLong("bytes");
        }
        Set<String> retained = PanoramaState.retained(state, files);
        List<String> names = PanoramaRefs.names(groups);
        // Sorting by touched ascending puts the least recently touched entries first.
        names.sort((left, right) -> Long.compare(
            groups.optJSONObject(left).optLong("touched"),
            groups.optJSONObject(right).optLong("touched")
        ));
        // Evict the least recently touched groups until the cache fits 96 MiB and 1024 entries.
        for (String key : names) {
            // Limits are checked again for each entry, so eviction stops as soon as they fit. For
            // example, a 100 MiB total with an unretained 5 MiB oldest group drops that group,
            // reaches 95 MiB, and keeps the rest.
            if (
                (total <= PanoramaRefs.QUOTA &&
                        groups.length() <= 1024) ||
                    key.equals(target) ||
                    retained.contains(key)
            ) {
                continue;
            }
            total -= groups.getJSONObject(key).getLong("bytes");
            groups.remove(key);
        }
        // If the target and retained entries alone exceed the limits, the write fails with
        // E_QUOTA.
        PanoramaRefs.require(
            total <= PanoramaRefs.QUOTA &&
                groups.length() <= 1024,
            "E_QUOTA"
        );
    }

    private Set<String> rawReferences(JSONObject state) throws Exception {
        Set<String> result = references(state);
        result.removeIf(value -> value.startsWith("media:"));
        return result;
    }

    /**
     * Builds the set of object keys the state still needs, in the form kind:sha256. Pointer and
     * catalog hashes come from every version, and media hashes come from cached groups.
     */
    private Set<String> references(JSONObject state) throws Exception {
        Set<String> result = new HashSet<>();
        JSONObject versions = state.getJSONObject("versions");
        for (String sequence : PanoramaRefs.names(versions)) {
            JSONObject version = versions.getJSONObject(sequence);
            result.add(
                "current:" + version.getJSONObject("pointer").getString(
                    "sha256"
                )
            );
            result.add(
                "catalog:" + version.getJSONObject("catalog").getString(
                    "sha256"
                )
            );
        }
        for (String key : PanoramaRefs.names(state.getJSONObject("groups"))) {
            if (key.startsWith("cover:")) {
                // Cover keys already carry the media hash after the six characters of the cover:
                // prefix.
                result.add("media:" + key.substring(6));
                continue;
            }
            JSONObject faces = PanoramaRefs.faces(key);
            for (String role : PanoramaRefs.ROLES) {
                result.add(
                    "media:" + faces.getJSONObject(role).getString("sha256")
                );
            }
        }
        return result;
    }

    /**
     * Gives the file store every referenced key under the lock, so its collection pass sees a
     * consistent state.
     */
    private void physicalCollect() throws Exception {
        database.locked(state -> {
            files.collect(references(state));
            return null;
        });
    }

    /**
     * Collects first, then reserves space for a download. The space is bound to the task's owner
     * and given a destination file.
     */
    Download reserveDownload(
        String kind,
        long declared,
        PanoramaTask task
    ) throws Exception {
        physicalCollect();
        task.check();
        // Downloads of kind current always reserve CURRENT bytes, whatever size was declared; other
        // kinds use the declared size, which must be between 1 and their limit.
        long size = "current".equals(kind)
            ? PanoramaRefs.CURRENT
            : declared;
        PanoramaRefs.require(
            size > 0 && size <= PanoramaRefs.limit(kind),
            "E_INVALID"
        );
        String token = files.reserve(kind, size, task);
        return new Download(files.destination(token, task), token, task.owner());
    }

    JSONObject acceptDownload(
        Download download,
        String kind,
        String sha256,
        long bytes,
        PanoramaTask task
    ) throws Exception {
        // Owners are compared by identity, so only the task owner that reserved the download can
        // accept it.
        PanoramaRefs.require(download.owner == task.owner(), "E_INVALID");
        return files.accept(download.token, kind, sha256, bytes, task);
    }

    void abortDownload(Download download) throws Exception {
        files.drop(download.token, download.owner);
    }

    void dropOwner(Object owner) throws Exception {
        files.dropOwner(owner);
    }

    void dropOwners(Predicate<Object> owned) throws Exception {
        files.dropOwners(owned);
    }

    void close() {
        database.close();
    }

    /**
     * Carries what a caller needs to finish or abandon a reservation: the destination file, the
     * reservation token and the owner that reserved it.
     */
    static final class Download {
        final File file;
        final String token;
        final Object owner;

        Download(File file, String token, Object owner) {
            this.file = file;
            this.token = token;
            this.owner = owner;
        }
    }
}
