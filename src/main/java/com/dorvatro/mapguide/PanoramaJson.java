/*
 * Strictly decodes, validates, escapes and writes panorama JSON. Byte input goes through a UTF-8
 * decoder that fails on bad sequences, then a surrogate-pairing scan, before ContentJson.parse
 * builds the object. quote produces a pure-ASCII literal, and unquote accepts only the exact
 * literal quote would give back. write serializes recursively through emit into a byte-capped
 * ASCII stream and syncs the file before returning. Every rejection is thrown through
 * PanoramaRefs.require with a code.
 */
package com.dorvatro.mapguide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanoramaJson {
    static JSONObject parse(byte[] data,int limit) throws Exception {
        // The size check runs before any decoding, so empty input and input over the limit fail
        // without being decoded.
        PanoramaRefs.require(data.length>0&&data.length<=limit,"E_INVALID");
        // REPORT makes malformed or unmappable UTF-8 throw instead of being silently replaced, so
        // only well-formed text reaches the string parser.
        return parse(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString());
    }
    static JSONObject parse(String text) throws Exception {
        // reject unpaired surrogates
        for(int i=0;i<text.length();i++) {
            char c=text.charAt(i); if(Character.isHighSurrogate(c)){boolean pair=i+1<text.length()&&Character.isLowSurrogate(text.charAt(i+1)); i++;PanoramaRefs.require(pair,"E_INVALID");} else PanoramaRefs.require(!Character.isLowSurrogate(c),"E_INVALID");
        }
        return ContentJson.parse(text);
    }
    static String quote(String value) {
        StringBuilder out=new StringBuilder("\"");
        for(int i=0;i<value.length();i++){char c=value.charAt(i); if(c=='"'||c=='\\')out.append('\\').append(c); else if(c<32||c>126){out.append("\\u");String h=Integer.toHexString(c);while(h.length()<4)h="0"+h;out.append(h);}else out.append(c);}
        return out.append('"').toString();
    }
    static String unquote(String literal) throws Exception {
        // Non-ASCII chars fail before parsing, so the literal cannot carry raw Unicode.
        for(int i=0;i<literal.length();i++)PanoramaRefs.require(literal.charAt(i)<=0x7F,"E_CORRUPT");
        String value=parse("{\"v\":"+literal+"}").getString("v"); PanoramaRefs.require(quote(value).equals(literal),"E_CORRUPT"); return value;
    }
    static void write(File file,Object value,int limit) throws Exception {
        // Resources close in reverse order, writer before output. flush pushes the bytes through
        // Bounded into the file, and sync forces them to disk before close.
        try(FileOutputStream output=new FileOutputStream(file); Writer writer=new OutputStreamWriter(new Bounded(output,limit),StandardCharsets.US_ASCII)){emit(writer,value);writer.flush();output.getFD().sync();}
    }
    private static void emit(Writer out,Object value) throws Exception {
        // Strings and object keys go through quote, so every character written is ASCII and the
        // US_ASCII writer loses nothing.
        if(value==null||value==JSONObject.NULL)out.write("null"); else if(value instanceof String)out.write(quote((String)value));
        else if(value instanceof JSONObject){out.write('{');Iterator<String> it=((JSONObject)value).keys();for(int i=0;it.hasNext();i++){String k=it.next();if(i!=0)out.write(',');out.write(quote(k));out.write(':');emit(out,((JSONObject)value).get(k));}out.write('}');}
        else if(value instanceof JSONArray){out.write('[');for(int i=0;i<((JSONArray)value).length();i++){if(i>0)out.write(',');emit(out,((JSONArray)value).get(i));}out.write(']');}
        else{PanoramaRefs.require(value instanceof Number||value instanceof Boolean,"E_INVALID");out.write(value.toString());}
    }
    /**
     * In bulk writes the length is checked against the remaining budget before anything is
     * written, so no byte past limit reaches the file. Single-byte writes count first and throw on
     * byte limit+1.
     */
    private static final class Bounded extends FilterOutputStream { final long limit;long count; Bounded(OutputStream s,long l){super(s);limit=l;} public void write(int b)throws IOException{if(++count>limit)throw new IOException("Panorama descriptor limit");out.write(b);} public void write(byte[] bytes,int off,int len)throws IOException{long n=len;if(n>limit-count)throw new IOException("Panorama descriptor limit");out.write(bytes,off,len);count+=n;} }
}
