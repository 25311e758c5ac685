/*
 * Runs a content-addressed file store under one root directory. Uploads are written in order into
 * random-named files in "temporary", checked against a declared SHA-256 digest and size, then
 * renamed into "objects" under a kind-digest name. Each open file is an Entry in a table keyed by
 * a random hex token and tied to the owner of a PanoramaTask. Methods hold the monitor only for
 * table bookkeeping and release it for disk work. A hold count raised before the I/O, and lowered
 * with a call to expire afterwards, keeps expire from discarding an entry in use.
 */
package com.dorvatro.mapguide;

import static com.dorvatro.mapguide.PanoramaRefs.ROLES;
import static com.dorvatro.mapguide.PanoramaRefs.expected;
import static com.dorvatro.mapguide.PanoramaRefs.hash;
import static com.dorvatro.mapguide.PanoramaRefs.id;
import static com.dorvatro.mapguide.PanoramaRefs.limit;
import static com.dorvatro.mapguide.PanoramaRefs.number;
import static com.dorvatro.mapguide.PanoramaRefs.objectKey;
import static com.dorvatro.mapguide.PanoramaRefs.raw;
import static com.dorvatro.mapguide.PanoramaRefs.require;
import static com.dorvatro.mapguide.PanoramaRefs.small;

import android.system.Os;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

final class PanoramaFiles {
    /**
     * One instance per canonical root path, so callers that name the same directory share one
     * entry table and one lock.
     */
    private static final Map<String, PanoramaFiles> INSTANCES = new HashMap<>();
    private final Map<String, Entry> entries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File objects;
    private final File root;
    private final File temp;

    /**
     * Each directory must equal its own canonical form and be, or become, a directory. The root
     * and its parent are synced so newly made directories persist. Files left in "temporary" are
     * deleted because the new, empty table refers to none of them.
     */
    private PanoramaFiles(File root) throws Exception {
        this.root = root;
        objects = new File(root, "objects");
        temp = new File(root, "temporary");
        for (File directory : new File[]{root, objects, temp}) {
            require(directory.getCanonicalFile().equals(directory)
                    && (directory.exists() ? directory.isDirectory() : directory.mkdirs()), "E_STORAGE");
        }
        ContentFiles.syncDirectory(root);
        ContentFiles.syncDirectory(root.getParentFile());
        for (File file : list(temp)) remove(file);
    }

    /**
     * Keying by canonical path maps different spellings of one directory to one instance; the
     * static lock guards the map.
     */
    static synchronized PanoramaFiles acquire(File root) throws Exception {
        String key = root.getCanonicalPath();
        PanoramaFiles files = INSTANCES.get(key);
        if (files == null) {
            files = new PanoramaFiles(new File(key));
            INSTANCES.put(key, files);
        }
        return files;
    }

    File root() {
        return root;
    }

    /**
     * Expiring first frees quota held by stale entries. The table holds at most 32 entries, and
     * all reservations together stay within 16777216 bytes. For example, with 10485760 already
     * reserved, a request for 8388608 fails because only 6291456 remain. The file itself is not
     * created here.
     */
    synchronized String reserve(String kind, long bytes, PanoramaTask task) throws Exception {
        expire();
        task.check();
        long total = 0;
        for (Entry entry : entries.values()) if (entry.reserved > 0) total += entry.reserved;
        require(entries.size() < 32 && bytes > 0 && bytes <= PanoramaRefs.TEMP - total, "E_QUOTA");
        String value; File file;
        // Retries until the token is unused both in the table and on disk.
        do {
            value = random();
            file = new File(temp, value + ".part");
        } while (entries.containsKey(value) || file.exists());
        entries.put(value, new Entry(task.owner(), kind, file, bytes, true));
        return value;
    }

    /**
     * The returned path stays in "temporary" until seal renames it into "objects".
     */
    synchronized File destination(String token, PanoramaTask task) throws Exception {
        return entry(token, task).file;
    }

    /**
     * Descriptors are refused here because only snapshot makes them. If anything fails after the
     * reservation, the token is dropped so its quota and its empty file are released.
     */
    synchronized JSONObject begin(JSONObject request, PanoramaTask task) throws Exception {
        String kind = request.getString("kind");
        require(!"descriptor".equals(kind), "E_INVALID");
        expected(small(request), limit(kind));
        String token = reserve(kind, request.getLong("bytes"), task);
        try {
            Entry entry = entry(token, task);
            // The declared digest and size are stored so seal can check the finished file against
            // them.
            entry.ref = raw(kind, request.getString("sha256"), request.getLong("bytes"));
            require(entry.file.createNewFile(), "E_STORAGE");
            return upload(token, entry);
        } catch (Exception error) {
            drop(token, task.owner());
            throw error;
        }
    }

    JSONObject write(JSONObject request, PanoramaTask task) throws Exception {
        String token = id(request, "token");
        String encoded = request.getString("data");
        // 174764 is the padded Base64 length of 131072 bytes (43691 groups of 4 characters), so
        // oversized input is rejected before it is decoded.
        require(encoded.length() <= 174764, "E_INVALID");
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        // Re-encoding and comparing rejects any input that does not round-trip exactly.
        require(bytes.length <= PanoramaRefs.CHUNK && Base64.encodeToString(bytes, Base64.NO_WRAP).equals(encoded), "E_INVALID");
        long offset = number(request, "offset", 0, PanoramaRefs.MEDIA);
        Entry entry;
        synchronized (this) {
            entry = entry(token, task);
            // Writes must be sequential and one at a time: offset equals bytes written so far, no
            // other hold exists, and the chunk fits what is left of the reservation. With 200000
            // reserved and 131072 written, the chunk may be at most 68928 bytes.
            require(!entry.sealed && entry.ref != null && entry.holds == 0 && offset == entry.written
                    && bytes.length <= entry.reserved - offset, "E_INVALID");
            // The hold is taken before the lock is released so expire cannot delete the file
            // during the write.
            entry.holds++;
        }
        try {
            try (RandomAccessFile output = new RandomAccessFile(entry.file, "rw")) {
                // A file length that differs from the recorded count means the file changed
                // outside this table.
                require(output.length() == offset, "E_INTEGRITY");
                output.seek(offset);
                output.write(bytes);
            }
            task.check();
            synchronized (this) {
                // The count advances only after the bytes are on disk and the task check has
                // passed.
                entry.written += bytes.length;
                return upload(token, entry);
            }
        } catch (Exception error) {
            synchronized (this) {
                // A failed write retires the entry, so the upload cannot resume; the finally
                // block's expire then deletes the partial file.
                entry.retired = true;
            }
            throw error;
        } finally {
            synchronized (this) {
                entry.holds--;
                expire();
            }
        }
    }

    /**
     * Sealing again returns the same description. Otherwise the file is verified and synced, then
     * renamed to its digest-based name. After the rename temporary is false, so discarding the
     * entry no longer deletes the object; only collect does. The objects directory is synced so
     * the rename persists.
     */
    JSONObject seal(String token, PanoramaTask task) throws Exception {
        Entry entry;
        synchronized (this) {
            entry = entry(token, task);
            require(entry.ref != null && entry.holds == 0, "E_INVALID");
            if (entry.sealed) return binary(token, entry);
            entry.holds++;
        }
        try {
            verify(entry.file, entry.ref);
            task.check();
            // Append mode writes nothing; it only supplies a descriptor so the contents can be
            // synced before the rename.
            try (FileOutputStream output = new FileOutputStream(entry.file, true)) {
                output.getFD().sync();
            }
            task.check();
            File target = object(entry.ref);
            Os.rename(entry.file.getAbsolutePath(), target.getAbsolutePath());
            synchronized (this) {
                entry.file = target;
                entry.temporary = false;
            }
            ContentFiles.syncDirectory(objects);
            task.check();
            synchronized (this) {
                entry.sealed = true;
                return binary(token, entry);
            }
        } catch (Exception error) {
            synchronized (this) {
                entry.retired = true;
            }
            throw error;
        } finally {
            synchronized (this) {
                entry.holds--;
                expire();
            }
        }
    }

    /**
     * For files filled through destination rather than write. The caller's digest and size, capped
     * by the reservation, become the reference that seal then verifies.
     */
    JSONObject accept(String token, String kind, String digest, long bytes, PanoramaTask task) throws Exception {
        synchronized (this) {
            Entry entry = entry(token, task);
            require(entry.kind.equals(kind) && !entry.sealed && entry.holds == 0 && bytes > 0
                    && bytes <= entry.reserved, "E_INVALID");
            entry.ref = raw(kind, digest, bytes);
            entry.written = bytes;
        }
        return seal(token, task);
    }

    JSONObject open(JSONObject expected, PanoramaTask task) throws Exception {
        return open(expected, null, task);
    }

    /**
     * Opens an existing object read-only. When snapshotToken is given, it must be a sealed descriptor
     * token pinning this object. The entry reserves no quota and is never temporary, so discarding
     * it leaves the object on disk. It is held until verification ends and retired if verification
     * fails.
     */
    JSONObject open(JSONObject expected, String snapshotToken, PanoramaTask task) throws Exception {
        Entry entry;
        String token;
        synchronized (this) {
            expire();
            task.check();
            if (snapshotToken != null) authorize(snapshotToken, expected, task);
            require(entries.size() < 32, "E_BUSY");
            token = random();
            entry = new Entry(task.owner(), expected.getString("kind"), object(expected), 0, false);
            entry.ref = expected;
            entry.sealed = true;
            entry.holds++;
            entries.put(token, entry);
        }
        try {
            verify(entry.file, expected);
            task.check();
            synchronized (this) {
                return binary(token, entry);
            }
        } catch (Exception error) {
            synchronized (this) {
                entry.retired = true;
            }
            throw error;
        } finally {
            synchronized (this) {
                entry.holds--;
                expire();
            }
        }
    }

    /**
     * Writes the descriptor JSON, at most 8388608 bytes, into a reserved temporary file and
     * records its digest. The file is never renamed, so it is deleted when the entry is discarded.
     * Its pins are what authorize checks and what collect keeps.
     */
    JSONObject snapshot(JSONObject descriptor, Set<String> pins, PanoramaTask task) throws Exception {
        Entry entry;
        String token;
        synchronized (this) {
            token = reserve("descriptor", PanoramaRefs.DESCRIPTOR, task);
            entry = entry(token, task);
            entry.pins.addAll(pins);
            entry.holds++;
        }
        try {
            PanoramaJson.write(entry.file, descriptor, PanoramaRefs.DESCRIPTOR);
            task.check();
            String digest = ContentHash.hex(entry.file);
            long bytes = entry.file.length();
            synchronized (this) {
                entry.ref = raw("descriptor", digest, bytes);
                entry.sealed = true;
                return binary(token, entry);
            }
        } catch (Exception error) {
            synchronized (this) {
                entry.retired = true;
            }
            throw error;
        } finally {
            synchronized (this) {
                entry.holds--;
                expire();
            }
        }
    }

    /**
     * Every failure, whether wrong kind, unsealed or unpinned, is reported as E_NOT_FOUND.
     */
    synchronized void authorize(String token, JSONObject ref, PanoramaTask task) throws Exception {
        Entry entry = entry(token, task);
        require(entry.sealed && "descriptor".equals(entry.kind)
                && entry.pins.contains(objectKey(ref)), "E_NOT_FOUND");
    }

    /**
     * Adds one held media entry per role under one lock, after bounding the table size. The result
     * is built first but returned only if every face verifies; otherwise all of them are retired
     * together.
     */
    JSONObject openFaces(JSONObject faces, PanoramaTask task) throws Exception {
        List<String> owned = new ArrayList<>();
        List<Entry> opened = new ArrayList<>();
        JSONObject result = new JSONObject();
        synchronized (this) {
            expire();
            task.check();
            require(entries.size() <= 26, "E_BUSY");
            for (String role : ROLES) {
                JSONObject ref = faces.getJSONObject(role);
                String token = random();
                Entry entry = new Entry(task.owner(), "media", object(ref), 0, false);
                entry.ref = ref;
                entry.sealed = true;
                entry.holds++;
                entries.put(token, entry);
                owned.add(token);
                opened.add(entry);
                result.put(role, binary(token, entry));
            }
        }
        try {
            for (Entry entry : opened) {
                ContentHash.verify(entry.file, entry.ref.getString("sha256"), entry.ref.getLong("bytes"));
                PanoramaMedia.role(entry.file, false);
                task.check();
            }
            return result;
        } catch (Exception error) {
            synchronized (this) {
                for (Entry entry : opened) entry.retired = true;
            }
            throw error;
        } finally {
            synchronized (this) {
                for (Entry entry : opened) entry.holds--;
                expire();
            }
        }
    }

    /**
     * Reads at most 131072 bytes from a sealed entry. An offset equal to the size gives empty data
     * with eof true. With size 300000, offset 262144 and length 131072, 37856 bytes are read and
     * eof is true.
     */
    JSONObject chunk(JSONObject request, PanoramaTask task) throws Exception {
        Entry entry;
        long offset, length, size;
        synchronized (this) {
            entry = entry(id(request, "token"), task);
            require(entry.sealed, "E_INVALID");
            offset = number(request, "offset", 0, PanoramaRefs.DESCRIPTOR);
            length = number(request, "length", 1, PanoramaRefs.CHUNK);
            size = entry.ref.getLong("bytes");
            require(offset <= size, "E_INVALID");
            entry.holds++;
        }
        try {
            int read = (int) Math.min(length, size - offset);
            byte[] bytes = new byte[read];
            try (RandomAccessFile input = new RandomAccessFile(entry.file, "r")) {
                input.seek(offset);
                input.readFully(bytes);
            }
            task.check();
            return new JSONObject().put("offset", offset).put("bytes", read)
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("eof", offset + read == size);
        } finally {
            synchronized (this) {
                entry.holds--;
                expire();
            }
        }
    }

    /**
     * All or nothing: if any token fails, the holds already taken are undone. The returned Hold
     * releases the rest when closed.
     */
    synchronized Hold hold(Collection<String> tokens, PanoramaTask task) throws Exception {
        List<Entry> held = new ArrayList<>();
        try {
            for (String token : tokens) {
                Entry entry = entry(token, task);
                require(entry.sealed, "E_INVALID");
                entry.holds++;
                held.add(entry);
            }
            return new Hold(this, held);
        } catch (Exception error) {
            for (Entry entry : held) entry.holds--;
            throw error;
        }
    }

    /**
     * Returns the entry's stored reference object.
     */
    synchronized JSONObject token(String token, PanoramaTask task) throws Exception {
        Entry entry = entry(token, task);
        require(entry.sealed, "E_INVALID");
        return entry.ref;
    }

    /**
     * Unknown tokens and tokens of other owners are ignored. A held entry is only retired here;
     * the last finally block or Hold.close to release it discards it through expire.
     */
    synchronized void drop(String token, Object owner) throws Exception {
        Entry entry = entries.get(token);
        if (entry != null && entry.owner == owner) {
            entry.retired = true;
            if (entry.holds == 0) discard(token, entry);
        }
    }

    synchronized void dropOwner(Object owner) throws Exception {
        dropOwners(value -> value == owner);
    }

    synchronized void dropOwners(Predicate<Object> owners) throws Exception {
        // Iterates over a copy of the keys because drop removes entries from the map.
        for (String token : new ArrayList<>(entries.keySet())) {
            Entry entry = entries.get(token);
            if (owners.test(entry.owner)) drop(token, entry.owner);
        }
    }

    /**
     * Live keys use the "kind:digest" form, and file names "kind-digest" are converted by swapping
     * the first hyphen. Descriptor pins and the references of non-descriptor entries count as
     * live. Files not matching the pattern are left alone. The caller's set is copied, not
     * changed.
     */
    synchronized void collect(Set<String> live) throws Exception {
        expire();
        live = new HashSet<>(live);
        for (Entry entry : entries.values()) {
            live.addAll(entry.pins);
            if (entry.ref != null && !"descriptor".equals(entry.kind)) live.add(objectKey(entry.ref));
        }
        for (File file : list(objects)) {
            if (file.getName().matches("(?:current|catalog|media)-[a-f0-9]{64}")
                    && !live.contains(file.getName().replaceFirst("-", ":"))) remove(file);
        }
    }

    /**
     * Only the three stored kinds map to files. The canonical check rejects a path that resolves
     * elsewhere.
     */
    File object(JSONObject ref) throws Exception {
        String kind = ref.getString("kind");
        String digest = hash(ref, "sha256");
        require(Arrays.asList("current", "catalog", "media").contains(kind), "E_INVALID");
        File file = new File(objects, kind + "-" + digest);
        require(file.getCanonicalFile().equals(file), "E_STORAGE");
        return file;
    }

    byte[] read(JSONObject ref) throws Exception {
        File file = object(ref);
        // The size bound depends on the kind, and the object must match digest and size before it
        // is read.
        ContentHash.verify(file, hash(ref, "sha256"), number(ref, "bytes", 1, limit(ref.getString("kind"))));
        byte[] bytes = new byte[(int) ref.getLong("bytes")];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(bytes);
            // Requiring end of stream catches a file that grew after verification.
            require(input.read() == -1, "E_INTEGRITY");
        }
        return bytes;
    }

    void verify(File file, JSONObject ref) throws Exception {
        String kind = ref.getString("kind");
        ContentHash.verify(file, hash(ref, "sha256"), number(ref, "bytes", 1, limit(kind)));
        // After the digest check, each kind is parsed by its own validator. Pointer and catalog
        // files are read with caps of CURRENT and CATALOG bytes.
        if ("media".equals(kind)) PanoramaMedia.verify(file);
        else if ("current".equals(kind)) PanoramaCatalog.pointer(bytes(file, PanoramaRefs.CURRENT));
        else if ("catalog".equals(kind)) PanoramaCatalog.catalog(bytes(file, PanoramaRefs.CATALOG));
    }

    private static byte[] bytes(File file, int limit) throws Exception {
        // Checking the length first keeps the int cast below from truncating.
        require(file.length() <= limit, "E_INTEGRITY");
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(bytes);
        }
        return bytes;
    }

    /**
     * Every lookup expires stale entries and refreshes touched, which restarts the idle timer.
     * Ownership is compared by identity, and retired entries are visible only to a task for which
     * claimed() is true.
     */
    private Entry entry(String token, PanoramaTask task) throws Exception {
        expire();
        task.check();
        Entry entry = entries.get(token);
        require(entry != null && entry.owner == task.owner()
                && (!entry.retired || task.claimed()), "E_NOT_FOUND");
        entry.touched = System.nanoTime();
        return entry;
    }

    // Discards unheld entries that are retired or idle for more than five minutes.
    private void expire() throws Exception {
        long now = System.nanoTime();
        for (String token : new ArrayList<>(entries.keySet())) {
            Entry entry = entries.get(token);
            // 300000000000 nanoseconds is five minutes; subtracting nanoTime values stays correct
            // across wraparound.
            if (entry.holds == 0 && (entry.retired || now - entry.touched > 300000000000L))
                discard(token, entry);
        }
    }

    private void discard(String token, Entry entry) throws Exception {
        // Only files still temporary are deleted; sealed objects stay until collect.
        if (entry.temporary) remove(entry.file);
        entries.remove(token);
    }

    private JSONObject binary(String token, Entry entry) throws Exception {
        return raw(entry.kind, entry.ref.getString("sha256"),
                entry.ref.getLong("bytes")).put("token", token);
    }

    private JSONObject upload(String token, Entry entry) throws Exception {
        return new JSONObject().put("token", token).put("written", entry.written);
    }

    /**
     * 16 random bytes become 32 lowercase hex characters.
     */
    private String random() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }

    private static File[] list(File directory) throws Exception {
        File[] files = directory.listFiles();
        require(files != null, "E_STORAGE");
        return files;
    }

    /**
     * A file that is already gone is fine; a failed delete raises E_STORAGE.
     */
    private static void remove(File file) throws Exception {
        require(!file.exists() || file.delete(), "E_STORAGE");
    }

    /**
     * Keeps a group of sealed entries held. Closing lowers each hold and runs expire, so entries
     * retired meanwhile are discarded.
     */
    static final class Hold implements AutoCloseable {
        private final PanoramaFiles files;
        private final List<Entry> held;

        Hold(PanoramaFiles files, List<Entry> held) {
            this.files = files;
            this.held = held;
        }

        public void close() throws Exception {
            synchronized (files) {
                for (Entry entry : held) entry.holds--;
                files.expire();
            }
        }
    }

    /**
     * All fields are read and changed under the PanoramaFiles monitor. file and temporary change
     * once, when seal renames the upload.
     */
    private static final class Entry {
        final Set<String> pins = new HashSet<>();
        final Object owner;
        final String kind;
        File file;
        boolean temporary, sealed, retired;
        final long reserved;
        long written, touched = System.nanoTime();
        int holds;
        JSONObject ref;

        Entry(Object owner, String kind, File file, long reserved, boolean temporary) {
            this.owner = owner;
            this.kind = kind;
            this.file = file;
            this.reserved = reserved;
            this.temporary = temporary;
        }
    }
}
