/*
 * Host stand-in: Robolectric's libcore.io.Linux cannot open a directory (EIO), does not stat an
 * open descriptor, and its rename, fsync and close do nothing. ContentFiles and PanoramaFiles sync
 * directories and rename files through android.system.Os, so this shadow does open, fstat, fsync,
 * close and rename for real on the file system.
 */
package com.dorvatro.mapguide.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowRealLinux extends ShadowLinux {
    private static final Map<FileDescriptor, Open> OPEN = Collections.synchronizedMap(new IdentityHashMap<>());

    private static final class Open {
        final Path path;
        final FileChannel channel;

        Open(Path path, FileChannel channel) {
            this.path = path;
            this.channel = channel;
        }
    }

    private static ErrnoException failure(String call, IOException error) {
        return new ErrnoException(call, error instanceof NoSuchFileException || error instanceof FileNotFoundException
                ? OsConstants.ENOENT : OsConstants.EIO);
    }

    /** Files open through RandomAccessFile, so their descriptor is real; directories get a channel. */
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Paths.get(path);
        try {
            FileDescriptor descriptor;
            FileChannel channel;
            if (Files.isDirectory(file)) {
                channel = FileChannel.open(file, StandardOpenOption.READ);
                descriptor = new FileDescriptor();
            } else {
                // Unlike the real open, mode and every flag except the access mode are ignored.
                // Write-only opens as read-write, a writable open creates a missing file even
                // without O_CREAT, and O_TRUNC and O_EXCL have no effect.
                RandomAccessFile opened = new RandomAccessFile(path,
                        (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw");
                channel = opened.getChannel();
                descriptor = opened.getFD();
            }
            OPEN.put(descriptor, new Open(file, channel));
            return descriptor;
        } catch (IOException error) {
            throw failure("open", error);
        }
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        Open open = OPEN.get(descriptor);
        if (open == null) return super.fstat(descriptor);
        try {
            Map<String, Object> unix = Files.readAttributes(open.path, "unix:*");
            // All three times are set to the modification time in seconds, block size is fixed at
            // 4096 and blocks come from size, while the real fstat reports each time and the
            // blocks actually allocated.
            long modified = Files.getLastModifiedTime(open.path).toMillis() / 1000;
            return new StructStat((Long) unix.get("dev"), (Long) unix.get("ino"), (Integer) unix.get("mode"),
                    (Integer) unix.get("nlink"), (Integer) unix.get("uid"), (Integer) unix.get("gid"),
                    (Long) unix.get("rdev"), (Long) unix.get("size"), modified, modified, modified, 4096,
                    ((Long) unix.get("size") + 511) / 512);
        } catch (IOException error) {
            throw failure("fstat", error);
        }
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        Open open = OPEN.get(descriptor);
        if (open == null) return;
        try {
            open.channel.force(true);
        } catch (IOException error) {
            throw failure("fsync", error);
        }
    }

    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
        Open open = OPEN.remove(descriptor);
        // A descriptor this shadow did not open is neither closed here nor synced, whereas the
        // real calls act on any valid descriptor.
        if (open == null) return;
        try {
            open.channel.close();
        } catch (IOException error) {
            throw failure("close", error);
        }
    }

    @Implementation
    protected void rename(String from, String to) throws ErrnoException {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw failure("rename", error);
        }
    }
}
