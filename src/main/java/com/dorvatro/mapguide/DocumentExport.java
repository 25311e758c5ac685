/*
 * Exports a base64-encoded image into a file the user creates through the system document picker,
 * and reports the outcome to the Reply callback under the caller's id. begin validates the id,
 * filename and base64 text, checks the decoded image header against size and MIME limits, then
 * holds the bytes and launches ACTION_CREATE_DOCUMENT. The activity must hand its result for
 * REQUEST to finish, which writes the bytes on a background thread. pending and pendingId carry
 * the export between the two calls, so only one export can be open at a time.
 */
package com.dorvatro.mapguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.OutputStream;

/**
 * Postcard export crosses the document/content boundary down here.  Keep it
 * narrow: explicit user-created file only, at most nine megabytes, and only
 * image bytes whose decoded type matches the requested MIME type.
 */
final class DocumentExport {
    /**
     * Request code for startActivityForResult; the activity's result handler must match it before
     * calling finish.
     */
    static final int REQUEST = 7047;

    private final Activity activity;
    private final Reply reply;
    /**
     * Non-null while the picker is open; begin refuses any new export until finish clears it.
     */
    private byte[] pending;
    private String pendingId;

    interface Reply {
        void send(String id, String status);
    }

    DocumentExport(Activity activity, Reply reply) {
        this.activity = activity;
        this.reply = reply;
    }

    void begin(String id, String mime, String raw, String filename) {
        // A second request gets "error" but leaves the export already in flight untouched.
        if (pending != null) {
            reply.send(id, "error");
            return;
        }
        // 12 MiB of base64 text decodes to at most 9 MiB, since every 4 characters yield 3 bytes,
        // which matches the byte cap checked after decoding. The pattern allows no whitespace and
        // padding only at the end.
        if (id == null || !id.matches("[a-zA-Z0-9-]{1,64}")
                || !NavigationPolicy.filename(filename, mime)
                || raw == null || raw.length() > 12 * 1024 * 1024
                || !raw.matches("[A-Za-z0-9+/]+={0,2}")) {
            reply.send(id, "error");
            return;
        }
        try {
            // Malformed base64 makes decode throw, and the catch below turns that into "error".
            byte[] data = Base64.decode(raw, Base64.NO_WRAP);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header for width, height and MIME type without allocating pixels;
            // undecodable bytes leave outWidth at -1, which the check below rejects.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // For example, a 5000x3000 PNG fails the 4096 bound, and valid PNG bytes sent as
            // "image/jpeg" fail because outMimeType is "image/png".
            if (data.length == 0 || data.length > 9 * 1024 * 1024
                    || options.outWidth <= 0 || options.outHeight <= 0
                    || options.outWidth > 4096 || options.outHeight > 4096
                    || !mime.equals(options.outMimeType)) {
                throw new IllegalArgumentException("Invalid image");
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, filename);
            // State is set just before launching, so if the launch throws, the catch clears it
            // again.
            pending = data;
            pendingId = id;
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception e) {
            pending = null;
            pendingId = null;
            reply.send(id, "error");
        }
    }

    /**
     * Does nothing when no export is pending, which covers stray or repeated results. State is
     * cleared before any reply, so a new begin can start while the write thread is still running.
     */
    void finish(int result, Intent data) {
        byte[] bytes = pending;
        if (bytes == null) return;
        String id = pendingId;
        pending = null;
        pendingId = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            reply.send(id, "cancelled");
            return;
        }
        Uri uri = data.getData();
        if (!"content".equals(uri.getScheme())) {
            reply.send(id, "error");
            return;
        }
        // Writes off the main thread. The status stays "error" unless the stream opened and the
        // write completed.
        new Thread(() -> {
            String status = "error";
            try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
                if (output != null) {
                    output.write(bytes);
                    output.flush();
                    status = "saved";
                }
            } catch (Exception ignored) {
            }
            String finalStatus = status;
            // The reply is always delivered on the UI thread, whichever way the write ended.
            activity.runOnUiThread(() -> reply.send(id, finalStatus));
        }, "postcard-save").start();
    }
}
