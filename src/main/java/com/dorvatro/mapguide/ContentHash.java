/*
 * Computes lowercase hex SHA-256 digests of byte arrays or files, and checks a file against an
 * expected hash and exact length. Each call gets its own MessageDigest, so no digest state is
 * shared between calls.
 */
package com.dorvatro.mapguide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ContentHash {
    private ContentHash() {}

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    public static String hex(byte[] bytes) {
        return format(digest().digest(bytes));
    }

    /**
     * Streams the file through the digest in 32 KiB blocks rather than loading it whole.
     */
    public static String hex(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[32768];
        try (FileInputStream input = new FileInputStream(file)) {
            for (int count = input.read(buffer); count != -1;
                    count = input.read(buffer)) {
                digest.update(buffer, 0, count);
            }
        }
        return format(digest.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; for example 0xA5 gives "a5".
     */
    private static String format(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            hex[index * 2] = digits[value >>> 4];
            hex[index * 2 + 1] = digits[value & 0x0f];
        }
        return new String(hex);
    }

    public static void verify(File file, String sha256, long bytes)
            throws IOException {
        // Cheap checks run before hashing, so a wrong length or malformed hash fails without
        // reading the file. A zero expected length is always refused.
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}") || bytes < 1
                || !file.isFile() || file.length() != bytes
                || !hex(file).equals(sha256)) {
            throw new IOException("Content bytes verification failed");
        }
    }
}
