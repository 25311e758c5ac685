/*
 * Downloads one item per call into a new file, then checks its length, optional SHA-256 and, for
 * media, its format, deleting the file on any failure. Each call becomes a Job held in the active
 * set and scheduled on a daemon Timer that cancels it at the deadline. Cancelling disconnects and
 * closes the stream so a blocked read returns. close stops the timer and cancels running jobs,
 * after which downloads fail.
 */
package com.dorvatro.mapguide;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/** Bounded HTTPS downloader with a single 20-second deadline across connect and read. */
public final class ContentDownloader implements Closeable {
    interface ConnectionFactory { HttpsURLConnection open(URL url) throws IOException; }
    interface MediaVerifier { void verify(File file) throws IOException; }
    private static final long DEADLINE_MILLIS = 20_000;
    private final Timer timer = new Timer("kps-content-deadline", true); private final Set<Job> active = new HashSet<>();
    private final ConnectionFactory factory; private final MediaVerifier media; private volatile boolean closed;
    ContentDownloader(ConnectionFactory factory, MediaVerifier media) { this.factory=factory; this.media=media; }
    public ContentDownloader() { this(url -> (HttpsURLConnection) url.openConnection(), ContentMedia::verify); }

    private static final class Job { final HttpsURLConnection connection; final long deadline = System.nanoTime() + DEADLINE_MILLIS * 1_000_000L;
        TimerTask task; volatile boolean cancelled; volatile InputStream input;
        Job(HttpsURLConnection connection) { this.connection=connection; }
        void cancel() { cancelled=true; connection.disconnect(); InputStream in=input; if(in != null) try { in.close(); } catch(IOException ignored) {} }
        /**
         * Rounds the nanoseconds left up to whole milliseconds, at least 1 because a timeout of 0
         * means none; 1.5 ms left gives 2. Throws once expired or cancelled.
         */
        int remaining() throws IOException { long r = deadline-System.nanoTime(); if(cancelled || r <= 0) throw new IOException("Content download deadline or cancellation"); return (int) Math.max(1, (r+999_999)/1_000_000); }
    }
    private Job start(ContentNetworkPolicy.RequestSpec request) throws IOException {
        if(closed) throw new IOException("Content downloader closed");
        Job job = new Job(factory.open(request.url));
        // closed is rechecked under the lock close() holds, so no job is added or scheduled after
        // the timer is cancelled.
        synchronized(active) { if(closed) { job.cancel(); throw new IOException("Content downloader closed"); }
            active.add(job); job.task=new TimerTask(){public void run(){job.cancel();}}; timer.schedule(job.task, DEADLINE_MILLIS); return job; }
    }
    private static void configure(Job job, ContentNetworkPolicy.RequestSpec request) throws IOException {
        // Redirects, caches and compression are refused so the counted and hashed bytes are
        // exactly what the server sent.
        HttpsURLConnection connection=job.connection; connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Accept", request.mime);
        if(request.sha256 == null) connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setConnectTimeout(job.remaining()); connection.setReadTimeout(job.remaining());
    }
    private static long validateResponse(Job job, ContentNetworkPolicy.RequestSpec request) throws IOException {
        HttpsURLConnection connection=job.connection; if(connection.getResponseCode() != 200) throw new IOException("Content HTTP status rejected");
        job.remaining(); String contentType=connection.getHeaderField("Content-Type");
        // Only the media type before any parameter is compared, so "application/json;
        // charset=utf-8" matches a mime of application/json.
        if(contentType == null || !contentType.split(";",2)[0].trim().toLowerCase(Locale.ROOT).equals(request.mime)) throw new IOException("Content response MIME rejected");
        String encoding=connection.getHeaderField("Content-Encoding"); if(encoding != null && !encoding.trim().equalsIgnoreCase("identity")) throw new IOException("Content response encoding rejected");
        String lengthText=connection.getHeaderField("Content-Length"); if(lengthText == null) return -1;
        // Only plain digits pass; a value too large for long throws NumberFormatException and is
        // rejected the same way, and a missing header returns -1.
        try { if(!lengthText.matches("[0-9]+")) throw new NumberFormatException(); long declared=Long.parseLong(lengthText);
            if(declared > request.limit || request.expectedBytes > 0 && declared != request.expectedBytes) throw new IOException("Content response length rejected"); return declared; }
        catch(NumberFormatException invalid) { throw new IOException("Content response length rejected"); }
    }
    private static long stream(Job job, File destination, long limit) throws IOException {
        // job.input lets cancel close the stream from the timer thread, and the read timeout is
        // refreshed before every read so a slow stream cannot outlast the deadline.
        byte[] buffer=new byte[32768]; long total=0; try (InputStream input=job.connection.getInputStream(); FileOutputStream output=new FileOutputStream(destination)) { job.input=input;
            while(true) { job.connection.setReadTimeout(job.remaining()); int read=input.read(buffer); job.remaining();
                // The limit is checked before writing, so at most limit bytes reach the file.
                if(read == -1) break; if(read == 0) continue; total += read; if(total > limit) throw new IOException("Content stream byte limit exceeded"); output.write(buffer,0,read); }
            // The file is synced to disk before it is verified or returned.
            output.flush(); output.getFD().sync(); job.remaining();
        } finally { job.input=null; } return total;
    }
    public File download(String kind, String sha256, long size, File destination) throws IOException {
        ContentNetworkPolicy.RequestSpec request=ContentNetworkPolicy.request(kind, sha256, size);
        if(closed) throw new IOException("Content downloader closed");
        // createNewFile fails on an existing file, so nothing is overwritten and the cleanup
        // deletes only a file this call created.
        if(!destination.createNewFile()) throw new IOException("Content destination must be new");
        Job job=null; try { job=start(request); configure(job, request);
            long declared=validateResponse(job, request); long total=stream(job, destination, request.limit);
            // Empty bodies always fail; size and the declared length are compared only when known,
            // size above 0 and declared not -1.
            if(total < 1 || size > 0 && total != size || declared >= 0 && total != declared) throw new IOException("Content stream length mismatch");
            if(sha256 != null) ContentHash.verify(destination, sha256, size);
            if("media".equals(kind)) media.verify(destination);
            job.remaining();
        } catch(Throwable failure) { if(job != null) { job.task.cancel(); job.cancel(); synchronized(active) { active.remove(job);} timer.purge(); }
            if(destination.exists() && !destination.delete()) throw new IOException("Incomplete content cleanup failed"); throw failure;
        }
        job.task.cancel(); job.cancel(); synchronized(active) { active.remove(job);} timer.purge(); return destination;
    }
    @Override public void close() { synchronized(active) { closed=true; timer.cancel(); for(Job job:active)job.cancel(); active.clear(); } }
}
