/*
 * Exercises the KpsPanoramaNative bridge by sending typed JSON requests and checking the replies,
 * which are {ok, value} on success or {ok:false, error:{code}} on failure. Bytes enter the store
 * either by upload (begin, writeChunk, seal) or by fetch from the served folder, and either way
 * they yield a sealed token. stageCatalog takes a pointer token and a catalog token, and
 * activateReady then makes the staged version active. Covers and six-face groups are cached
 * against the active catalog, kept by leases through collect, and read back by token. Further
 * tests cover cancelling, the request limit, malformed input and replies dropped when the page
 * changes.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PanoramaCacheTest {
    /**
     * The index into ROLES matches the index into faces, so role i is always paired with face i.
     */
    private static final String[] ROLES = {"front", "right", "back", "left", "up", "down"};
    /**
     * The rule starts one content server for the whole class, and every file put through it lands
     * under this base path.
     */
    @ClassRule
    public static final ServedFolder SERVED = new ServedFolder("content/panorama/v1/");
    private static byte[] cover;
    private static byte[][] faces;
    private ActivityController<MainActivity> app;
    private WebView web;
    private PanoramaBridge bridge;

    @Before
    public void startPage() {
        if (cover == null) {
            cover = App.webp(1600, 900, Color.GREEN);
            faces = new byte[6][];
            // The red channel steps 0, 40, … 200, so the six faces are different images with
            // different hashes.
            for (int index = 0; index < 6; index++) faces[index] = App.webp(1024, 1024, Color.rgb(40 * index, 0, 255));
        }
        app = App.launch();
        web = App.started(app.get());
        // The bridge is the object the activity registered on the page under this name.
        bridge = (PanoramaBridge) shadowOf(web).getJavascriptInterface("KpsPanoramaNative");
    }

    @After
    public void closePage() {
        // The activity runs through its whole lifecycle after every test, so no request work
        // carries over into the next test.
        app.pause().stop().destroy();
    }

    private static JSONObject image(String sha256, long bytes, int width, int height) throws Exception {
        return new JSONObject().put("sha256", sha256).put("bytes", bytes).put("mime", "image/webp")
                .put("width", width).put("height", height);
    }

    /** A catalog of one capture; with real false its faces are named but never uploaded. */
    private static byte[] catalog(String id, boolean real) throws Exception {
        // With real false, face i is hashed from the text id + i, for example "lions-20" to
        // "lions-25", with a fixed 700 bytes. These match no uploaded face and no other catalog's
        // faces, while the cover is always the real one.
        JSONObject list = new JSONObject();
        for (int index = 0; index < 6; index++) {
            list.put(ROLES[index], real ? image(ContentHash.hex(faces[index]), faces[index].length, 1024, 1024)
                    : image(ContentHash.hex((id + index).getBytes(StandardCharsets.UTF_8)), 700, 1024, 1024));
        }
        JSONObject labels = new JSONObject().put("zh-CN", "Lions").put("en", "Lions").put("km", "Lions");
        JSONObject capture = new JSONObject().put("id", id).put("placeId", "lions").put("labels", labels)
                .put("cover", image(ContentHash.hex(cover), cover.length, 1600, 900)).put("faces", list)
                .put("initial", new JSONObject().put("yaw", 0).put("pitch", 0).put("fov", 90));
        return new JSONObject().put("schemaVersion", 1).put("baseline", "panorama-v1")
                .put("captures", new org.json.JSONArray().put(capture)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The pointer names its catalog by hash and length, and its sequence orders the versions, so a
     * lower sequence than one already staged is refused.
     */
    private static byte[] pointer(long sequence, String edition, byte[] catalog) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("baseline", "panorama-v1").put("sequence", sequence)
                .put("edition", edition).put("publishedAt", "2026-12-01T08:00:00Z")
                .put("catalog", new JSONObject().put("sha256", ContentHash.hex(catalog)).put("bytes", catalog.length))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds "h0:n0:h1:n1:…:h5:n5" from each face's hex hash and byte count in ROLES order, with
     * no colon before the first entry; commitGroup, readGroup and lease must all use the same key.
     */
    private static String groupKey() {
        StringBuilder key = new StringBuilder();
        for (byte[] face : faces) key.append(key.length() == 0 ? "" : ":").append(ContentHash.hex(face)).append(':').append(face.length);
        return key.toString();
    }

    private JSONObject call(String type, Object payload) throws Exception {
        return App.call(bridge::submit, App.PANORAMA, type, payload);
    }

    private Object value(String type, Object payload) throws Exception {
        JSONObject reply = call(type, payload);
        // The reply is part of the message, so a failure shows the error code the bridge returned.
        assertTrue(type + " " + reply, reply.getBoolean("ok"));
        return reply.get("value");
    }

    private JSONObject object(String type, Object payload) throws Exception {
        return (JSONObject) value(type, payload);
    }

    private String error(String type, Object payload) throws Exception {
        JSONObject reply = call(type, payload);
        assertEquals(type + " " + reply, false, reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    /**
     * Sends the whole buffer as one chunk at offset 0, so written must equal its length. The
     * sealed reply carries the token, kind, sha256 and byte count that read and the asserts use.
     */
    private JSONObject upload(String kind, byte[] bytes) throws Exception {
        String token = object("begin", new JSONObject().put("kind", kind).put("sha256", ContentHash.hex(bytes))
                .put("bytes", bytes.length)).getString("token");
        assertEquals(bytes.length, object("writeChunk", new JSONObject().put("token", token).put("offset", 0)
                .put("data", Base64.getEncoder().encodeToString(bytes))).getLong("written"));
        return object("seal", App.of("token", token));
    }

    /**
     * Arguments are evaluated left to right, so the pointer is uploaded before the catalog. The
     * raw reply is returned so callers can check an error code as well as success.
     */
    private JSONObject stage(long sequence, String edition, byte[] catalog) throws Exception {
        return call("stageCatalog", App.of("pointerToken", upload("current", pointer(sequence, edition, catalog)).getString("token"),
                "catalogToken", upload("catalog", catalog).getString("token")));
    }

    private byte[] read(JSONObject token) throws Exception {
        // Asks for the token's full byte count at once, so eof must already be true and the one
        // chunk holds the whole content.
        JSONObject chunk = object("readChunk", new JSONObject().put("token", token.getString("token"))
                .put("offset", 0).put("length", token.getLong("bytes")));
        assertTrue(chunk.getBoolean("eof"));
        return Base64.getDecoder().decode(chunk.getString("data"));
    }

    @Test
    public void uploadsAPointerACatalogAndMedia() throws Exception {
        byte[] catalog = catalog("lions-1", true);
        for (Object[] item : new Object[][] {{"current", pointer(1, "first", catalog)}, {"catalog", catalog}, {"media", cover}}) {
            JSONObject sealed = upload((String) item[0], (byte[]) item[1]);
            assertEquals(item[0], sealed.getString("kind"));
            assertEquals(ContentHash.hex((byte[]) item[1]), sealed.getString("sha256"));
            assertArrayEquals((byte[]) item[1], read(sealed));
        }
    }

    @Test
    public void stagesActivatesAndReadsTheState() throws Exception {
        // Staging alone replies committed:true; the version becomes active only after
        // activateReady.
        assertEquals("{\"committed\":true}", stage(1, "first", catalog("lions-1", true)).getJSONObject("value").toString());
        value("activateReady", "{}");
        JSONObject descriptor = object("read", "{}");
        assertEquals("descriptor", descriptor.getString("kind"));
        // The descriptor's content is the ASCII JSON state. After activation, version 1 is active,
        // nothing is left in ready, and versions is keyed by sequence.
        JSONObject state = new JSONObject(new String(read(descriptor), StandardCharsets.US_ASCII));
        assertEquals(1, state.getLong("active"));
        assertTrue(state.isNull("ready"));
        assertTrue(state.getJSONObject("versions").has("1"));
    }

    @Test
    public void opensTheCatalogThroughTheSnapshotToken() throws Exception {
        byte[] catalog = catalog("lions-1", true);
        stage(1, "first", catalog);
        JSONObject descriptor = object("read", "{}");
        // The snapshot token from read ties the open to that state, so the staged catalog is found
        // by its hash, but the cover's hash under kind catalog is not.
        JSONObject request = new JSONObject().put("kind", "catalog").put("sha256", ContentHash.hex(catalog))
                .put("bytes", catalog.length).put("snapshotToken", descriptor.getString("token"));
        assertArrayEquals(catalog, read(object("open", request)));
        request.put("sha256", ContentHash.hex(cover));
        assertEquals("E_NOT_FOUND", error("open", request));
    }

    @Test
    public void cachesACoverAndAFaceGroup() throws Exception {
        stage(1, "first", catalog("lions-1", true));
        value("activateReady", "{}");
        String coverHash = ContentHash.hex(cover);
        // Before commitCover, readCover answers with JSON null rather than an error.
        assertEquals(JSONObject.NULL, value("readCover", App.of("sha256", coverHash)));
        value("commitCover", App.of("sha256", coverHash, "mediaToken", upload("media", cover).getString("token")));
        assertArrayEquals(cover, read(object("readCover", App.of("sha256", coverHash))));
        // A committed cover can also be opened as media by hash and length, without a snapshot
        // token.
        assertArrayEquals(cover, read(object("open", new JSONObject().put("kind", "media").put("sha256", coverHash)
                .put("bytes", cover.length))));

        JSONObject tokens = new JSONObject();
        for (int index = 0; index < 6; index++) tokens.put(ROLES[index], upload("media", faces[index]).getString("token"));
        value("commitGroup", new JSONObject().put("key", groupKey()).put("faces", tokens));
        JSONObject group = object("readGroup", App.of("key", groupKey()));
        // readGroup returns one token per role, six in all.
        assertEquals(6, group.length());
        for (int index = 0; index < 6; index++) assertArrayEquals(faces[index], read(group.getJSONObject(ROLES[index])));
    }

    @Test
    public void aLeasedGroupSurvivesCollectUntilReleased() throws Exception {
        byte[] first = catalog("lions-1", true);
        stage(1, "first", first);
        value("activateReady", "{}");
        JSONObject tokens = new JSONObject();
        for (int index = 0; index < 6; index++) tokens.put(ROLES[index], upload("media", faces[index]).getString("token"));
        value("commitGroup", new JSONObject().put("key", groupKey()).put("faces", tokens));
        String lease = App.newId();
        // The lease names the first catalog and the group, and it expires at 5000, which is later
        // than the now of 1000 passed to collect.
        value("lease", new JSONObject().put("id", lease).put("lease", new JSONObject()
                .put("catalogHash", ContentHash.hex(first)).put("expiresAt", 5000).put("groupKey", groupKey())));
        // Once versions 2 and 3, whose faces are never uploaded, have been activated, only the
        // lease still keeps the first catalog's group through the first collect.
        stage(2, "second", catalog("lions-2", false));
        value("activateReady", "{}");
        stage(3, "third", catalog("lions-3", false));
        value("activateReady", "{}");

        value("collect", new JSONObject().put("now", 1000));
        assertEquals(6, object("readGroup", App.of("key", groupKey())).length());
        value("release", App.of("id", lease));
        value("collect", new JSONObject().put("now", 1000));
        // After release, the same collect at 1000 removes the group, and readGroup gives null.
        assertEquals(JSONObject.NULL, value("readGroup", App.of("key", groupKey())));
    }

    private JSONObject fetch(String kind, byte[] expected) throws Exception {
        // For current the expected bytes are null, since the pointer's hash is not known before it
        // is fetched; catalog and media are checked against the bytes passed in.
        return call("fetch", App.fetch(kind, expected));
    }

    @Test
    public void fetchesCurrentCatalogAndMediaIntoTheStore() throws Exception {
        byte[] catalog = catalog("lions-1", true);
        byte[] current = pointer(7, "fetched", catalog);
        // The server paths are current.json, catalogs/<hash>.json and media/<hash>.webp under the
        // class base path.
        SERVED.put("current.json", current);
        SERVED.put("catalogs/" + ContentHash.hex(catalog) + ".json", catalog);
        SERVED.put("media/" + ContentHash.hex(cover) + ".webp", cover);
        for (Object[] item : new Object[][] {{"current", current, null}, {"catalog", catalog, catalog}, {"media", cover, cover}}) {
            JSONObject fetched = fetch((String) item[0], (byte[]) item[2]);
            assertTrue(fetched.toString(), fetched.getBoolean("ok"));
            assertEquals(ContentHash.hex((byte[]) item[1]), fetched.getJSONObject("value").getString("sha256"));
            assertArrayEquals((byte[]) item[1], read(fetched.getJSONObject("value")));
        }
        // Fetched tokens stage just like uploaded ones.
        JSONObject staged = call("stageCatalog", App.of("pointerToken", fetch("current", null).getJSONObject("value").getString("token"),
                "catalogToken", fetch("catalog", catalog).getJSONObject("value").getString("token")));
        assertTrue(staged.toString(), staged.getBoolean("ok"));
    }

    @Test
    public void cancelsAQueuedRequestDropsTokensAndPausesRequests() throws Exception {
        // activateReady succeeds even with nothing staged.
        value("activateReady", "{}");
        String waiting = App.newId();
        String queued = App.newId();
        String cancel = App.newId();
        // While this test holds the monitor of the files object for the store directory, the
        // bridge's work on that store cannot finish, so queued is still waiting when the cancel
        // arrives.
        synchronized (PanoramaFiles.acquire(new File(app.get().getFilesDir(), "panorama-v1"))) {
            bridge.submit(waiting, "read", "{}");
            bridge.submit(queued, "activateReady", "{}");
            bridge.submit(cancel, "cancel", App.of("requestId", queued).toString());
        }
        // The cancel itself succeeds with requested:true, the cancelled request fails with
        // E_CANCELLED, and the request already running still completes.
        assertEquals("{\"requested\":true}", App.await(App.PANORAMA, cancel).getJSONObject("value").toString());
        assertEquals("E_CANCELLED", App.await(App.PANORAMA, queued).getJSONObject("error").getString("code"));
        assertTrue(App.await(App.PANORAMA, waiting).getBoolean("ok"));

        String token = object("begin", new JSONObject().put("kind", "media").put("sha256", ContentHash.hex(cover))
                .put("bytes", cover.length)).getString("token");
        // dropToken discards an unsealed upload, so sealing it afterwards finds nothing.
        assertEquals("{\"committed\":true}", value("dropToken", App.of("token", token)).toString());
        assertEquals("E_NOT_FOUND", error("seal", App.of("token", token)));

        // While the activity is paused, requests are refused with E_CANCELLED, and they are served
        // again after resume.
        app.pause();
        assertEquals("E_CANCELLED", error("activateReady", "{}"));
        app.resume();
        value("activateReady", "{}");
    }

    @Test
    public void refusesMalformedRequestsAndRequestsPastTheLimit() throws Exception {
        // descriptor is not a kind that begin accepts, a token this short is refused, and format
        // is not a request type.
        assertEquals("E_INVALID", error("begin", "{\"kind\":\"descriptor\",\"sha256\":\"0\",\"bytes\":1}"));
        assertEquals("E_INVALID", error("seal", "{\"token\":\"short\"}"));
        assertEquals("E_INVALID", error("format", "{}"));
        // Twenty-nine requests are sent without waiting: the 29th gets E_BUSY and the first 28
        // succeed, so at most 28 can be outstanding at once.
        String[] ids = new String[29];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = App.newId();
            bridge.submit(ids[index], "activateReady", "{}");
        }
        assertEquals("E_BUSY", App.await(App.PANORAMA, ids[28]).getJSONObject("error").getString("code"));
        for (int index = 0; index < 28; index++) assertTrue(App.await(App.PANORAMA, ids[index]).getBoolean("ok"));
    }

    @Test
    public void refusesAStaleSequenceAndACoverNoCatalogLists() throws Exception {
        stage(2, "second", catalog("lions-2", true));
        // A pointer with sequence 1 after sequence 2 has been staged fails with E_CONFLICT.
        assertEquals("E_CONFLICT", stage(1, "first", catalog("lions-1", true)).getJSONObject("error").getString("code"));
        byte[] other = App.webp(1600, 900, Color.RED);
        // A red cover whose hash no catalog lists cannot be committed, even though its upload
        // sealed.
        assertEquals("E_NOT_FOUND", error("commitCover", App.of("sha256", ContentHash.hex(other),
                "mediaToken", upload("media", other).getString("token"))));
    }

    @Test
    public void aDownloadWhoseHashDoesNotMatchFailsWithIntegrity() throws Exception {
        byte[] expected = catalog("lions-1", true);
        byte[] wrong = catalog("lions-2", true);
        // Wrong bytes are served under the expected hash's path, so the download fails its hash
        // check.
        SERVED.put("catalogs/" + ContentHash.hex(expected) + ".json", wrong);
        assertEquals("E_INTEGRITY", error("fetch", App.fetch("catalog", expected)));
    }

    @Test
    public void dropsRepliesForAPageThatHasGone() throws Exception {
        String old = App.newId();
        bridge.submit(old, "activateReady", "{}");
        // A page start abandons requests from the earlier page. The later request gives the old
        // one time to finish, and its reply must then have been dropped.
        App.client(web).onPageStarted(web, App.ORIGIN + "/en/", null);
        value("activateReady", "{}");
        assertEquals(0, App.replies(App.PANORAMA, old).size());
    }
}
