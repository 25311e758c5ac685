/*
 * Turns a requested download into a fixed Spec holding its URL, MIME type, expected hash, size and
 * byte limit. "current" has no hash or size and is capped at CURRENT. Catalog and media entries
 * are addressed by their sha256, and the expected size itself becomes the limit.
 */
package com.dorvatro.mapguide;

import java.net.URL;

public final class PanoramaNetworkPolicy {
    public static Spec request(String kind,String sha256,long expectedBytes) throws Exception {
        if("current".equals(kind)){if(sha256!=null||expectedBytes!=0)throw new PanoramaFailure("E_INVALID");return new Spec(kind,"current.json",null,0,PanoramaRefs.CURRENT);}
        // Unknown kinds leave limit at 0 and fail. The hash must be 64 lowercase hex chars, and
        // the size must lie in 1..limit for the kind.
        long limit="catalog".equals(kind)?PanoramaRefs.CATALOG:("media".equals(kind)?PanoramaRefs.MEDIA:0);if(limit==0||sha256==null||!sha256.matches("[a-f0-9]{64}")||expectedBytes<1||expectedBytes>limit)throw new PanoramaFailure("E_INVALID");
        return new Spec(kind,("catalog".equals(kind)?"catalogs/":"media/")+sha256+("catalog".equals(kind)?".json":".webp"),sha256,expectedBytes,expectedBytes);
    }
    public static final class Spec {
        public final URL url; public final String kind,hash,mime; public final long expectedBytes,limit;
        /**
         * The MIME type follows the kind: image/webp for media, application/json for everything
         * else.
         */
        Spec(String kind,String path,String hash,long bytes,long limit) throws Exception {this.kind=kind;this.url=new URL("https://content.example/content/panorama/v1/"+path);mime="media".equals(kind)?"image/webp":"application/json";this.hash=hash;expectedBytes=bytes;this.limit=limit;}
    }
    private PanoramaNetworkPolicy() {}
}
