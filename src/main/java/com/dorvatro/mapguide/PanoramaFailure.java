/*
 * An IOException with a fixed generic message that carries one code from a closed list; any other
 * code, null included, is recorded as E_STORAGE.
 */
package com.dorvatro.mapguide;

import java.io.IOException;
import java.util.Arrays;

public final class PanoramaFailure extends IOException {
    public final String code;

    public PanoramaFailure(String code) {
        super("Panorama operation could not complete");
        this.code = Arrays.asList(
                "E_INVALID", "E_BUSY", "E_CANCELLED", "E_STALE_DOCUMENT", "E_NETWORK", "E_INTEGRITY",
                "E_CORRUPT", "E_CONFLICT", "E_QUOTA", "E_NOT_FOUND", "E_STORAGE", "E_CLOSED")
                .contains(code) ? code : "E_STORAGE";
    }
}
