/*
 * Holds shared byte limits, the fixed face-role order and small helpers for panorama reference
 * objects. Field checks are delegated to ContentRefs. require turns any failed condition into a
 * PanoramaFailure carrying the given code, which the other classes use for every rejection.
 */
package com.dorvatro.mapguide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class PanoramaRefs {
    /**
     * Byte caps per object kind: CURRENT 64 KiB, CATALOG 256 KiB, MEDIA 512 KiB, DESCRIPTOR 8 MiB,
     * with CHUNK as 128 KiB.
     */
    static final int CHUNK=131072,CURRENT=65536,CATALOG=262144,MEDIA=524288,DESCRIPTOR=8388608;
    /**
     * SAFE is 2^53-1, the largest integer a double holds exactly.
     */
    static final long TEMP=16777216L,QUOTA=100663296L,SAFE=9007199254740991L;
    /**
     * This order fixes the field order inside group keys and the index-to-role mapping in faces.
     */
    static final String[] ROLES=new String[]{"front","right","back","left","up","down"};
    static void require(boolean ok,String code) throws PanoramaFailure {if(!ok)throw new PanoramaFailure(code);}
    static void keys(JSONObject o,String required,String optional) throws Exception {ContentRefs.keys(o,required,optional);}
    static long number(JSONObject o,String key,long min,long max) throws Exception {return ContentRefs.integer(o,key,min,max);}
    static String text(JSONObject o,String key,int max) throws Exception {return ContentRefs.string(o,key,0,max);}
    static String hash(JSONObject o,String key) throws Exception {return ContentRefs.hash(o,key);}
    /**
     * An id is exactly 32 lowercase hex chars.
     */
    static String id(JSONObject o,String key) throws Exception {String v=text(o,key,32);require(v.matches("[a-f0-9]{32}"),"E_INVALID");return v;}
    static int limit(String kind) throws Exception {switch(kind){case "current":return CURRENT;case "catalog":return CATALOG;case "media":return MEDIA;case "descriptor":return DESCRIPTOR;default:throw new PanoramaFailure("E_INVALID");}}
    static JSONObject expected(JSONObject o,int limit) throws Exception {keys(o,"sha256,bytes","");hash(o,"sha256");number(o,"bytes",1,limit);return o;}
    static JSONObject raw(String kind,String hash,long bytes) throws Exception {return new JSONObject().put("kind",kind).put("sha256",hash).put("bytes",bytes);}
    static JSONObject small(JSONObject o) throws Exception {return new JSONObject().put("sha256",hash(o,"sha256")).put("bytes",number(o,"bytes",1,DESCRIPTOR));}
    static String objectKey(JSONObject o) throws Exception {return o.getString("kind")+":"+hash(o,"sha256");}
    /**
     * Appends "sha256:bytes" for each role in ROLES order, joined with ':', giving 12
     * colon-separated fields.
     */
    static String group(JSONObject o) throws Exception {StringBuilder key=new StringBuilder();for(String role:ROLES){JSONObject f=o.getJSONObject("faces").getJSONObject(role);if(key.length()>0)key.append(':');key.append(hash(f,"sha256")).append(':').append(number(f,"bytes",1,MEDIA));}return key.toString();}
    /**
     * This inverts group. The 431-char cap is 6×64 hash chars, plus 6×6 size digits, plus 11
     * colons. Sizes must have no leading zero, at most six digits and a value no larger than
     * MEDIA, so "0" and "0100" fail.
     */
    static JSONObject faces(String group) throws Exception {String[] parts=group.split(":",-1);require(parts.length==12&&group.length()<=431,"E_CORRUPT");JSONObject out=new JSONObject();long total=0;for(int i=0;i<6;i++){require(parts[i*2].matches("[a-f0-9]{64}")&&parts[i*2+1].matches("[1-9][0-9]{0,5}"),"E_CORRUPT");long bytes=Long.parseLong(parts[i*2+1]);require(bytes<=MEDIA,"E_CORRUPT");total+=bytes;out.put(ROLES[i],raw("media",parts[i*2],bytes));}require(total<=6L*MEDIA,"E_CORRUPT");return out;}
    /**
     * Keys are copied in the object's iterator order.
     */
    static List<String> names(JSONObject o){List<String> out=new ArrayList<>();Iterator<String> it=o.keys();while(it.hasNext())out.add(it.next());return out;}
    static JSONObject ack() throws Exception {return new JSONObject().put("committed",true);} private PanoramaRefs(){}
}
