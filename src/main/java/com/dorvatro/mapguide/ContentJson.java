/*
 * Parses JSON text strictly into org.json objects, with one parser per input and a shared cursor
 * advanced by recursive-descent methods. Only a single object with nothing but whitespace after it
 * is accepted. Duplicate keys, raw control characters in strings, unknown escapes, malformed
 * numbers and nesting deeper than 64 containers are all refused.
 */
package com.dorvatro.mapguide;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentJson {
    /**
     * Matches the JSON number grammar, so a leading '+', a leading zero like "01", or a bare "."
     * is not a number.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");
    private final String text;
    private int cursor;

    private ContentJson(String text) { this.text = text; }

    static JSONObject parse(String value) throws Exception {
        ContentJson parser = new ContentJson(value);
        Object result = parser.value(0); parser.space();
        ContentRefs.require(result instanceof JSONObject && parser.cursor == value.length(),
                "Strict content JSON object required");
        return (JSONObject) result;
    }

    /**
     * Each container passes depth + 1 to its children. For example, {"a":[1]} reaches value at
     * depths 0, 1 and 2, and the check fails once a value sits inside more than 64 containers.
     */
    private Object value(int depth) throws Exception {
        ContentRefs.require(depth <= 64, "Content JSON nesting limit"); space();
        ContentRefs.require(cursor < text.length(), "Incomplete content JSON");
        char character = text.charAt(cursor);
        if (character == '{') return object(depth + 1);
        if (character == '[') return array(depth + 1);
        if (character == '"') return string();
        // Literals are matched by prefix only; text such as "truex" then fails on the next comma,
        // colon or end check.
        if (text.startsWith("true", cursor)) { cursor += 4; return true; }
        if (text.startsWith("false", cursor)) { cursor += 5; return false; }
        if (text.startsWith("null", cursor)) { cursor += 4; return JSONObject.NULL; }
        Matcher matcher = NUMBER.matcher(text);
        matcher.region(cursor, text.length());
        ContentRefs.require(matcher.lookingAt(), "Invalid content JSON token");
        String token = matcher.group(); cursor = matcher.end();
        // Numbers are kept exact rather than converted to double.
        return new BigDecimal(token);
    }

    private JSONObject object(int depth) throws Exception {
        // Keys are tracked separately because JSONObject.put would silently keep only the last
        // duplicate.
        cursor++; space(); JSONObject result = new JSONObject(); Set<String> keys = new HashSet<>();
        if (take('}')) return result;
        do {
            space(); ContentRefs.require(cursor < text.length() && text.charAt(cursor) == '"',
                    "Content JSON key required");
            String key = string(); ContentRefs.require(keys.add(key), "Duplicate content JSON key");
            space(); ContentRefs.require(take(':'), "Content JSON colon required");
            result.put(key, value(depth)); space();
            if (take('}')) return result;
            ContentRefs.require(take(','), "Content JSON comma required");
        } while (cursor < text.length());
        throw new IllegalArgumentException("Incomplete content JSON object");
    }

    private JSONArray array(int depth) throws Exception {
        cursor++; space(); JSONArray result = new JSONArray();
        if (take(']')) return result;
        do {
            result.put(value(depth)); space();
            if (take(']')) return result;
            ContentRefs.require(take(','), "Content JSON comma required");
        } while (cursor < text.length());
        throw new IllegalArgumentException("Incomplete content JSON array");
    }

    private String string() throws Exception {
        ContentRefs.require(take('"'), "Content JSON string required");
        StringBuilder result = new StringBuilder();
        while (cursor < text.length()) {
            char character = text.charAt(cursor++);
            if (character == '"') return result.toString();
            // Characters below U+0020 must be escaped, as JSON requires.
            ContentRefs.require(character >= 0x20, "Content JSON control character");
            if (character != '\\') { result.append(character); continue; }
            ContentRefs.require(cursor < text.length(), "Incomplete content JSON escape");
            char escaped = text.charAt(cursor++);
            if (escaped == '"' || escaped == '/' || escaped == '\\') result.append(escaped);
            else if (escaped == 'b') result.append('\b');
            else if (escaped == 'f') result.append('\f');
            else if (escaped == 'n') result.append('\n');
            else if (escaped == 'r') result.append('\r');
            else if (escaped == 't') result.append('\t');
            else if (escaped == 'u') {
                ContentRefs.require(cursor + 4 <= text.length(), "Incomplete content Unicode escape");
                String hex = text.substring(cursor, cursor + 4);
                ContentRefs.require(hex.matches("[a-fA-F0-9]{4}"), "Invalid content Unicode escape");
                result.append((char) Integer.parseInt(hex, 16)); cursor += 4;
            } else throw new IllegalArgumentException("Invalid content JSON escape");
        }
        throw new IllegalArgumentException("Incomplete content JSON string");
    }

    /**
     * Only the four JSON whitespace characters are skipped.
     */
    private void space() {
        while (cursor < text.length() && " \t\r\n".indexOf(text.charAt(cursor)) >= 0) cursor++;
    }

    private boolean take(char character) {
        if (cursor < text.length() && text.charAt(cursor) == character) { cursor++; return true; }
        return false;
    }
}
