/*
 * Validates an incoming content request before it reaches storage. parse checks the request ID,
 * operation name and JSON size, decodes the payload strictly, and then validate applies the
 * per-operation schema using the ContentRefs helpers. Validation only throws; on success the
 * parsed payload is returned unchanged for the caller to pass on.
 */
package com.dorvatro.mapguide;

import static com.dorvatro.mapguide.ContentRefs.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class ContentRequest {
    public static JSONObject parse(String id, String operation, String json) throws Exception {
        require(id != null && id.matches("[a-f0-9]{32}"), "Invalid content request ID");
        require(operation != null && operation.length() <= 32, "Invalid content operation");
        // Checked in characters first, so a huge string is rejected before it is encoded.
        require(json != null && json.length() <= 256 * 1024, "Content request character limit");
        byte[] encoded = json.getBytes(StandardCharsets.UTF_8);
        // The round trip fails when json holds unpaired surrogates, which UTF-8 encoding replaces.
        // The byte cap then repeats the limit in bytes: 100,000 CJK characters (300,000 bytes)
        // pass the character check but fail here.
        require(encoded.length <= 256 * 1024 && new String(encoded, StandardCharsets.UTF_8).equals(json),
                "Content request UTF-8 limit");
        JSONObject payload = ContentRefs.parse(encoded);
        validate(operation, payload);
        return payload;
    }

    private static void validate(String operation, JSONObject payload) throws Exception {
        switch (operation) {
            case "catalog": case "activateReady": keys(payload, "", ""); return;
            case "open":
                resource(payload); return;
            case "readChunk":
                keys(payload, "token,offset,length", "");
                token(payload); integer(payload, "offset", 0, SAFE); integer(payload, "length", 1, CHUNK); return;
            case "dropToken": case "abort": case "commitReady":
                keys(payload, "token", ""); token(payload); return;
            case "begin":
                bundle(payload); return;
            case "writeChunk": writeChunk(payload); return;
            case "seal":
                keys(payload, "token,sha256", ""); token(payload); hash(payload, "sha256"); return;
            case "fetch": fetch(payload); return;
            case "lease": lease(payload); return;
            case "release": keys(payload, "id", ""); string(payload, "id", 1, 128); return;
            case "collect": keys(payload, "now", ""); integer(payload, "now", 0, SAFE); return;
            default: throw new IllegalArgumentException("Unknown content operation");
        }
    }

    private static void fetch(JSONObject payload) throws Exception {
        String kind = string(payload, "kind", 1, 16);
        // current takes only the kind. Other kinds must carry expected {sha256, bytes}, and
        // ContentNetworkPolicy.request is called only to reuse its checks.
        if ("current".equals(kind)) { keys(payload, "kind", ""); ContentNetworkPolicy.request(kind, null, 0); return; }
        keys(payload, "kind,expected", "");
        JSONObject expected = payload.getJSONObject("expected");
        keys(expected, "sha256,bytes", "");
        ContentNetworkPolicy.request(kind, hash(expected, "sha256"),
                integer(expected, "bytes", 1, "media".equals(kind) ? MEDIA : SNAPSHOT));
    }

    private static void writeChunk(JSONObject payload) throws Exception {
        keys(payload, "token,sha256,offset,data", "");
        token(payload); hash(payload, "sha256"); integer(payload, "offset", 0, SAFE);
        // 174764 is the base64 length of a full chunk: 131072 bytes gives ceil(131072 / 3) = 43691
        // groups, and 43691 * 4 = 174764.
        String data = string(payload, "data", 0, 174764);
        require(data.length() % 4 == 0, "Content base64 length");
        // Strict base64: standard alphabet only, at most two '=' and only at the very end.
        int padding = 0;
        for (int index = 0; index < data.length(); index++) {
            char value = data.charAt(index);
            if (value == '=') {
                // An '=' must sit in the last two positions. Any later non-'=' character then
                // fails the padding == 0 check, so "ab=c" is rejected.
                padding++; require(index >= data.length() - 2 && padding <= 2, "Content base64 padding");
            } else {
                require(padding == 0 && ((value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z') ||
                        (value >= '0' && value <= '9') || value == '+' || value == '/'), "Content base64 alphabet");
            }
        }
        // The final decode confirms the decoded size stays within CHUNK.
        require(Base64.getDecoder().decode(data).length <= CHUNK, "Content chunk byte limit");
    }

    private static void lease(JSONObject payload) throws Exception {
        keys(payload, "id,sequence,expiresAt", "restoreToken");
        string(payload, "id", 1, 128); integer(payload, "sequence", 1, SAFE); integer(payload, "expiresAt", 0, SAFE);
        if (payload.has("restoreToken")) {
            String token = string(payload, "restoreToken", 32, 32);
            require(token.matches("[a-f0-9]{32}"), "Invalid content restore token");
        }
    }

    private ContentRequest() {}
}
