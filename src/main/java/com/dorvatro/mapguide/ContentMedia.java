/*
 * Checks that a file is a decodable WebP image of bounded size. It reads the RIFF header, then the
 * dimensions alone, and only then decodes the full bitmap, which is released right after the
 * check.
 */
package com.dorvatro.mapguide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ContentMedia {
    private ContentMedia() {}

    private static void header(File file) throws IOException {
        byte[] header = new byte[12];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // Loops because read may return fewer bytes than asked for; end of file before 12
            // bytes is refused.
            while (offset < 12) {
                int count = input.read(header, offset, 12 - offset);
                if (count < 0) throw new IOException("Truncated WebP header");
                offset += count;
            }
        }
        // Bytes 0–3 must read RIFF and bytes 8–11 WEBP; the length field in bytes 4–7 is not
        // checked.
        if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F'
                || header[3] != 'F' || header[8] != 'W' || header[9] != 'E'
                || header[10] != 'B' || header[11] != 'P') {
            throw new IOException("Content image is not WebP");
        }
    }

    public static void verify(File file) throws IOException {
        header(file);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decodes only the size, so limits apply before any pixel memory is allocated. If decoding
        // fails, the reported size is below 1 and is refused.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Each side may be at most 8192 pixels and the area at most 16,777,216 pixels, so 8192 ×
        // 2048 passes but 8192 × 8192 does not.
        if (width < 1 || height < 1 || width > 8192 || height > 8192
                || (long) width * height > 16777216L) {
            throw new IOException("Content image dimensions rejected");
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // The full decode must succeed and match the size reported earlier.
            if (bitmap == null || bitmap.getWidth() != width
                    || bitmap.getHeight() != height) {
                throw new IOException("Content WebP decoding failed");
            }
        } catch (OutOfMemoryError error) {
            throw new IOException("Content WebP decoding unavailable");
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }
}
