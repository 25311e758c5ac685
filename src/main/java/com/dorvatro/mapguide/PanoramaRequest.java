/*
 * Validates one incoming panorama request, an id, a type and a JSON payload, before it is acted
 * on. parse checks the envelope and encoding, then validate dispatches on type to a per-type shape
 * check. Each shape allows an exact key set and bounded values. Any failure, whether from parsing
 * or checking, is reported as E_INVALID.
 */
package com.dorvatro.mapguide;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PanoramaRequest {
    public static JSONObject parse(String id,String type,String payload) throws Exception {
        // Char length is checked first as a cheap bound, because UTF-8 can need up to three bytes
        // per char.
        if(id==null||!id.matches("[a-f0-9]{32}")||type==null||type.length()>32||payload==null||payload.length()>PanoramaRefs.CATALOG)throw new PanoramaFailure("E_INVALID");
        // The round-trip comparison rejects payloads that do not survive UTF-8 encoding unchanged,
        // such as ones with unpaired surrogates.
        byte[] bytes=payload.getBytes(StandardCharsets.UTF_8);if(bytes.length>PanoramaRefs.CATALOG||!new String(bytes,StandardCharsets.UTF_8).equals(payload))throw new PanoramaFailure("E_INVALID");
        // All exceptions, including ContentRefs messages, collapse into a single E_INVALID code.
        JSONObject o;try{o=ContentRefs.parse(bytes);validate(type,o);return o;}catch(Exception e){throw new PanoramaFailure("E_INVALID");}
    }
    private static void validate(String type,JSONObject o) throws Exception {
        // keys(o,"","") requires an empty object, which read and activateReady take.
        switch(type){case "fetch":fetch(o);return;case "open":rawRef(o,true);return;case "begin":rawRef(o,false);return;case "read":case "activateReady":ContentRefs.keys(o,"","");return;case "stageCatalog":catalogTokens(o);return;case "lease":lease(o);return;case "release":ContentRefs.keys(o,"id","");id(o,"id");return;case "cancel":ContentRefs.keys(o,"requestId","");id(o,"requestId");return;case "readChunk":ContentRefs.keys(o,"token,offset,length","");id(o,"token");ContentRefs.integer(o,"offset",0,PanoramaRefs.DESCRIPTOR);ContentRefs.integer(o,"length",1,PanoramaRefs.CHUNK);return;case "writeChunk":write(o);return;case "commitCover":ContentRefs.keys(o,"sha256,mediaToken","");ContentRefs.hash(o,"sha256");id(o,"mediaToken");return;case "seal":case "dropToken":ContentRefs.keys(o,"token","");id(o,"token");return;case "commitGroup":ContentRefs.keys(o,"key,faces","");group(o);faceTokens(o.getJSONObject("faces"));return;case "readCover":ContentRefs.keys(o,"sha256","");ContentRefs.hash(o,"sha256");return;case "readGroup":ContentRefs.keys(o,"key","");group(o);return;case "collect":ContentRefs.keys(o,"now","");ContentRefs.integer(o,"now",0,PanoramaRefs.SAFE);return;default:throw new PanoramaFailure("E_INVALID");}
    }
    /**
     * Ids must be exactly 32 chars and lowercase hex.
     */
    private static void id(JSONObject o,String key) throws Exception {ContentRefs.require(ContentRefs.string(o,key,32,32).matches("[a-f0-9]{32}"),"Invalid panorama capability");}
    private static void catalogTokens(JSONObject o) throws Exception {ContentRefs.keys(o,"pointerToken,catalogToken","");id(o,"pointerToken");id(o,"catalogToken");}
    /**
     * open needs a snapshotToken for catalog and current refs, while begin and media refs never
     * take one. This local limit has no descriptor kind, unlike PanoramaRefs.limit.
     */
    private static void rawRef(JSONObject o,boolean withToken) throws Exception {String kind=ContentRefs.string(o,"kind",1,10);int limit=limit(kind);ContentRefs.keys(o,withToken&&!"media".equals(kind)?"kind,sha256,bytes,snapshotToken":"kind,sha256,bytes","");ContentRefs.hash(o,"sha256");ContentRefs.integer(o,"bytes",1,limit);if(withToken&&!"media".equals(kind))id(o,"snapshotToken");}
    private static int limit(String kind) throws Exception {switch(kind){case "media":return PanoramaRefs.MEDIA;case "catalog":return PanoramaRefs.CATALOG;case "current":return PanoramaRefs.CURRENT;default:throw new PanoramaFailure("E_INVALID");}}
    /**
     * A current fetch carries only kind. Catalog and media fetches need an expected object holding
     * exactly sha256 and bytes.
     */
    private static void fetch(JSONObject o) throws Exception {String kind=ContentRefs.string(o,"kind",1,10);int limit=limit(kind);if("current".equals(kind)){ContentRefs.keys(o,"kind","");return;}ContentRefs.keys(o,"kind,expected","");JSONObject e=o.getJSONObject("expected");ContentRefs.keys(e,"sha256,bytes","");ContentRefs.hash(e,"sha256");ContentRefs.integer(e,"bytes",1,limit);}
    /**
     * The regex is the same shape PanoramaRefs.faces parses: six hash:size pairs, at most 431
     * chars.
     */
    private static void group(JSONObject o) throws Exception {ContentRefs.require(ContentRefs.string(o,"key",1,431).matches("[a-f0-9]{64}:[1-9][0-9]{0,5}:[a-f0-9]{64}:[1-9][0-9]{0,5}:[a-f0-9]{64}:[1-9][0-9]{0,5}:[a-f0-9]{64}:[1-9][0-9]{0,5}:[a-f0-9]{64}:[1-9][0-9]{0,5}:[a-f0-9]{64}:[1-9][0-9]{0,5}"),"Invalid panorama group key");}
    private static void faceTokens(JSONObject o) throws Exception {ContentRefs.keys(o,"front,right,back,left,up,down","");for(String role:new String[]{"front","right","back","left","up","down"})id(o,role);}
    /**
     * restore is optional. groupKey is only checked to be a string of at most 1024 chars, not
     * checked against the group format.
     */
    private static void lease(JSONObject o) throws Exception {ContentRefs.keys(o,"id,lease","restore");id(o,"id");JSONObject l=o.getJSONObject("lease");ContentRefs.keys(l,"catalogHash,expiresAt","groupKey");ContentRefs.hash(l,"catalogHash");ContentRefs.integer(l,"expiresAt",0,PanoramaRefs.SAFE);if(l.has("groupKey")){Object group=l.get("groupKey");ContentRefs.require(group instanceof String&&((String)group).length()<=1024,"Panorama lease UTF16 limit");}if(o.has("restore"))catalogTokens(o.getJSONObject("restore"));}
    /**
     * 174764 is the base64 length of a full chunk: ceil(131072/3)×4. Re-encoding and comparing
     * rejects non-canonical input such as missing padding or embedded whitespace.
     */
    private static void write(JSONObject o) throws Exception {ContentRefs.keys(o,"token,offset,data","");id(o,"token");ContentRefs.integer(o,"offset",0,PanoramaRefs.MEDIA);String data=ContentRefs.string(o,"data",0,174764);byte[] bytes=Base64.decode(data,Base64.NO_WRAP);ContentRefs.require(bytes.length<=PanoramaRefs.CHUNK&&Base64.encodeToString(bytes,Base64.NO_WRAP).equals(data),"Panorama chunk encoding");}
}
