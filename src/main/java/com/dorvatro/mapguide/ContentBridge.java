/*
 * Accepts content requests from page JavaScript, runs them one at a time on a storage thread,
 * sends fetches to a two-thread network pool, and hands each finished download back to the storage
 * thread to be stored. Replies are queued and then delivered to the page in batches on the
 * WebView's UI thread. A generation counter is bumped on every page start and on close, and each
 * request carries the value it saw, so work and replies for an earlier page are dropped. Each
 * accepted id holds an in-flight slot from submit until its reply is delivered or discarded, and
 * close retires everything.
 */
package com.dorvatro.mapguide;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.json.JSONObject;

/** JavaScript surface for content requests from local WebView pages. */
public final class ContentBridge {
    /**
     * Maximum number of ids reserved at once; a submit beyond this gets a busy reply without
     * taking a reservation.
     */
    private static final int INFLIGHT_LIMIT = 32;
    private static final int TASK_LIMIT = 32;
    /**
     * Each reply queue holds at most this many replies; when one is full, offer fails and the
     * reply is dropped.
     */
    private static final int REPLY_LIMIT = TASK_LIMIT;
    private static final int MAX_PAYLOAD_LENGTH = 262144;
    /**
     * After close, the network pool gets this long to finish before its queued fetches are
     * cancelled.
     */
    private static final long CLOSE_TIMEOUT_SECONDS = 21;
    /**
     * Replies delivered per UI-thread pass; any left over are handled by a fresh post, so one pass
     * never delivers more than this many.
     */
    private static final int FLUSH_LIMIT = 8;

    private final WebView view;
    private final File root;
    private final Supplier<WebView> currentView;
    /**
     * A single thread, so repository work never overlaps; the lazily created repository field is
     * touched only by tasks on this pool, and by closeInBackground after this pool has drained.
     */
    private final ThreadPoolExecutor serial = executor(1, "kps-content-storage");
    private final ThreadPoolExecutor network = executor(2, "kps-content-network");
    private final ContentDownloader downloader = new ContentDownloader();
    /**
     * Requests capture this at submit and live() compares against it, so pageStarted or close
     * invalidates all earlier work.
     */
    private final AtomicLong generation = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * True while a flushReplies post is pending, so at most one is queued on the UI thread.
     */
    private final AtomicBoolean uiPosted = new AtomicBoolean();
    /**
     * Ids that currently hold a reservation; guarded by synchronizing on the set itself.
     */
    private final Set<String> inFlight = new HashSet<>();
    /**
     * Replies that own a reservation; flushed before rejected ones.
     */
    private final ArrayBlockingQueue<Reply> acceptedReplies = new ArrayBlockingQueue<>(REPLY_LIMIT);
    /**
     * Replies for requests refused before reserving (invalid or busy), so flushing them releases
     * nothing.
     */
    private final ArrayBlockingQueue<Reply> rejectedReplies = new ArrayBlockingQueue<>(REPLY_LIMIT);
    private volatile boolean localPage;
    private ContentRepository repository;

    ContentBridge(WebView view, File root, Supplier<WebView> currentView) {
        this.view = view;
        this.root = root;
        this.currentView = currentView;
    }

    /**
     * The queue is bounded at TASK_LIMIT and uses AbortPolicy, so an excess execute throws
     * RejectedExecutionException instead of blocking; daemon threads don't keep the process alive.
     */
    private static ThreadPoolExecutor executor(int size, String name) {
        return new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(TASK_LIMIT), runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * The increment comes first so work from the previous page is retired; localPage then decides
     * whether the new page may submit at all.
     */
    public void pageStarted(String url) {
        generation.incrementAndGet();
        localPage = NavigationPolicy.local(url);
    }

    private boolean live(long pageGeneration) {
        return !closed.get() && localPage && generation.get() == pageGeneration;
    }

    /**
     * Returns -1 if the id is already reserved, 0 if INFLIGHT_LIMIT ids are reserved, or 1 after
     * adding it. For example, with 32 ids in flight, a new id yields 0 and a repeat of one of them
     * yields -1.
     */
    private int reserve(String id) {
        synchronized (inFlight) {
            if (inFlight.contains(id)) return -1;
            if (inFlight.size() >= INFLIGHT_LIMIT) return 0;
            inFlight.add(id);
            return 1;
        }
    }

    private void release(String id) {
        synchronized (inFlight) {
            inFlight.remove(id);
        }
    }

    /**
     * An id that isn't exactly 32 lowercase hex characters, or a call on a closed bridge or
     * non-local page, is ignored without any reply.
     */
    @JavascriptInterface
    public void submit(String id, String operation, String payload) {
        if (closed.get() || !localPage || id == null || !id.matches("[a-f0-9]{32}")) return;
        // Captured only after those checks, so a navigation from here on retires this request.
        long pageGeneration = generation.get();
        if (operation == null || operation.length() > 32 || payload == null ||
                payload.length() > MAX_PAYLOAD_LENGTH) {
            reply(id, pageGeneration, null, "Invalid content request", false);
            return;
        }
        int reservation = reserve(id);
        // A duplicate id gets no reply, so only the original request answers under that id.
        if (reservation < 0) return;
        if (reservation == 0) {
            reply(id, pageGeneration, null, "Content queue busy", false);
            return;
        }
        try {
            serial.execute(() -> handle(id, pageGeneration, operation, payload));
        } catch (RejectedExecutionException exception) {
            // The storage queue is full; reserved is true so that queueing or dropping this reply
            // frees the slot just taken.
            reply(id, pageGeneration, null, "Content queue busy", true);
        }
    }

    /**
     * Created on first use on the storage thread; if the constructor throws, handle turns that
     * into a failure reply and the next request tries again.
     */
    private ContentRepository repository() throws Exception {
        if (repository == null) repository = new ContentRepository(root);
        return repository;
    }

    /**
     * A request retired while queued only frees its reservation. A fetch does not reply here: its
     * reservation stays held until finishFetch, or the job's own fallback, ends it.
     */
    private void handle(String id, long pageGeneration, String operation, String payload) {
        if (!live(pageGeneration)) {
            release(id);
            return;
        }
        try {
            JSONObject request = ContentRequest.parse(id, operation, payload);
            if ("fetch".equals(operation)) {
                beginFetch(id, pageGeneration, request);
            } else {
                reply(id, pageGeneration, repository().operate(operation, request), null, true);
            }
        } catch (Exception exception) {
            reply(id, pageGeneration, null, "Content native operation failed", true);
        }
    }

    /**
     * "expected" is optional; without it the downloader gets a null sha256 and 0 bytes. The
     * temporary file exists before queueing so the job owns it; if the network queue is full, the
     * file is discarded and the rejection rethrown so handle sends a failure reply.
     */
    private void beginFetch(String id, long pageGeneration, JSONObject request) throws Exception {
        String kind = request.getString("kind");
        String sha256 = null;
        long bytes = 0;
        if (request.has("expected")) {
            JSONObject expected = request.getJSONObject("expected");
            sha256 = expected.getString("sha256");
            bytes = expected.getLong("bytes");
        }
        File temporary = repository().createDownloadFile();
        FetchJob job = new FetchJob(id, pageGeneration, kind, sha256, bytes, temporary);
        try {
            network.execute(job);
        } catch (RejectedExecutionException exception) {
            repository().discardDownload(temporary);
            throw exception;
        }
    }

    /**
     * Runs on the storage thread. handed becomes true only after acceptDownload returns, so on any
     * earlier failure (download failed, page retired, or acceptDownload threw) the finally block
     * discards the temporary file, falling back to a plain delete if discarding throws.
     */
    private void finishFetch(FetchJob job, boolean downloaded) {
        boolean handed = false;
        try {
            if (!downloaded || !live(job.pageGeneration)) {
                throw new IllegalStateException("Retired content fetch");
            }
            // Media is stored as WebP and every other kind as JSON.
            String contentType = "media".equals(job.kind)
                    ? "image/webp"
                    : "application/json";
            JSONObject descriptor = repository().acceptDownload(job.file, contentType);
            handed = true;
            reply(job.id, job.pageGeneration, descriptor, null, true);
        } catch (Exception exception) {
            reply(job.id, job.pageGeneration, null, "Content download failed", true);
        } finally {
            if (!handed) {
                try {
                    repository().discardDownload(job.file);
                } catch (Exception ignored) {
                    job.file.delete();
                }
            }
        }
    }

    /**
     * Builds {"ok":true,"value":…} or {"ok":false,"error":…} and queues it. When reserved is set,
     * every path that doesn't queue the reply (retired page, full queue, JSON failure) releases
     * the id here; otherwise flushReplies releases it.
     */
    private void reply(String id, long pageGeneration, JSONObject value, String error,
                       boolean reserved) {
        if (!live(pageGeneration)) {
            if (reserved) release(id);
            return;
        }
        try {
            JSONObject result = new JSONObject().put("ok", error == null);
            if (error == null) result.put("value", value);
            else result.put("error", error);
            Reply replyValue = new Reply(id, pageGeneration, result.toString(), reserved);
            ArrayBlockingQueue<Reply> queue = reserved ? acceptedReplies : rejectedReplies;
            if (!queue.offer(replyValue)) {
                if (reserved) release(id);
                return;
            }
            scheduleUi();
        } catch (Exception exception) {
            if (reserved) release(id);
        }
    }

    private void scheduleUi() {
        // Only one post is pending at a time; later replies are picked up by the flush already
        // posted.
        if (!uiPosted.compareAndSet(false, true)) return;
        // If post fails, no flush will run, so queued replies are discarded here and their
        // reservations released rather than leaked.
        if (!view.post(this::flushReplies)) {
            uiPosted.set(false);
            Reply pending;
            while ((pending = acceptedReplies.poll()) != null) release(pending.id);
            rejectedReplies.clear();
        }
    }

    /**
     * Delivers up to FLUSH_LIMIT replies, reserved ones first. A reply is evaluated only if its
     * page is still live, this view is the current one and its URL is local; otherwise it is
     * dropped. The finally block always releases reservations.
     */
    private void flushReplies() {
        for (int flushed = 0; flushed < FLUSH_LIMIT; flushed++) {
            Reply pending = acceptedReplies.poll();
            if (pending == null) pending = rejectedReplies.poll();
            if (pending == null) break;
            try {
                if (live(pending.generation) && currentView.get() == view &&
                        NavigationPolicy.local(view.getUrl())) {
                    // The id and the result JSON are both passed as quoted string literals, and
                    // the page callback is called only if it is defined.
                    view.evaluateJavascript("window.__kpsContentNativeResult&&window." +
                            "__kpsContentNativeResult(" + JSONObject.quote(pending.id) + "," +
                            JSONObject.quote(pending.result) + ");", null);
                }
            } catch (RuntimeException ignored) {
                // The reply is dropped; its reservation is still released.
            } finally {
                if (pending.reserved) release(pending.id);
            }
        }
        // Clearing before the recheck means a reply offered during this pass either sees false and
        // posts, or is caught by the recheck.
        uiPosted.set(false);
        if (!acceptedReplies.isEmpty() || !rejectedReplies.isEmpty()) scheduleUi();
    }

    /**
     * Runs only once. It fails live() everywhere, drops queued replies and reservations, and stops
     * new network work, leaving the waiting to a background thread so the caller isn't blocked.
     */
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        generation.incrementAndGet();
        localPage = false;
        network.shutdown();
        acceptedReplies.clear();
        rejectedReplies.clear();
        synchronized (inFlight) {
            inFlight.clear();
        }
        Thread cleanup = new Thread(this::closeInBackground, "kps-content-close");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Order matters. The network pool drains, or its unstarted jobs are cancelled and each queues
     * a finishFetch that discards its file. The storage pool shuts down only after that, so those
     * tasks are still accepted. The repository closes last, after storage work has drained.
     */
    private void closeInBackground() {
        try {
            downloader.close();
        } catch (RuntimeException ignored) {
        }
        try {
            if (!network.awaitTermination(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                cancelQueued(network.shutdownNow());
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            cancelQueued(network.shutdownNow());
        }
        serial.shutdown();
        awaitStorageDrain();
        if (repository != null) repository.close();
    }

    // Waits for queued storage work to finish without interrupting it.
    private void awaitStorageDrain() {
        boolean interrupted = false;
        for (;;) {
            try {
                if (serial.awaitTermination(1, TimeUnit.SECONDS)) break;
            } catch (InterruptedException exception) {
                // An interrupt doesn't end the wait; the flag is restored once the pool has
                // terminated.
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * shutdownNow returns tasks that never started; each FetchJob among them goes through
     * finishFetch with downloaded false, so its file and reservation are cleaned up.
     */
    private void cancelQueued(List<Runnable> queued) {
        for (Runnable work : queued) {
            if (work instanceof FetchJob) ((FetchJob) work).cancelQueued();
        }
    }

    /**
     * A queued reply holding its serialized JSON; reserved tells flushReplies whether to release
     * the id afterwards.
     */
    private static final class Reply {
        final String id;
        final long generation;
        final String result;
        final boolean reserved;

        Reply(String id, long generation, String result, boolean reserved) {
            this.id = id;
            this.generation = generation;
            this.result = result;
            this.reserved = reserved;
        }
    }

    /**
     * Runs on the network pool and always ends by queueing finishFetch on the storage thread. If
     * that pool refuses, the job deletes its file and releases the id itself, so every path frees
     * the reservation.
     */
    private final class FetchJob implements Runnable {
        final String id;
        final long pageGeneration;
        final String kind;
        final String sha256;
        final long bytes;
        final File file;

        FetchJob(String id, long pageGeneration, String kind, String sha256, long bytes,
                 File file) {
            this.id = id;
            this.pageGeneration = pageGeneration;
            this.kind = kind;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.file = file;
        }

        @Override
        public void run() {
            boolean downloaded = false;
            try {
                // A job whose page was retired while queued skips the download and reports as not
                // downloaded.
                if (live(pageGeneration)) {
                    downloader.download(kind, sha256, bytes, file);
                    downloaded = true;
                }
            } catch (Exception ignored) {
                // The failure is reported by finishFetch.
            }
            final boolean complete = downloaded;
            try {
                serial.execute(() -> finishFetch(this, complete));
            } catch (RejectedExecutionException exception) {
                file.delete();
                release(id);
            }
        }

        void cancelQueued() {
            try {
                serial.execute(() -> finishFetch(this, false));
            } catch (RejectedExecutionException exception) {
                file.delete();
                release(id);
            }
        }
    }
}
