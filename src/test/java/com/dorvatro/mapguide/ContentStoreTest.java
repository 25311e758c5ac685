/*
 * Exercises the content store through its page bridge the same way the page does: each request
 * goes in through submit under a fresh id, and its JSON reply is read back from the scripts the
 * bridge sent to the page. Tests upload a generated version file by file with begin, writeChunk
 * and seal, then commit it with commitReady and dropToken. They follow it through catalog,
 * activateReady, leases and collect, and read stored objects back with open and readChunk. Other
 * tests fetch files from a served folder and check the refusals of malformed, duplicate, excess,
 * stale or conflicting requests.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {
    /**
     * The eighteen place ids a snapshot draws from, in order; a Version asking for fewer takes the
     * first ones, and asking for more than eighteen would run off the array.
     */
    private static final String[] PLACES = {"lions", "wat-leu", "wat-krom", "statue", "independence", "sokha",
            "ochheuteal", "otres", "koh-rong", "samloem", "waterfall", "ream", "tourist-pier", "monkey-hill",
            "koh-puos", "koh-puos-bridge", "sihanouk-airport", "sihanoukville-port"};
    /**
     * One folder shared by every test in the class; the fetch tests put files into it under
     * relative paths such as current.json, snapshots/<hash>.json and media/<hash>.webp.
     */
    @ClassRule
    public static final ServedFolder SERVED = new ServedFolder("content/v1/");
    private ActivityController<MainActivity> app;
    private WebView web;
    private ContentBridge bridge;

    /**
     * Starting the page matters: the bridge takes requests only after onPageStarted, and it is
     * looked up under the interface name the page uses.
     */
    @Before
    public void startPage() {
        app = App.launch();
        web = App.started(app.get());
        bridge = (ContentBridge) shadowOf(web).getJavascriptInterface("KpsContentNative");
    }

    /**
     * Destroying the activity after each test removes the bridges from this WebView, so no replies
     * carry over into the next test.
     */
    @After
    public void closePage() {
        app.pause().stop().destroy();
    }

    /**
     * Builds the hash, size and mime triple that the bundle lists and that open takes back as its
     * request.
     */
    private static JSONObject ref(byte[] bytes, String mime) throws Exception {
        return new JSONObject().put("sha256", ContentHash.hex(bytes)).put("bytes", bytes.length).put("mime", mime);
    }

    /** One content version: its files by hash and the bundle that begin takes. */
    private static final class Version {
        /**
         * Keyed by hash in insertion order, so upload writes manifest, snapshot and photo in that
         * order, and identical bytes would collapse into one entry.
         */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final JSONObject bundle;
        final byte[] manifest;
        final byte[] snapshot;

        /**
         * The snapshot lists the first places ids, each with the same copy in zh-CN, en and km and
         * the same photo hash. Its baseline is always places-v1-18, while the manifest's baseline
         * comes from the argument. Version(1, "first") therefore yields 18 places and matching
         * baselines, which is the shape a commit accepts.
         */
        Version(long sequence, String name, int places, String baseline) throws Exception {
            byte[] photo = App.webp(64, 64, Color.BLUE);
            JSONArray list = new JSONArray();
            for (int index = 0; index < places; index++) {
                JSONObject copy = new JSONObject().put("name", PLACES[index] + " " + name).put("subtitle", "")
                        .put("description", "About " + PLACES[index]).put("highlights", new JSONArray()).put("tip", "Go early");
                list.put(new JSONObject().put("id", PLACES[index]).put("photoAssetSha256", ContentHash.hex(photo))
                        .put("illustration", false).put("related", new JSONArray())
                        .put("locales", new JSONObject().put("zh-CN", copy).put("en", copy).put("km", copy)));
            }
            // The snapshot is serialized before the manifest, because the manifest embeds the
            // snapshot's hash and byte count.
            snapshot = new JSONObject().put("schemaVersion", 1).put("baseline", "places-v1-18").put("places", list)
                    .toString().getBytes(StandardCharsets.UTF_8);
            JSONObject asset = ref(photo, "image/webp");
            manifest = new JSONObject().put("schemaVersion", 1).put("sequence", sequence).put("contentVersion", name)
                    .put("publishedAt", "2026-12-01T08:00:00+07:00").put("baseline", baseline)
                    .put("snapshot", new JSONObject().put("sha256", ContentHash.hex(snapshot)).put("bytes", snapshot.length))
                    .put("assets", new JSONArray().put(asset)).toString().getBytes(StandardCharsets.UTF_8);
            // The bundle repeats the photo's ref under assets, so begin is told about every file
            // that upload then writes.
            bundle = new JSONObject().put("manifestRef", ref(manifest, "application/json"))
                    .put("snapshotRef", ref(snapshot, "application/json")).put("assets", new JSONArray().put(asset));
            for (byte[] file : new byte[][] {manifest, snapshot, photo}) files.put(ContentHash.hex(file), file);
        }

        /**
         * The usual case: all eighteen places and the baseline the snapshot itself carries.
         */
        Version(long sequence, String name) throws Exception {
            this(sequence, name, 18, "places-v1-18");
        }
    }

    /**
     * Each call gets a new id from App.newId and runs the main looper until the reply under that
     * id appears, or fails after 30 seconds.
     */
    private JSONObject call(String operation, Object payload) throws Exception {
        return App.call(bridge::submit, App.CONTENT, operation, payload);
    }

    /**
     * Fails the test with the operation and the whole reply when ok is false; otherwise it returns
     * only the value object.
     */
    private JSONObject value(String operation, Object payload) throws Exception {
        JSONObject reply = call(operation, payload);
        assertTrue(operation + " " + reply, reply.getBoolean("ok"));
        return reply.getJSONObject("value");
    }

    /**
     * Each file goes in as a single base64 chunk at offset 0, and the reply's bytes must equal the
     * file length before the file is sealed. The token is returned still open, so the caller
     * decides whether to commit or abort.
     */
    private String upload(Version version) throws Exception {
        String token = value("begin", version.bundle).getString("token");
        for (Map.Entry<String, byte[]> file : version.files.entrySet()) {
            assertEquals(file.getValue().length, value("writeChunk", new JSONObject().put("token", token)
                    .put("sha256", file.getKey()).put("offset", 0)
                    .put("data", Base64.getEncoder().encodeToString(file.getValue()))).getInt("bytes"));
            value("seal", new JSONObject().put("token", token).put("sha256", file.getKey()));
        }
        return token;
    }

    /**
     * The commitReady reply is returned unchecked so that tests can assert a refusal. dropToken is
     * asserted to succeed even after a refused commit.
     */
    private JSONObject commit(Version version) throws Exception {
        String token = upload(version);
        JSONObject committed = call("commitReady", new JSONObject().put("token", token));
        value("dropToken", App.of("token", token));
        return committed;
    }

    /**
     * Reads the whole object in one chunk, taking the length from the bytes field of the open or
     * fetch reply.
     */
    private byte[] read(JSONObject opened) throws Exception {
        JSONObject chunk = value("readChunk", new JSONObject().put("token", opened.getString("token"))
                .put("offset", 0).put("length", opened.getInt("bytes")));
        return Base64.getDecoder().decode(chunk.getString("data"));
    }

    @Test
    public void uploadsABundleThatTheCatalogShowsReady() throws Exception {
        // After a commit, the version sits as ready, keyed by its sequence as the string "1", with
        // nothing active yet.
        assertTrue(commit(new Version(1, "first")).getBoolean("ok"));
        JSONObject catalog = value("catalog", "{}");
        assertEquals(1, catalog.getLong("ready"));
        assertTrue(catalog.isNull("active"));
        assertTrue(catalog.getJSONObject("versions").has("1"));
    }

    @Test
    public void activatesTheReadyVersionAndKeepsThePreviousOne() throws Exception {
        commit(new Version(1, "first"));
        // Activating moves ready to active and clears ready; a second activation then keeps the
        // first version as previous.
        value("activateReady", "{}");
        JSONObject catalog = value("catalog", "{}");
        assertEquals(1, catalog.getLong("active"));
        assertTrue(catalog.isNull("ready"));
        commit(new Version(2, "second"));
        value("activateReady", "{}");
        catalog = value("catalog", "{}");
        assertEquals(2, catalog.getLong("active"));
        assertEquals(1, catalog.getLong("previous"));
    }

    @Test
    public void readsAStoredObjectAndDropsOrAbortsTokens() throws Exception {
        Version version = new Version(1, "first");
        commit(version);
        // Opening by the snapshot's ref returns a token together with the stored mime.
        JSONObject opened = value("open", version.bundle.getJSONObject("snapshotRef"));
        assertEquals("application/json", opened.getString("mime"));
        assertArrayEquals(version.snapshot, read(opened));
        value("dropToken", App.of("token", opened.getString("token")));
        // Once a read token is dropped, it no longer reads.
        assertFalse(call("readChunk", new JSONObject().put("token", opened.getString("token"))
                .put("offset", 0).put("length", 1)).getBoolean("ok"));

        String upload = value("begin", version.bundle).getString("token");
        value("abort", App.of("token", upload));
        // After abort, the upload token can no longer seal a file.
        assertFalse(call("seal", App.of("token", upload, "sha256", ContentHash.hex(version.manifest))).getBoolean("ok"));
    }

    @Test
    public void aLeaseKeepsAVersionThroughCollectUntilReleased() throws Exception {
        Version first = new Version(1, "first");
        // With three activations, version 1 is neither active (3) nor previous (2), so only the
        // lease keeps it from being collected.
        for (Version version : new Version[] {first, new Version(2, "second"), new Version(3, "third")}) {
            commit(version);
            value("activateReady", "{}");
        }
        JSONObject manifest = first.bundle.getJSONObject("manifestRef");
        value("lease", new JSONObject().put("id", "reader").put("sequence", 1).put("expiresAt", 5000));
        // Collecting at now 1000, before the lease's expiresAt of 5000, still leaves version 1
        // readable.
        value("collect", new JSONObject().put("now", 1000));
        JSONObject opened = value("open", manifest);
        assertArrayEquals(first.manifest, read(opened));
        value("dropToken", App.of("token", opened.getString("token")));

        value("release", App.of("id", "reader"));
        // With the lease released, the same collect removes version 1 from the catalog and from
        // open, while version 2, the previous one, stays.
        value("collect", new JSONObject().put("now", 1000));
        assertFalse(value("catalog", "{}").getJSONObject("versions").has("1"));
        assertFalse(call("open", manifest).getBoolean("ok"));
        assertTrue(value("catalog", "{}").getJSONObject("versions").has("2"));
    }

    private JSONObject fetch(String kind, byte[] expected) throws Exception {
        return call("fetch", App.fetch(kind, expected));
    }

    @Test
    public void fetchesCurrentSnapshotAndMediaFromTheContentServer() throws Exception {
        Version version = new Version(4, "fourth");
        byte[] current = new JSONObject().put("sequence", 4).put("manifest", version.bundle.getJSONObject("manifestRef"))
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] photo = App.webp(64, 64, Color.BLUE);
        SERVED.put("current.json", current);
        SERVED.put("snapshots/" + ContentHash.hex(version.snapshot) + ".json", version.snapshot);
        SERVED.put("media/" + ContentHash.hex(photo) + ".webp", photo);

        JSONObject fetched = fetch("current", null);
        assertTrue(fetched.toString(), fetched.getBoolean("ok"));
        assertArrayEquals(current, read(fetched.getJSONObject("value")));
        fetched = fetch("snapshot", version.snapshot);
        assertTrue(fetched.toString(), fetched.getBoolean("ok"));
        assertArrayEquals(version.snapshot, read(fetched.getJSONObject("value")));
        fetched = fetch("media", photo);
        assertTrue(fetched.toString(), fetched.getBoolean("ok"));
        assertEquals("image/webp", fetched.getJSONObject("value").getString("mime"));
        assertArrayEquals(photo, read(fetched.getJSONObject("value")));
    }

    @Test
    public void aFetchWithTheWrongBytesOrAMissingFileFails() throws Exception {
        // The served file sits under the hash of {"a":1} but holds {"a":2}, so the hash check
        // fails. The red photo in the next line was never served at all.
        byte[] expected = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        SERVED.put("snapshots/" + ContentHash.hex(expected) + ".json", "{\"a\":2}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"ok\":false,\"error\":\"Content download failed\"}", fetch("snapshot", expected).toString());
        assertFalse(fetch("media", App.webp(64, 64, Color.RED)).getBoolean("ok"));
    }

    @Test
    public void refusesInvalidRequests() throws Exception {
        // The operation name has 33 characters and is refused as invalid before any work. An extra
        // field, an unknown operation and a duplicated key instead fail with the generic error.
        assertEquals("{\"ok\":false,\"error\":\"Invalid content request\"}",
                call("operationNameLongerThanThirtyTwo!", "{}").toString());
        JSONObject failed = new JSONObject("{\"ok\":false,\"error\":\"Content native operation failed\"}");
        assertEquals(failed.toString(), call("catalog", "{\"extra\":1}").toString());
        assertEquals(failed.toString(), call("format", "{}").toString());
        assertEquals(failed.toString(), call("catalog", "{\"a\":1,\"a\":1}").toString());
        // A non-hex id gets no reply at all; the next call still being answered shows the bridge
        // kept working.
        bridge.submit("NOT-A-HEX-ID", "catalog", "{}");
        value("catalog", "{}");
        assertEquals(0, App.replies(App.CONTENT, "NOT-A-HEX-ID").size());
    }

    @Test
    public void answersADuplicateIdOnceAndRefusesPastTheInFlightLimit() throws Exception {
        // There are 34 submissions: the 33 distinct ids plus a repeat of ids[0]. Only ids[32] is
        // refused, so the repeat takes no slot of the 32 in flight and is answered once.
        String[] ids = new String[33];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = App.newId();
            bridge.submit(ids[index], "catalog", "{}");
            if (index == 0) bridge.submit(ids[0], "catalog", "{}");
        }
        assertEquals("{\"ok\":false,\"error\":\"Content queue busy\"}", App.await(App.CONTENT, ids[32]).toString());
        for (int index = 0; index < 32; index++) assertTrue(App.await(App.CONTENT, ids[index]).getBoolean("ok"));
        assertEquals(1, App.replies(App.CONTENT, ids[0]).size());
    }

    @Test
    public void dropsRepliesForAPageThatHasGone() throws Exception {
        String old = App.newId();
        bridge.submit(old, "catalog", "{}");
        // Starting a new page drops the reply owed to the old one, while later requests are still
        // served.
        App.client(web).onPageStarted(web, App.ORIGIN + "/en/", null);
        value("catalog", "{}");
        assertEquals(0, App.replies(App.CONTENT, old).size());
    }

    @Test
    public void refusesAStaleSequenceOrAConflictingBinding() throws Exception {
        // Sequence 2 is committed first. Sequence 1 is then refused as stale, and a second
        // sequence 2 with other bytes is refused as a conflict, so ready stays 2.
        assertTrue(commit(new Version(2, "second")).getBoolean("ok"));
        assertFalse(commit(new Version(1, "first")).getBoolean("ok"));
        assertFalse(commit(new Version(2, "other")).getBoolean("ok"));
        assertEquals(2, value("catalog", "{}").getLong("ready"));
    }

    @Test
    public void refusesABrokenSnapshotOrManifestAtCommit() throws Exception {
        // A snapshot of 17 places, and a manifest whose baseline differs from the snapshot's, are
        // both refused at commit, and neither leaves a version behind.
        assertFalse(commit(new Version(1, "short", 17, "places-v1-18")).getBoolean("ok"));
        assertFalse(commit(new Version(1, "foreign", 18, "places-v2")).getBoolean("ok"));
        assertTrue(value("catalog", "{}").getJSONObject("versions").length() == 0);
    }
}
