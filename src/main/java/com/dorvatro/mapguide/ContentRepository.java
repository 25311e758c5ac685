/*
 * Serializes all content storage operations over one ContentFiles and its ContentDatabase. Each
 * entry point locks the repository and then the shared files object, always in that order, so
 * other code locking the same files object is excluded too. operate dispatches a named operation
 * either straight to the files or into a database transaction over the catalog JSON. Once close
 * has run, every entry point except discardDownload and close refuses work.
 */
package com.dorvatro.mapguide;

import static com.dorvatro.mapguide.ContentRefs.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class ContentRepository {
    private final ContentFiles files;
    private final ContentDatabase database;
    private boolean closed;

    ContentRepository(File directory) throws Exception {
        files = ContentFiles.acquire(directory);
        // The database is built under the files lock, matching how every later access takes it.
        synchronized (files) { database = new ContentDatabase(files.root()); }
    }

    synchronized JSONObject operate(String operation, JSONObject request) throws Exception {
        require(!closed, "Content repository closed");
        synchronized (files) {
            switch (operation) {
                case "catalog": return catalog(request);
                case "open": return files.open(request);
                case "readChunk": return files.readChunk(request);
                // dropToken and abort share one path: the request may hold only a valid token,
                // which is dropped from the files.
                case "dropToken": case "abort": keys(request, "token", ""); files.drop(token(request)); return new JSONObject();
                case "begin": return files.begin(request);
                case "writeChunk": return files.writeChunk(request);
                case "seal": files.seal(request); return new JSONObject();
                case "commitReady": return commit(request);
                case "activateReady": return activate(request);
                case "lease": return lease(request);
                case "release": return release(request);
                case "collect": return collect(request);
                default: throw new IllegalArgumentException("Unsupported content storage operation");
            }
        }
    }

    synchronized File createDownloadFile() throws Exception {
        require(!closed, "Content repository closed");
        synchronized (files) { return files.createDownloadFile(); }
    }

    synchronized JSONObject acceptDownload(File file, String mime) throws Exception {
        require(!closed, "Content repository closed");
        synchronized (files) { return files.acceptDownload(file, mime); }
    }

    synchronized void discardDownload(File file) throws Exception {
        synchronized (files) { files.discardDownload(file); }
    }

    private JSONObject catalog(JSONObject request) throws Exception {
        keys(request, "", "");
        // Recovery runs inside the transaction, so the returned catalog reflects the recovered
        // state; a copy is returned so the caller cannot alter the transaction's object.
        return database.transaction((catalog) -> {
            ContentCatalog.recover(catalog, files);
            return copy(catalog);
        });
    }

    private JSONObject commit(JSONObject request) throws Exception {
        keys(request, "token", "");
        JSONObject bundle = files.staged(token(request));
        // The staged bundle is verified against the stored files before the transaction opens,
        // so a failed verification leaves the catalog untouched.
        JSONObject metadata = ContentBundleValidation.verify(bundle, files);
        return database.transaction((catalog) -> {
            ContentCatalog.ready(catalog, bundle, metadata); return new JSONObject();
        });
    }

    private JSONObject activate(JSONObject request) throws Exception {
        keys(request, "", "");
        return database.transaction((catalog) -> {
            // A pending ready version is verified again before activation; with no ready version,
            // activation proceeds without verification.
            if (!catalog.isNull("ready")) ContentBundleValidation.verify(catalog.getJSONObject("versions")
                    .getJSONObject(Long.toString(catalog.getLong("ready"))), files);
            ContentCatalog.activate(catalog); return new JSONObject();
        });
    }

    private JSONObject lease(JSONObject request) throws Exception {
        keys(request, "id,sequence,expiresAt", "restoreToken");
        String id = string(request, "id", 1, 128);
        long sequence = integer(request, "sequence", 1, SAFE);
        long expires = integer(request, "expiresAt", 0, SAFE);
        JSONObject restore = null;
        // The optional restore token is resolved to its staged bundle outside the transaction.
        if (request.has("restoreToken")) {
            String token = string(request, "restoreToken", 32, 32);
            require(token.matches("[a-f0-9]{32}"), "Invalid content restore token");
            restore = files.staged(token);
        }
        // Copied into an effectively final variable so the lambda can capture it.
        JSONObject bundle = restore;
        return database.transaction((catalog) -> {
            ContentCatalog.lease(catalog, id, sequence, expires, bundle, files);
            return new JSONObject();
        });
    }

    private JSONObject release(JSONObject request) throws Exception {
        keys(request, "id", "");
        String id = string(request, "id", 1, 128);
        return database.transaction((catalog) -> { catalog.getJSONObject("leases").remove(id); return new JSONObject(); });
    }

    private JSONObject collect(JSONObject request) throws Exception {
        keys(request, "now", "");
        long now = integer(request, "now", 0, SAFE);
        Set<String> removed = new HashSet<String>();
        JSONObject result = database.transaction((catalog) -> {
            // Removed entries are gathered inside the transaction, and files are deleted only
            // after the transaction call completes.
            removed.addAll(ContentCatalog.collect(catalog, now));
            return new JSONObject();
        });
        files.collect(removed);
        return result;
    }

    synchronized void close() {
        // A second close returns without touching the database.
        if (closed) return;
        closed = true;
        synchronized (files) { database.close(); }
    }
}
