/*
 * Downloads one resource per call over HTTPS into a file that must not exist yet, enforcing a
 * PanoramaNetworkPolicy spec built from the path, hash and expected size. download creates the
 * target, opens and configures a connection, and validates the status, final URL and headers. It
 * then streams the body under a byte limit and checks the length, the content hash and, for the
 * media path, the image itself. Any failure deletes the file. A single timer thread runs each
 * task's expire at its deadline. The deadlines map, guarded by this object's monitor, lets close
 * cancel every task still in flight.
 */
package com.dorvatro.mapguide;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

/** Runs HTTPS downloads checked against PanoramaNetworkPolicy. */
public final class PanoramaDownloader implements Closeable {
    /**
     * A daemon thread, so pending deadlines don't keep the JVM alive. The constructor enables
     * remove-on-cancel so retired deadlines leave the queue at once.
     */
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "panorama-deadline");
        thread.setDaemon(true);
        return thread;
    });
    private final ConnectionFactory factory;
    /**
     * An entry exists only from a scheduleDeadline call that returns true until retire or close.
     */
    private final Map<PanoramaTask, ScheduledFuture<?>> deadlines = new HashMap<>();
    private boolean closed;

    /**
     * The public constructor casts url.openConnection(), which throws ClassCastException for a
     * plain http URL.
     */
    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws Exception;
    }

    PanoramaDownloader(ConnectionFactory factory) {
        this.factory = factory;
        timer.setRemoveOnCancelPolicy(true);
    }

    public PanoramaDownloader() {
        this(url -> (HttpsURLConnection) url.openConnection());
    }

    /**
     * Returns false without rescheduling when the task already has a deadline, so only the call
     * that registered it retires it.
     */
    synchronized boolean scheduleDeadline(PanoramaTask task) throws Exception {
        if (closed) {
            throw new PanoramaFailure("E_CLOSED");
        }
        if (deadlines.containsKey(task)) {
            return false;
        }
        deadlines.put(task, timer.schedule(
                task::expire, task.remainingMillis(), TimeUnit.MILLISECONDS));
        return true;
    }

    synchronized void retire(PanoramaTask task) {
        ScheduledFuture<?> scheduled = deadlines.remove(task);
        if (scheduled != null) {
            // Passing false means an expire that is already running is not interrupted.
            scheduled.cancel(false);
        }
    }

    private static void configure(
            HttpsURLConnection connection,
            PanoramaNetworkPolicy.Spec spec,
            PanoramaTask task) throws Exception {
        // Redirects are not followed, so a 3xx reaches response as a non-200 status and becomes
        // E_NETWORK.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Identity encoding keeps the received bytes equal to Content-Length and to the hashed
        // file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", spec.mime);
        // Only fetches without a hash ask caches to revalidate.
        if (spec.hash == null) {
            connection.setRequestProperty("Cache-Control", "no-cache");
        }
        // Both timeouts take what is left of the task's budget rather than a fixed value.
        connection.setConnectTimeout(task.remainingMillis());
        connection.setReadTimeout(task.remainingMillis());
    }

    private static long response(
            HttpsURLConnection connection,
            PanoramaNetworkPolicy.Spec spec,
            PanoramaTask task) throws Exception {
        if (connection.getResponseCode() != 200) {
            throw new PanoramaFailure("E_NETWORK");
        }
        task.check();
        // The final URL must equal the requested one, as a second guard against redirection.
        if (!connection.getURL().toExternalForm().equals(spec.url.toExternalForm())) {
            throw new PanoramaFailure("E_NETWORK");
        }
        String type = connection.getHeaderField("Content-Type");
        String encoding = connection.getHeaderField("Content-Encoding");
        // Parameters and case are ignored, so "X; charset=utf-8" matches a spec.mime of x. Any
        // Content-Encoding other than identity is refused.
        if (type == null
                || !spec.mime.equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))
                || encoding != null && !"identity".equalsIgnoreCase(encoding.trim())) {
            throw new PanoramaFailure("E_NETWORK");
        }
        String value = connection.getHeaderField("Content-Length");
        if (value == null) {
            // -1 means no length was advertised, and download then checks only the streamed count.
            return -1L;
        }
        try {
            long length = Long.parseLong(value);
            // parseLong accepts a leading sign, so the digit pattern rejects "+12". Overflow and
            // every rejected value become NumberFormatException and then E_NETWORK.
            if (!value.matches("[0-9]+") || length < 1 || length > spec.limit
                    || spec.expectedBytes > 0 && length != spec.expectedBytes) {
                throw new NumberFormatException();
            }
            return length;
        } catch (NumberFormatException ignored) {
            throw new PanoramaFailure("E_NETWORK");
        }
    }

    private static long stream(
            HttpsURLConnection connection,
            File target,
            long limit,
            PanoramaTask task,
            AtomicReference<InputStream> input) throws Exception {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        try (InputStream source = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(target)) {
            // Published so a cancel action on another thread can close the body and unblock read.
            input.set(source);
            task.check();
            while (true) {
                // Refreshed before every read so the timeout shrinks with the deadline. For
                // example, 5000 ms left at the start may be 1200 ms left after slow chunks.
                connection.setReadTimeout(task.remainingMillis());
                int count = source.read(buffer);
                // Checked after each read so a cancellation during a blocked read takes precedence
                // over any data returned.
                task.check();
                if (count < 0) {
                    break;
                }
                if (count == 0) {
                    continue;
                }
                total += count;
                // Checked before writing, so the file never holds more than limit bytes.
                if (total > limit) {
                    throw new PanoramaFailure("E_INTEGRITY");
                }
                output.write(buffer, 0, count);
            }
            output.flush();
            // Forces the data to storage before the file is hashed and returned.
            output.getFD().sync();
            task.check();
        } finally {
            // Cleared so later disconnect calls find no stream to close.
            input.set(null);
        }
        return total;
    }

    public File download(
            String path,
            String hash,
            long expectedBytes,
            File target,
            PanoramaTask task) throws Exception {
        PanoramaNetworkPolicy.Spec spec = PanoramaNetworkPolicy.request(path, hash, expectedBytes);
        task.check();
        // false when this task already has a deadline, and then this call leaves retiring it to
        // the registering call.
        boolean registered = scheduleDeadline(task);
        HttpsURLConnection connection = null;
        AtomicReference<InputStream> body = new AtomicReference<>();
        boolean remove = false;
        try {
            // If the file already exists, remove stays false, so finally never deletes a file this
            // call did not create.
            if (!target.createNewFile()) {
                throw new PanoramaFailure("E_STORAGE");
            }
            // From here on the target file is ours and is removed on failure.
            remove = true;
            connection = factory.open(spec.url);
            HttpsURLConnection opened = connection;
            // Registers disconnecting this connection and closing its current body as the task's
            // cancel action.
            task.onCancel(() -> disconnect(opened, body.get()));
            task.check();
            configure(connection, spec, task);
            long advertised = response(connection, spec, task);
            long received = stream(connection, target, spec.limit, task, body);
            // For example, a Content-Length of 2048 with 2000 bytes streamed fails. With no
            // header, only the nonzero count and a positive expectedBytes are checked.
            if (received < 1 || advertised >= 0 && received != advertised
                    || expectedBytes > 0 && received != expectedBytes) {
                throw new PanoramaFailure("E_INTEGRITY");
            }
            if (hash != null) {
                try {
                    ContentHash.verify(target, hash, expectedBytes);
                } catch (IOException invalid) {
                    throw new PanoramaFailure("E_INTEGRITY");
                }
            }
            if ("media".equals(path)) {
                PanoramaMedia.verify(target);
            }
            task.check();
            remove = false;
            return target;
        } catch (Exception first) {
            // A cancellation or expiry reported here takes precedence over the original failure.
            task.check();
            throw first;
        } finally {
            // Runs on success too. The body is normally already closed and cleared by stream.
            disconnect(connection, body.get());
            if (registered) {
                retire(task);
            }
            if (remove && target.isFile()) {
                target.delete();
            }
        }
    }

    /**
     * Swallows errors so cleanup in finally and in cancel actions cannot replace the outcome
     * already being reported.
     */
    private static void disconnect(HttpsURLConnection connection, InputStream input) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        List<PanoramaTask> active;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            active = new ArrayList<>(deadlines.keySet());
            timer.shutdownNow();
            deadlines.clear();
        }
        for (PanoramaTask task : active) {
            task.cancel();
        }
    }
}
