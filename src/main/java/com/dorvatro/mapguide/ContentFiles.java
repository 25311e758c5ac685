/*
 * Keeps a content-addressed store of files named by their SHA-256 under one private root, and
 * hands out short-lived random tokens for reading and writing. Downloads enter through
 * createDownloadFile and acceptDownload. Existing objects are read in chunks after open and
 * readChunk. Bundles are uploaded through begin, writeChunk, seal and staged. Every public path
 * first calls expire, so idle tokens and download files are cleaned up lazily. Tokens and pending
 * downloads share the MAX_TOKENS budget, and collect deletes any object that is neither in the
 * caller's live set nor held by a token.
 */
package com.dorvatro.mapguide;

import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ContentFiles {
    /**
     * Five minutes in nanoseconds (5 × 60 × 10⁹), compared against System.nanoTime differences; it
     * matches the 300000 ms wall-clock age used for stray temp files.
     */
    private static final long IDLE = 5L * 60_000_000_000L;
    private static final int MAX_CHUNK = 128 * 1024;
    /**
     * Open tokens plus pending downloads must stay below this count, so at most 32 can be held
     * together.
     */
    private static final int MAX_TOKENS = 32;
    /**
     * One shared instance per canonical root path, so every caller of the same directory sees the
     * same token and download maps.
     */
    private static final Map<String, ContentFiles> INSTANCES = new HashMap<>();

    private final File root;
    private final File objects;
    private final File staging;
    private final File temp;
    private final Map<String, Entry> tokens = new HashMap<>();
    // Pending download files and the time they were handed out.
    private final Map<File, Long> downloads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Canonicalising first means two differently spelled paths to the same directory map to one
     * instance.
     */
    static synchronized ContentFiles acquire(File root) throws Exception {
        String key = root.getCanonicalPath();
        ContentFiles files = INSTANCES.get(key);
        if (files == null) {
            files = new ContentFiles(new File(key));
            INSTANCES.put(key, files);
        }
        return files;
    }

    /**
     * Creates the root and its three subdirectories, and requires that each is already canonical,
     * so none is reached through a symbolic link. It then fsyncs the root and its parent so the
     * new directory entries persist.
     */
    private ContentFiles(File root) throws Exception {
        this.root = root;
        objects = new File(root, "objects");
        staging = new File(root, "staging");
        temp = new File(root, "temp");
        for (File directory : new File[] { root, objects, staging, temp }) {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Content directory unavailable");
            ContentRefs.require(directory.getCanonicalFile().equals(directory), "Content directory escaped private root");
        }
        syncDirectory(root);
        syncDirectory(root.getParentFile());
        // Leftover partial files from an earlier run are discarded.
        for (File old : list(staging)) remove(old);
        for (File old : list(temp)) remove(old);
    }

    File root() { return root; }

    /**
     * Only 64 lowercase hex characters are accepted, so the name can hold no separator or dot and
     * always resolves directly inside objects.
     */
    File object(String sha) throws Exception {
        ContentRefs.require(sha.matches("[a-f0-9]{64}"), "Invalid content hash");
        File result = new File(objects, sha);
        ContentRefs.require(result.getCanonicalFile().equals(result), "Content object escaped private root");
        return result;
    }

    /**
     * Checks the reference's own shape first, then the stored file's length and hash against it;
     * WebP objects are also decoded to confirm they are valid images.
     */
    void verify(JSONObject ref) throws Exception {
        ContentRefs.resource(ref);
        File file = object(ref.getString("sha256"));
        ContentHash.verify(file, ref.getString("sha256"), ref.getLong("bytes"));
        if ("image/webp".equals(ref.getString("mime"))) ContentMedia.verify(file);
    }

    /**
     * Verifies before reading and then reads exactly the declared length. Any byte left after that
     * means the file grew after verification, and the read fails.
     */
    byte[] read(JSONObject ref) throws Exception {
        verify(ref);
        byte[] bytes = new byte[(int) ref.getLong("bytes")];
        try (DataInputStream input = new DataInputStream(new FileInputStream(object(ref.getString("sha256"))))) {
            input.readFully(bytes);
            if (input.read() != -1) throw new IOException("Content changed during read");
        }
        return bytes;
    }

    /**
     * The new file name is reserved in downloads but not created; the caller writes it and must
     * then call acceptDownload or discardDownload.
     */
    File createDownloadFile() throws Exception {
        expire();
        // Checks with strict less-than, so with 31 tokens and downloads held the 32nd is still
        // allowed and the 33rd is refused.
        ContentRefs.require(downloads.size() + tokens.size() < MAX_TOKENS, "Content temporary token limit");
        File file;
        do file = new File(temp, randomId() + ".part"); while (file.exists() || downloads.containsKey(file));
        downloads.put(file, System.nanoTime());
        return file;
    }

    JSONObject acceptDownload(File file, String mime) throws Exception {
        expire();
        // Only a name this instance handed out, lying directly in temp and not behind a link, is
        // accepted.
        ContentRefs.require(downloads.containsKey(file) && file.getParentFile().equals(temp)
                && file.getCanonicalFile().equals(file), "Unknown content temporary file");
        // WebP may be up to 5 MiB and JSON up to 1 MiB; empty files are refused.
        int limit = "image/webp".equals(mime) ? ContentRefs.MEDIA : ContentRefs.SNAPSHOT;
        ContentRefs.require(("application/json".equals(mime) || "image/webp".equals(mime)) && file.length() > 0
                && file.length() <= limit, "Invalid downloaded content");
        // Passes 1 because the download counted in downloads is removed two lines below, so
        // converting it to a token does not grow the total.
        String token = reserve(1);
        JSONObject content = new JSONObject().put("sha256", ContentHash.hex(file))
                .put("bytes", file.length()).put("mime", mime);
        // Marked temporary, so dropping or expiring this token deletes the downloaded file; it
        // never moves into objects here.
        tokens.put(token, new Entry(file, content, true));
        downloads.remove(file);
        return tokenRef(token, content);
    }

    void discardDownload(File file) throws Exception {
        if (downloads.remove(file) != null) remove(file);
    }

    /**
     * The token points straight at the stored object and is not temporary, so dropping it leaves
     * the object in place.
     */
    JSONObject open(JSONObject ref) throws Exception {
        expire();
        verify(ref);
        String token = reserve(0);
        tokens.put(token, new Entry(object(ref.getString("sha256")), ContentRefs.copy(ref), false));
        return tokenRef(token, ref);
    }

    JSONObject readChunk(JSONObject input) throws Exception {
        ContentRefs.keys(input, "token,offset,length", "");
        Entry entry = entry(ContentRefs.token(input), false);
        long offset = ContentRefs.integer(input, "offset", 0, ContentRefs.SAFE);
        long length = ContentRefs.integer(input, "length", 1, MAX_CHUNK);
        // Written as a subtraction so offset plus length cannot overflow. For example, with 100
        // bytes and length 40 the offset may be at most 60, and offset 61 is refused.
        ContentRefs.require(offset <= entry.ref.getLong("bytes") - length, "Content chunk exceeds bytes");
        byte[] bytes = new byte[(int) length];
        try (RandomAccessFile file = new RandomAccessFile(entry.file, "r")) {
            file.seek(offset); file.readFully(bytes);
        }
        entry.touched = System.nanoTime();
        return new JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("offset", offset).put("bytes", length);
    }

    /**
     * Opens a staging bundle: the token also names a fresh subdirectory of staging, and the parsed
     * refs map becomes the set of resources that must all be sealed.
     */
    JSONObject begin(JSONObject input) throws Exception {
        LinkedHashMap<String, JSONObject> refs = ContentRefs.bundle(input);
        String token = reserve(0);
        File bundle = new File(staging, token);
        ContentRefs.require(bundle.mkdir(), "Content staging unavailable");
        tokens.put(token, new Entry(bundle, ContentRefs.copy(input), refs));
        return new JSONObject().put("token", token);
    }

    /**
     * Appends one chunk to a resource's .part file in a bundle. Chunks must arrive strictly in
     * order from offset 0, with no gaps, overlaps or rewrites.
     */
    JSONObject writeChunk(JSONObject input) throws Exception {
        ContentRefs.keys(input, "token,sha256,offset,data", "");
        Entry entry = entry(ContentRefs.token(input), true);
        String sha = ContentRefs.hash(input, "sha256");
        JSONObject ref = entry.refs.get(sha);
        ContentRefs.require(ref != null && !entry.sealed.contains(sha), "Content staging resource unavailable");
        long offset = ContentRefs.integer(input, "offset", 0, ContentRefs.SAFE);
        // The limit is the Base64 length of a full chunk: ((131072 + 2) / 3) × 4 = 174764
        // characters.
        String data = ContentRefs.string(input, "data", 0, ((MAX_CHUNK + 2) / 3) * 4);
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        // Re-encoding and comparing refuses any input that is not the exact canonical NO_WRAP form
        // of the decoded bytes.
        ContentRefs.require(bytes.length <= MAX_CHUNK && Base64.encodeToString(bytes, Base64.NO_WRAP).equals(data),
                "Invalid content chunk bytes");
        // The next expected offset starts at 0 and advances by each accepted chunk's length.
        long expected = entry.offsets.containsKey(sha) ? entry.offsets.get(sha) : 0;
        ContentRefs.require(offset == expected && offset <= ref.getLong("bytes") - bytes.length,
                "Content chunk offset mismatch");
        try (RandomAccessFile file = new RandomAccessFile(new File(entry.file, sha + ".part"), "rw")) {
            // Checks the file on disk too, so a .part file changed outside this method cannot be
            // extended from the wrong position.
            ContentRefs.require(file.length() == offset, "Content staging length mismatch");
            file.seek(offset); file.write(bytes);
        }
        entry.offsets.put(sha, offset + bytes.length);
        entry.touched = System.nanoTime();
        return new JSONObject().put("bytes", bytes.length);
    }

    /**
     * Moves a fully written resource into objects once its hash and media checks pass. Sealing an
     * already sealed resource just re-verifies the stored object.
     */
    void seal(JSONObject input) throws Exception {
        ContentRefs.keys(input, "token,sha256", "");
        Entry entry = entry(ContentRefs.token(input), true);
        String sha = ContentRefs.hash(input, "sha256");
        JSONObject ref = entry.refs.get(sha);
        ContentRefs.require(ref != null, "Unknown content resource");
        if (entry.sealed.contains(sha)) { verify(ref); entry.touched = System.nanoTime(); return; }
        File partial = new File(entry.file, sha + ".part");
        ContentRefs.require(entry.offsets.containsKey(sha) && entry.offsets.get(sha) == ref.getLong("bytes"),
                "Incomplete content resource");
        // Opens in append mode so nothing is truncated, and fsyncs so the bytes hashed next are
        // the ones already on disk.
        try (FileOutputStream output = new FileOutputStream(partial, true)) {
            output.flush(); output.getFD().sync();
        }
        ContentHash.verify(partial, sha, ref.getLong("bytes"));
        // Reject malformed media before it can enter the shared immutable object namespace.
        if ("image/webp".equals(ref.getString("mime"))) ContentMedia.verify(partial);
        File target = object(sha);
        // If a valid object already exists, the staged copy is deleted instead of replacing it. An
        // existing file that fails verification is overwritten by the rename.
        boolean identical = target.isFile();
        if (identical) {
            try { verify(ref); } catch (Exception ignored) { identical = false; }
        }
        if (identical) remove(partial);
        else Os.rename(partial.getAbsolutePath(), target.getAbsolutePath());
        // Fsyncs the objects directory so the rename or deletion itself persists.
        syncDirectory(objects);
        entry.sealed.add(sha);
        entry.touched = System.nanoTime();
    }

    /**
     * Returns a copy of the original begin input only when every resource in the bundle is sealed
     * and still verifies.
     */
    JSONObject staged(String token) throws Exception {
        Entry entry = entry(token, true);
        ContentRefs.require(entry.sealed.size() == entry.refs.size(), "Incomplete content bundle");
        for (JSONObject ref : entry.refs.values()) verify(ref);
        syncDirectory(objects);
        entry.touched = System.nanoTime();
        return ContentRefs.copy(entry.ref);
    }

    void drop(String token) throws Exception {
        expire();
        Entry entry = tokens.remove(token);
        ContentRefs.require(entry != null, "Unknown content token");
        // Open tokens only reference shared objects, so their file is kept; staging directories
        // and downloaded temp files belong to the token and are deleted.
        if (entry.stage || entry.temporary) remove(entry.file);
    }

    /**
     * Any file in objects whose name is a hash, and which is neither in live nor referenced by an
     * open or staging token, is deleted. Other names are left alone.
     */
    void collect(Set<String> live) throws Exception {
        expire();
        Set<String> keep = new HashSet<>(live);
        for (Entry entry : tokens.values()) {
            if (entry.stage) keep.addAll(entry.refs.keySet());
            else keep.add(entry.ref.getString("sha256"));
        }
        for (File file : list(objects)) {
            if (file.getName().matches("[a-f0-9]{64}") && !keep.contains(file.getName())) remove(file);
        }
    }

    /**
     * Also checks the token's kind, so a read token cannot be used for staging calls or the
     * reverse.
     */
    private Entry entry(String token, boolean stage) throws Exception {
        expire();
        Entry result = tokens.get(token);
        ContentRefs.require(result != null && result.stage == stage, "Unknown content token");
        return result;
    }

    /**
     * reservedTokens lets the caller discount an entry it is about to release. The loop retries
     * the rare duplicate id.
     */
    private String reserve(int reservedTokens) throws Exception {
        expire();
        ContentRefs.require(tokens.size() + downloads.size() - reservedTokens < MAX_TOKENS, "Content token limit");
        String token;
        do token = randomId(); while (tokens.containsKey(token));
        return token;
    }

    /**
     * 16 random bytes become 32 lowercase hex characters.
     */
    private String randomId() {
        byte[] bytes = new byte[16]; random.nextBytes(bytes);
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Sweeps in three passes: idle tokens, idle pending downloads, and untracked temp files more
     * than five minutes old. The last pass uses file modification time, which is wall-clock, so it
     * compares against currentTimeMillis instead of nanoTime.
     */
    private void expire() throws Exception {
        long now = System.nanoTime();
        Iterator<Entry> iterator = tokens.values().iterator();
        while (iterator.hasNext()) {
            Entry value = iterator.next();
            if (now - value.touched > IDLE) {
                iterator.remove();
                if (value.stage || value.temporary) remove(value.file);
            }
        }
        Iterator<Map.Entry<File, Long>> temporaryIterator = downloads.entrySet().iterator();
        while (temporaryIterator.hasNext()) {
            Map.Entry<File, Long> download = temporaryIterator.next();
            if (now - download.getValue() > IDLE) { temporaryIterator.remove(); remove(download.getKey()); }
        }
        for (File old : list(temp)) {
            // A temp file that still belongs to a download or temporary token is kept no matter
            // how old it is.
            if (!downloads.containsKey(old) && !temporaryToken(old)
                    && System.currentTimeMillis() - old.lastModified() > 300000L) remove(old);
        }
    }

    private boolean temporaryToken(File file) {
        for (Entry entry : tokens.values()) if (entry.temporary && entry.file.equals(file)) return true;
        return false;
    }

    /**
     * Only the token, length and MIME type are returned; the hash stays inside this class.
     */
    private JSONObject tokenRef(String token, JSONObject ref) throws Exception {
        return new JSONObject().put("token", token).put("bytes", ref.getLong("bytes")).put("mime", ref.getString("mime"));
    }

    /**
     * Opens the directory read-only and fsyncs it, so creates, renames and deletes inside it reach
     * storage. The descriptor is always closed.
     */
    static void syncDirectory(File directory) throws Exception {
        FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            ContentRefs.require(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode),
                    "Content object parent is not a directory");
            Os.fsync(descriptor);
        } finally { Os.close(descriptor); }
    }

    /**
     * listFiles returns null when the directory cannot be read, and that is turned into an
     * exception here.
     */
    private static File[] list(File directory) throws IOException {
        File[] result = directory.listFiles();
        if (result == null) throw new IOException("Content directory unreadable");
        return result;
    }

    private static void remove(File file) throws IOException {
        // Descends only when the canonical path equals the absolute path, so a directory reached
        // through a symbolic link is not walked into.
        if (file.isDirectory() && file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            for (File child : list(file)) remove(child);
        }
        if (file.exists() && !file.delete()) throw new IOException("Content cleanup failed");
    }

    /**
     * Holds one token's state. Read and download entries use file and ref. Staging entries use the
     * bundle directory, the refs keyed by hash, the next write offset per hash, and the set of
     * sealed hashes.
     */
    private static final class Entry {
        final File file;
        final JSONObject ref;
        final LinkedHashMap<String, JSONObject> refs;
        final boolean stage;
        final boolean temporary;
        final Map<String, Long> offsets = new HashMap<>();
        final Set<String> sealed = new HashSet<>();
        /**
         * Reset on every successful use, so expiry counts idle time rather than age.
         */
        long touched = System.nanoTime();

        Entry(File file, JSONObject ref, boolean temporary) {
            this.file = file; this.ref = ref; this.temporary = temporary; stage = false; refs = null;
        }

        Entry(File file, JSONObject ref, LinkedHashMap<String, JSONObject> refs) {
            this.file = file; this.ref = ref; this.refs = refs; stage = true; temporary = false;
        }
    }
}
