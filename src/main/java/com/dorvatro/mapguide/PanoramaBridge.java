/*
 * Connects a WebView page's JavaScript calls to a panorama store and downloader, runs each request
 * off the UI thread and sends a JSON result back into the page. Ordinary requests arrive through
 * submit, are recorded in a map and run one at a time on a single store worker; fetches reserve a
 * file there, download on a two-thread network pool, then return to the store worker to be
 * accepted. Every outcome goes through finish, which queues one reply per request, and flush hands
 * queued replies to the page on the UI thread in small batches. Each page load gets a fresh Owner:
 * work tied to an older owner is cancelled, its replies are dropped, and a background maintenance
 * loop removes its store ownership. close stops intake at once, and a separate thread waits for
 * the pools before closing the store.
 */
package com.dorvatro.mapguide;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class PanoramaBridge {
    /**
     * One worker keeps every store call in submission order. The 28-slot queue matches the
     * 28-entry limit in submit.
     */
    private final ThreadPoolExecutor serial = pool(1, 28, "panorama-store");
    private final ThreadPoolExecutor network = pool(2, 16, "panorama-network");
    private final ThreadPoolExecutor cleanup = pool(2, 64, "panorama-cleanup");
    private final PanoramaDownloader downloader;
    private final Sink sink;
    private final StoreFactory factory;
    /**
     * In-flight ordinary requests by id, in arrival order. An entry stays here until its reply is
     * delivered or dropped. This map's monitor also guards controls.
     */
    private final Map<String, Entry> ordinary = new LinkedHashMap<>();
    /**
     * Immediate replies for cancel, dropToken and rejected requests, at most four at a time.
     */
    private final Map<String, Reply> controls = new LinkedHashMap<>();
    /**
     * Finished ordinary replies waiting for the UI thread. If it is full, finish closes the whole
     * bridge.
     */
    private final ArrayBlockingQueue<Reply> replies = new ArrayBlockingQueue<>(28);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * True while a flush is scheduled on the UI thread, so at most one is pending.
     */
    private final AtomicBoolean posted = new AtomicBoolean();
    /**
     * maintenanceQueued marks a maintenance loop queued or running. maintenanceWanted marks that
     * another pass is needed.
     */
    private final AtomicBoolean maintenanceQueued = new AtomicBoolean();
    private final AtomicBoolean maintenanceWanted = new AtomicBoolean();
    /**
     * Identity of the current page load. It is compared by reference and replaced on every
     * pageStarted.
     */
    private volatile Owner owner = new Owner(this);
    private volatile boolean local;
    private volatile boolean paused;
    /**
     * Opened lazily by store() on the store worker. Other threads read it and skip store work
     * while it is null.
     */
    private volatile PanoramaStore store;

    /**
     * Separates the bridge from the view: scheduling on the UI thread, checking the view still
     * shows a local page, and handing a result to the page.
     */
    interface Sink {
        boolean post(Runnable operation);
        boolean currentLocal();
        void deliver(String id, String json);
    }

    interface StoreFactory { PanoramaStore open() throws Exception; }

    PanoramaBridge(Sink sink, StoreFactory factory, PanoramaDownloader downloader) {
        this.sink = sink;
        this.factory = factory;
        this.downloader = downloader;
    }

    /**
     * Fixed-size pool with a bounded queue and daemon threads. AbortPolicy makes a full queue or a
     * shut-down pool throw RejectedExecutionException instead of blocking.
     */
    private static ThreadPoolExecutor pool(int workers, int queue, String name) {
        return new ThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queue),
                runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * currentLocal also requires the supplier to still return this same view, so replies are not
     * delivered into a replaced view. deliver quotes both id and JSON as JavaScript string
     * literals, so the page receives the result as text, and it calls the page hook only if it
     * exists.
     */
    public PanoramaBridge(WebView view, File database, Supplier<WebView> current) {
        this(new Sink() {
            @Override public boolean post(Runnable operation) { return view.post(operation); }

            @Override public boolean currentLocal() {
                return current.get() == view && NavigationPolicy.local(view.getUrl());
            }

            @Override public void deliver(String id, String json) {
                view.evaluateJavascript(
                        "window.__kpsPanoramaNativeResult&&window.__kpsPanoramaNativeResult("
                                + JSONObject.quote(id) + "," + JSONObject.quote(json) + ");",
                        null
                );
            }
        }, () -> new PanoramaStore(database), new PanoramaDownloader());
    }

    public void pageStarted(String url) {
        if (closed.get()) return;
        Owner retired = owner;
        // Marking the old owner retired first makes live() false for its in-flight work before the
        // new owner is even installed.
        retired.retired = true;
        owner = new Owner(this);
        local = NavigationPolicy.local(url);
        cancelOwner(retired);
        // Queues removal of store ownership held by retired pages.
        maintenance();
    }

    /**
     * Cancels the current page's work. While paused, submit fails new requests with E_CANCELLED
     * and Fetch.run refuses to start. resume only clears the flag; cancelled work is not
     * restarted.
     */
    public void pause() {
        paused = true;
        cancelOwner(owner);
    }

    public void resume() { paused = false; }

    private boolean live(Owner page) {
        return !closed.get() && local && owner == page && !page.retired;
    }

    @JavascriptInterface
    public void submit(String id, String operation, String data) {
        // Runs on the JavaScript binder thread. An id that is not exactly 32 lowercase hex
        // characters is ignored without any reply, because replies are keyed by id.
        if (closed.get() || !local || id == null || !id.matches("[a-f0-9]{32}")) return;
        // Captured once, so the request stays tied to the page that sent it even if pageStarted
        // runs concurrently.
        Owner page = owner;
        JSONObject payload;
        try {
            payload = PanoramaRequest.parse(id, operation, data);
        } catch (Exception error) {
            control(id, page, null, "E_INVALID");
            return;
        }
        // cancel and dropToken skip the queue, so they can act while ordinary requests are still
        // waiting.
        if ("cancel".equals(operation)) { cancel(id, page, payload); return; }
        if ("dropToken".equals(operation)) { drop(id, page, payload); return; }
        Entry entry;
        synchronized (ordinary) {
            // A reused id is ignored, so it never gets a second reply.
            if (ordinary.containsKey(id) || controls.containsKey(id)) return;
            // With 28 entries in flight, the 29th request gets E_BUSY.
            if (ordinary.size() >= 28) { control(id, page, null, "E_BUSY"); return; }
            entry = new Entry(id, page, operation, payload);
            ordinary.put(id, entry);
        }
        // Registered after the entry is in the map. Any later cancellation therefore goes through
        // cancelWork and reports a completion.
        entry.task.onCancel(() -> cancelWork(entry));
        try {
            // Failing after registration routes the pause through finish, so the page still gets
            // E_CANCELLED.
            if (paused) throw new PanoramaFailure("E_CANCELLED");
            if ("fetch".equals(operation)) downloader.scheduleDeadline(entry.task);
            serial.execute(entry.work);
        } catch (Exception error) {
            // A full store queue throws RejectedExecutionException, which is reported as E_BUSY.
            finish(entry, null, error instanceof PanoramaFailure failure ? failure.code : "E_BUSY");
        }
    }

    /**
     * Finds the target by the payload's requestId, and only cancels it if it belongs to the same
     * page. The reply is {"requested": false} when nothing matched or task.cancel returned false.
     */
    private void cancel(String id, Owner page, JSONObject payload) {
        boolean cancelled = false;
        Entry target;
        synchronized (ordinary) {
            if (ordinary.containsKey(id) || controls.containsKey(id)) return;
            target = ordinary.get(payload.optString("requestId"));
            if (target != null && target.page == page) cancelled = target.task.cancel();
        }
        try {
            control(id, page, new JSONObject().put("requested", cancelled), null);
        } catch (Exception ignored) { }
    }

    /**
     * Runs on the calling thread, not the store worker. If the store was never opened there is
     * nothing to drop, and it reports committed.
     */
    private void drop(String id, Owner page, JSONObject payload) {
        synchronized (ordinary) {
            if (ordinary.containsKey(id) || controls.containsKey(id)) return;
        }
        try {
            control(id, page,
                    store == null ? new JSONObject().put("committed", true)
                            : store.execute("dropToken", payload, new PanoramaTask(page)),
                    null);
        } catch (Exception error) {
            control(id, page, null, code(error));
        }
    }

    /**
     * Only the store worker calls this, so the unsynchronized check-then-set opens one store. A
     * failing open leaves the field null, so the next call tries again.
     */
    private PanoramaStore store() throws Exception {
        PanoramaStore value = store;
        if (value == null) { value = factory.open(); store = value; }
        return value;
    }

    private void handle(Entry entry) {
        try {
            entry.task.check();
            // A request from a page that has since been replaced or closed fails here, before
            // touching the store.
            if (!live(entry.page)) throw new PanoramaFailure("E_STALE_DOCUMENT");
            if ("fetch".equals(entry.operation)) {
                // A fetch returns once network work is queued. finish is called later from Fetch.
                startFetch(entry);
                return;
            }
            finish(entry, store().execute(entry.operation, entry.payload, entry.task), null);
        } catch (Exception error) {
            finish(entry, null, code(error));
        }
    }

    /**
     * Without an expected verifier, the hash stays null and the length stays 0; Fetch then hashes
     * the downloaded file itself.
     */
    private void startFetch(Entry entry) throws Exception {
        String kind = entry.payload.getString("kind");
        String expected = null;
        long expectedLength = 0;
        if (entry.payload.has("expected")) {
            JSONObject verifier = entry.payload.getJSONObject("expected");
            expected = verifier.getString("sha256");
            expectedLength = verifier.getLong("bytes");
        }
        PanoramaStore.Download artifact = store().reserveDownload(kind, expectedLength, entry.task);
        Fetch download = new Fetch(entry, artifact, kind, expected, expectedLength);
        entry.fetch = download;
        // After the reservation exists, cancelling also pulls the queued download and releases the
        // reserved file.
        entry.task.onCancel(() -> {
            network.remove(download);
            try { store.abortDownload(artifact); } catch (Exception ignored) { }
        });
        try {
            entry.task.check();
            network.execute(download);
        } catch (Exception error) {
            // A cancel that raced in, or a full network queue (2 running plus 16 waiting),
            // releases the reservation. Rejection then maps to E_STORAGE through code().
            store.abortDownload(artifact);
            throw error;
        }
    }

    /**
     * Pulls pending work from both queues. If task.check throws a code, that code is reported;
     * otherwise the result is E_CANCELLED.
     */
    private void cancelWork(Entry entry) {
        serial.remove(entry.work);
        Fetch download = entry.fetch;
        if (download != null) network.remove(download);
        String code = "E_CANCELLED";
        try {
            entry.task.check();
        } catch (PanoramaFailure failure) {
            code = failure.code;
        }
        finish(entry, null, code);
    }

    /**
     * Cancel side effects run on the cleanup pool, not on the thread that cancelled.
     */
    private void dispatchEffects(PanoramaTask task) {
        cleanup.execute(task::runCancelEffects);
    }

    private void cancelOwner(Owner page) {
        List<Entry> active;
        // Copying under the lock lets cancel callbacks run outside it, since they call finish,
        // which takes the lock again.
        synchronized (ordinary) { active = new ArrayList<>(ordinary.values()); }
        for (Entry entry : active) if (entry.page == page) entry.task.cancel();
    }

    private static String code(Exception error) {
        // Anything that is not a PanoramaFailure, including JSON errors and rejected tasks, is
        // reported as E_STORAGE.
        return error instanceof PanoramaFailure failure ? failure.code : "E_STORAGE";
    }

    /**
     * Builds {"ok":true,"value":...} or {"ok":false,"error":{"code":...,"message":...}} with a
     * fixed message. Output over 262144 UTF-8 bytes throws instead; finish then releases the
     * value's tokens and replies with that error.
     */
    private static String result(Object value, String code) throws Exception {
        JSONObject result = new JSONObject().put("ok", code == null);
        result.put(
                code == null ? "value" : "error",
                code == null
                        ? (value == null ? JSONObject.NULL : value)
                        : new JSONObject().put("code", code)
                        .put("message", "Panorama operation could not complete")
        );
        String json = result.toString();
        if (json.getBytes(StandardCharsets.UTF_8).length > 262144) {
            throw new PanoramaFailure("E_STORAGE");
        }
        return json;
    }

    private void finish(Entry entry, Object value, String code) {
        // Only the first completion is reported; a late result of a cancelled task releases its tokens.
        if (!entry.done.compareAndSet(false, true)) {
            if (entry.task.cancelled()) releaseResult(value, entry.page);
            return;
        }
        // The task's deadline tracking ends once the first completion is recorded.
        downloader.retire(entry.task);
        String reported = entry.task.finish(code);
        // A successful value whose task reports a failure code will reach the page as an error, so
        // its tokens are released here.
        if (code == null && reported != null) releaseResult(value, entry.page);
        try {
            // A reply for a stale page is never queued. The entry is simply forgotten.
            if (!live(entry.page)) {
                remove(entry);
                return;
            }
            String json;
            try {
                json = result(value, reported);
            } catch (PanoramaFailure oversized) {
                releaseResult(value, entry.page);
                json = result(null, oversized.code);
            }
            Reply reply = new Reply(entry.id, json, entry.page, entry);
            if (!replies.offer(reply)) {
                remove(entry);
                close();
                return;
            }
            post();
        } catch (Exception error) {
            remove(entry);
        } finally {
            // Late completions from a retired page may have created store ownership, so
            // maintenance runs again.
            if (entry.page.retired) maintenance();
        }
    }

    /**
     * A result holds either one top-level token or one token per cube face layer. Each is released
     * with dropToken.
     */
    private void releaseResult(Object value, Owner page) {
        if (!(value instanceof JSONObject) || store == null) return;
        JSONObject result = (JSONObject) value;
        if (result.has("token")) {
            releaseToken(result.optString("token"), page);
            return;
        }
        String[] images = {"front", "right", "back", "left", "up", "down"};
        for (String name : images) {
            JSONObject layer = result.optJSONObject(name);
            if (layer != null) releaseToken(layer.optString("token"), page);
        }
    }

    private void releaseToken(String token, Owner page) {
        // A missing token reads as an empty string, fails this pattern, and is skipped.
        if (!token.matches("[a-f0-9]{32}")) return;
        try {
            store.execute(
                    "dropToken",
                    new JSONObject().put("token", token),
                    new PanoramaTask(page)
            );
        } catch (Exception ignored) { }
    }

    /**
     * Dropped silently when the page is no longer live, the id is already in use, or four control
     * replies are already pending.
     */
    private void control(String id, Owner page, Object value, String code) {
        if (!live(page)) return;
        synchronized (ordinary) {
            if (ordinary.containsKey(id) || controls.containsKey(id)
                    || controls.size() >= 4) {
                return;
            }
            try {
                controls.put(id, new Reply(id, result(value, code), page, null));
            } catch (Exception ignored) {
                return;
            }
        }
        post();
    }

    private void remove(Entry entry) {
        synchronized (ordinary) {
            // Removes only if the map still holds this very entry.
            if (ordinary.get(entry.id) == entry) ordinary.remove(entry.id);
        }
    }

    private void post() {
        if (!posted.compareAndSet(false, true)) return;
        // If the UI thread will not take the flush, the bridge closes, because replies could never
        // be delivered.
        if (!sink.post(this::flush)) {
            posted.set(false);
            close();
        }
    }

    private void flush() {
        // At most eight replies per pass; the rest are reposted to the UI thread.
        for (int count = 0; count < 8; count++) {
            // Ordinary replies go first. Control replies are read but stay in the map until the
            // finally block removes them.
            Reply reply = replies.poll();
            if (reply == null) {
                synchronized (ordinary) {
                    var iterator = controls.values().iterator();
                    reply = iterator.hasNext() ? iterator.next() : null;
                }
            }
            if (reply == null) break;
            try {
                // Delivered only if the page is still live and the view still shows a local page.
                // Otherwise the reply is dropped but still removed.
                if (live(reply.page) && sink.currentLocal()) sink.deliver(reply.id, reply.json);
            } catch (RuntimeException ignored) {
            } finally {
                // The entry leaves ordinary only now, so it counts toward the 28 limit until its
                // reply is handed over. For example, 11 queued replies take two passes: 8, then 3.
                if (reply.target != null) remove(reply.target);
                else synchronized (ordinary) { controls.remove(reply.id); }
            }
        }
        // Cleared before the recheck, so a reply added meanwhile either posts its own flush or is
        // caught by the recheck.
        posted.set(false);
        synchronized (ordinary) {
            if (!replies.isEmpty() || !controls.isEmpty()) post();
        }
    }

    private void maintenance() {
        // Set before the queued check, so a loop already running sees the request and makes
        // another pass.
        maintenanceWanted.set(true);
        if (!maintenanceQueued.compareAndSet(false, true)) return;
        try {
            cleanup.execute(() -> {
                try {
                    do {
                        maintenanceWanted.set(false);
                        PanoramaStore opened = store;
                        if (opened != null) {
                            opened.dropOwners(value -> value instanceof Owner page
                                    && page.bridge == this && page.retired);
                        }
                    } while (maintenanceWanted.get());
                } catch (Exception ignored) {
                } finally {
                    maintenanceQueued.set(false);
                    // Covers a request that arrived after the loop's last check but before queued
                    // was cleared.
                    if (maintenanceWanted.get() && !cleanup.isShutdown()) maintenance();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected loop leaves the request pending until the next call.
            maintenanceQueued.set(false);
        }
    }

    /**
     * Runs only once. Flags are set first so live() is false everywhere. Cleared replies are never
     * delivered. Waiting for the pools happens on its own thread, so the caller never blocks.
     */
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        local = false;
        paused = true;
        owner.retired = true;
        List<Entry> active;
        synchronized (ordinary) {
            active = new ArrayList<>(ordinary.values());
            controls.clear();
        }
        // Cancel effects go to the cleanup pool, which is still running at this point.
        for (Entry entry : active) entry.task.cancel();
        downloader.close();
        serial.shutdown();
        network.shutdown();
        replies.clear();
        Thread closeThread = new Thread(this::drainClose, "panorama-close");
        closeThread.setDaemon(true);
        closeThread.start();
    }

    /**
     * Waits without limit in one-second steps, and restores the interrupt flag afterwards if one
     * arrived.
     */
    private static void drain(ThreadPoolExecutor executor) {
        boolean interruption = false;
        for (;;) {
            try {
                if (executor.awaitTermination(1, TimeUnit.SECONDS)) break;
            } catch (InterruptedException ignored) {
                interruption = true;
            }
        }
        if (interruption) Thread.currentThread().interrupt();
    }

    private void drainClose() {
        // Network first, because Fetch queues acceptance onto the store worker. Cleanup goes last,
        // because work in both pools can dispatch cancel effects there.
        drain(network);
        drain(serial);
        cleanup.shutdown();
        drain(cleanup);
        PanoramaStore store = this.store;
        if (store != null) {
            try {
                // Drops every owner of this bridge, retired or not, before closing the store.
                store.dropOwners(value -> value instanceof Owner owner && owner.bridge == this);
            } catch (Exception ignored) { }
            store.close();
        }
        synchronized (ordinary) {
            ordinary.clear();
            controls.clear();
        }
    }

    /**
     * Per-page-load token compared by reference. The bridge field lets dropOwners select only this
     * bridge's owners.
     */
    private static final class Owner {
        final PanoramaBridge bridge;
        volatile boolean retired;
        Owner(PanoramaBridge bridge) { this.bridge = bridge; }
    }

    private static final class Reply {
        final String id;
        final String json;
        final Owner page;
        /**
         * Null for control replies. Otherwise this is the entry removed from ordinary after
         * delivery.
         */
        final Entry target;
        Reply(String id, String json, Owner page, Entry target) {
            this.id = id;
            this.json = json;
            this.page = page;
            this.target = target;
        }
    }

    /**
     * One ordinary request. done makes sure only the first finish is reported.
     */
    private final class Entry {
        final String id;
        final Owner page;
        final String operation;
        final JSONObject payload;
        final PanoramaTask task;
        final Runnable work;
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Written on the store worker and read by cancelWork on other threads.
         */
        volatile Fetch fetch;

        Entry(String id, Owner page, String operation, JSONObject payload) {
            this.id = id;
            this.page = page;
            this.operation = operation;
            this.payload = payload;
            this.task = new PanoramaTask(
                    id,
                    page,
                    "fetch".equals(operation),
                    PanoramaBridge.this::dispatchEffects
            );
            // One fixed Runnable instance, so serial.remove can find it in the queue.
            this.work = () -> handle(this);
        }
    }

    private final class Fetch implements Runnable {
        final Entry entry;
        final PanoramaStore.Download download;
        final String kind;
        final String hash;
        final long expectedBytes;
        Fetch(Entry entry, PanoramaStore.Download download, String kind,
              String hash, long expectedBytes) {
            this.entry = entry;
            this.download = download;
            this.kind = kind;
            this.hash = hash;
            this.expectedBytes = expectedBytes;
        }

        @Override
        public void run() {
            try {
                // The page and pause checks are repeated, because the download may have waited in
                // the network queue.
                if (!live(entry.page)) throw new PanoramaFailure("E_STALE_DOCUMENT");
                if (paused) throw new PanoramaFailure("E_CANCELLED");
                entry.task.check();
                downloader.download(kind, hash, expectedBytes, download.file, entry.task);
                // Acceptance goes back to the store worker, so every store call stays on that one
                // thread.
                serial.execute(() -> {
                    try {
                        entry.task.check();
                        // Without an expected hash, the hash of the downloaded file is recorded.
                        String accepted = hash == null ? ContentHash.hex(download.file) : hash;
                        finish(
                                entry,
                                store().acceptDownload(
                                        download,
                                        kind,
                                        accepted,
                                        download.file.length(),
                                        entry.task
                                ),
                                null
                        );
                    } catch (Exception error) {
                        abort();
                        finish(entry, null, code(error));
                    }
                });
            } catch (Exception error) {
                abort();
                // Failures that are not a PanoramaFailure, including rejection by a store worker
                // that was shut down, are reported as E_NETWORK.
                finish(entry, null,
                        error instanceof PanoramaFailure failure ? failure.code : "E_NETWORK");
            }
        }

        void abort() {
            try { store.abortDownload(download); } catch (Exception ignored) { }
        }
    }
}
