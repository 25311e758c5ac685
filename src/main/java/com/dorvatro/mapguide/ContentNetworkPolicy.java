/*
 * Turns a content request kind into a fixed network request description: a URL under one base, the
 * MIME type expected back, the hash to check and a byte limit. request validates the kind, hash
 * and size before building, so every RequestSpec it returns has already passed those checks;
 * ContentRequest.fetch calls it only to apply them.
 */
package com.dorvatro.mapguide;

import java.net.MalformedURLException;
import java.net.URL;

public final class ContentNetworkPolicy {
    public static final class RequestSpec {
        public final String mime, sha256;
        public final long limit, expectedBytes;
        public final URL url;

        private RequestSpec(String path, String mime, String sha, long limit, long expected) {
            // The constructor is private, so request is the only way to obtain a spec.
            try { url = new URL("https://assets.example/content/v1/" + path); }
            catch (MalformedURLException error) { throw new IllegalStateException(error); }
            this.mime = mime;
            sha256 = sha;
            this.limit = limit;
            expectedBytes = expected;
        }
    }

    public static RequestSpec request(String kind, String sha, long expected) {
        if ("current".equals(kind)) {
            if (sha != null || expected != 0) {
                throw new IllegalArgumentException("Current resource has no expected reference");
            }
            // The current resource is fetched without a hash, capped at ContentRefs.CURRENT bytes,
            // and reports zero expected bytes.
            return new RequestSpec("current.json", "application/json", null, ContentRefs.CURRENT, 0);
        }
        boolean media = "media".equals(kind);
        if (!media && !"snapshot".equals(kind)) {
            throw new IllegalArgumentException("Unknown content resource kind");
        }
        if (sha == null || !sha.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid content SHA-256");
        }
        // Size bounds depend on kind: media allows up to MEDIA (5 MiB) and snapshots up to
        // SNAPSHOT (1 MiB), and zero is always rejected.
        if (expected < 1 || expected > (media ? ContentRefs.MEDIA : ContentRefs.SNAPSHOT)) {
            throw new IllegalArgumentException("Invalid content expected byte count");
        }
        // The path embeds the hash, so kind media with hash h gives media/h.webp; limit and
        // expectedBytes both take the declared size.
        return new RequestSpec((media ? "media/" : "snapshots/") + sha +
                (media ? ".webp" : ".json"), media ? ContentRefs.WEBP : ContentRefs.JSON,
                sha, expected, expected);
    }

    private ContentNetworkPolicy() {}
}
