/*
 * Keeps the panorama cache state in a SQLite file under the files root. It creates the schema on
 * first open and runs an integrity check on every open. Each access runs in one transaction: the
 * tables are read into a single JSON state object, checked, and passed to a Change callback. For
 * writes, the changed state is validated again and stored by comparing each row against a
 * fingerprint taken before the change. The CHECK constraints in the schema and the checks on the
 * read side guard the same shapes, so a row that breaks either is reported as E_CORRUPT and never
 * used.
 */
package com.dorvatro.mapguide;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds one open handle for its whole life. write, locked and close synchronize on this instance,
 * so at most one transaction goes through it at a time.
 */
final class PanoramaDatabase {
  private final PanoramaFiles files;
  private final SQLiteDatabase db;

  PanoramaDatabase(PanoramaFiles files) throws Exception {
    this.files = files;
    File path = new File(files.root(), "panorama.sqlite");
    boolean existing = path.exists();
    // An existing file of zero bytes would open as a blank database. Because existing is true,
    // initialize would then be skipped, leaving no tables, so it is refused here instead.
    PanoramaRefs.require(!existing || path.length() > 0, "E_CORRUPT");
    db =
        SQLiteDatabase.openDatabase(
            path.getAbsolutePath(),
            null,
            SQLiteDatabase.CREATE_IF_NECESSARY,
            // Keep the corrupt file instead of letting the default handler delete it.
            database -> {
              try {
                // Closing is best effort and its failure is swallowed, so the corrupt exception
                // below is always the one that surfaces.
                database.close();
              } catch (Exception e) {
              }
              throw new SQLiteDatabaseCorruptException("Panorama corrupt cache preserved");
            });
    try {
      pragmas();
      // Tables are created only when this open made the file; the quick check below runs in both
      // cases.
      if (!existing) initialize();
      try (Cursor cursor = db.rawQuery("PRAGMA quick_check(1)", null)) {
        // With a limit of 1, quick_check returns one row, and that row reads "ok" only when it
        // found no problem.
        PanoramaRefs.require(cursor.moveToFirst() && "ok".equals(cursor.getString(0)), "E_CORRUPT");
      }
    } catch (Exception e) {
      // No caller ever receives an object whose constructor threw, so the handle is closed here or
      // it would leak.
      db.close();
      throw e;
    }
  }

  private void pragmas() throws Exception {
    try (Cursor cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null)) {
      PanoramaRefs.require(cursor.moveToFirst() && "delete".equalsIgnoreCase(cursor.getString(0)), "E_STORAGE");
    }
    db.execSQL("PRAGMA synchronous=FULL");
    db.execSQL("PRAGMA foreign_keys=ON");
    try (Cursor cursor = db.rawQuery("PRAGMA foreign_keys", null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getInt(0) == 1, "E_STORAGE");
    }
    try (Cursor cursor = db.rawQuery("PRAGMA synchronous", null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getInt(0) == 2, "E_STORAGE");
    }
    try (Cursor cursor = db.rawQuery("PRAGMA busy_timeout=10000", null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getInt(0) == 10_000, "E_STORAGE");
    }
  }

  /**
   * Builds a CHECK expression for a 64-byte lowercase hex string. Casting to BLOB makes length
   * count bytes, not characters. The GLOB rejects anything outside a-f0-9, so a single uppercase
   * "A" fails, and the NUL test catches embedded zero bytes.
   */
  private static String sha(String name) {
    return "typeof("
        + name
        + ")='text' AND length(CAST("
        + name
        + " AS BLOB))=64 AND "
        + name
        + " NOT GLOB '*[^a-f0-9]*' AND instr("
        + name
        + ",char(0))=0";
  }

  /**
   * Accepts only canonical positive decimal text. The round-trip cast rejects any form that does
   * not print back the same: "007" casts to 7 and prints as "7", and "12x" casts to 12 and prints
   * as "12", so both fail.
   */
  private static String sequence(String name) {
    return "typeof("
        + name
        + ")='text' AND length(CAST("
        + name
        + " AS BLOB)) BETWEEN 1 AND 16 AND CAST("
        + name
        + " AS INTEGER) BETWEEN 1 AND 9007199254740991 AND CAST(CAST("
        + name
        + " AS INTEGER) AS TEXT)="
        + name;
  }

  /**
   * Requires a true integer storage type, so real or text values fail even when they compare
   * inside the range. The bounds are inclusive. Names and bounds are pasted into SQL, and every
   * caller here passes literals.
   */
  private static String scalar(String name, long low, long high) {
    return "typeof("
        + name
        + ")='integer' AND "
        + name
        + " BETWEEN "
        + low
        + " AND "
        + high;
  }

  /**
   * Creates every table and the seed row in one transaction. After commit it calls
   * ContentFiles.syncDirectory on the root.
   */
  private void initialize() throws Exception {
    db.beginTransaction();
    try {
      db.execSQL(
          "CREATE TABLE bindings(k TEXT PRIMARY KEY CHECK("
              + sequence("k")
              + "),hash TEXT NOT NULL CHECK("
              + sha("hash")
              + "),UNIQUE(k,hash))");
      // Edition keys are 1 to 96 bytes. They start with a lowercase letter or digit and contain
      // only lowercase letters, digits and hyphens.
      db.execSQL(
          "CREATE TABLE editions(k TEXT PRIMARY KEY CHECK(typeof(k)='text' AND length(CAST(k AS"
              + " BLOB)) BETWEEN 1 AND 96 AND k GLOB '[a-z0-9]*' AND k NOT GLOB '*[^a-z0-9-]*' AND"
              + " instr(k,char(0))=0),hash TEXT NOT NULL CHECK("
              + sha("hash")
              + "),UNIQUE(k,hash))");
      // The composite foreign keys tie each version to a bindings row with the same key and its
      // pointer hash, and to the editions row named by edition with its catalog hash. They are
      // deferred, so rows may be written in any order inside a transaction and are checked at
      // commit.
      db.execSQL(
          "CREATE TABLE versions(k TEXT PRIMARY KEY CHECK("
              + sequence("k")
              + "),psha TEXT NOT NULL CHECK("
              + sha("psha")
              + "),pbytes INTEGER NOT NULL CHECK("
              + scalar("pbytes", 1, 65536)
              + "),csha TEXT NOT NULL CHECK("
              + sha("csha")
              + "),cbytes INTEGER NOT NULL CHECK("
              + scalar("cbytes", 1, 262144)
              + "),edition TEXT NOT NULL,FOREIGN KEY(k,psha) REFERENCES bindings(k,hash) DEFERRABLE"
              + " INITIALLY DEFERRED,FOREIGN KEY(edition,csha) REFERENCES editions(k,hash)"
              + " DEFERRABLE INITIALLY DEFERRED)");
      // A single row with id 1. When highest is 0, all three pointers must be null. Otherwise
      // highest must equal active or ready. For example, highest=3, active=2, ready=3 passes, but
      // highest=3, active=2, ready=null fails.
      db.execSQL(
          "CREATE TABLE state(id INTEGER PRIMARY KEY CHECK(id=1),format INTEGER NOT NULL"
              + " CHECK(format=1),highest INTEGER NOT NULL CHECK("
              + scalar("highest", 0, 9_007_199_254_740_991L)
              + "),active INTEGER,previous INTEGER,ready INTEGER,"
              + "CHECK(active IS NULL OR ("
              + scalar("active", 1, 9_007_199_254_740_991L)
              + ")), "
              + "CHECK(previous IS NULL OR ("
              + scalar("previous", 1, 9_007_199_254_740_991L)
              + ")), "
              + "CHECK(ready IS NULL OR ("
              + scalar("ready", 1, 9_007_199_254_740_991L)
              + ")),"
              + "CHECK((highest=0 AND active IS NULL AND previous IS NULL AND ready IS NULL)"
              + " OR (highest>0 AND ((active IS NOT NULL AND active=highest) OR (ready IS NOT NULL"
              + " AND ready=highest)))),FOREIGN KEY(active) REFERENCES versions(k) DEFERRABLE"
              + " INITIALLY DEFERRED,FOREIGN KEY(previous) REFERENCES versions(k) DEFERRABLE"
              + " INITIALLY DEFERRED,FOREIGN KEY(ready) REFERENCES versions(k) DEFERRABLE"
              + " INITIALLY DEFERRED)");
      // Seed row with highest 0 and no pointers, the only shape the CHECK allows at 0.
      db.execSQL("INSERT INTO state VALUES(1,1,0,NULL,NULL,NULL)");
      // Lease keys are exactly 32 lowercase hex bytes. opaque is either null or text of at most
      // 6146 bytes with no NUL.
      db.execSQL(
          "CREATE TABLE leases(k TEXT PRIMARY KEY CHECK(typeof(k)='text' AND length(CAST(k AS"
              + " BLOB))=32 AND k NOT GLOB '*[^a-f0-9]*' AND instr(k,char(0))=0),csha TEXT NOT NULL"
              + " CHECK("
              + sha("csha")
              + "),opaque TEXT CHECK(opaque IS NULL OR (typeof(opaque)='text' AND"
              + " length(CAST(opaque AS BLOB))<=6146 AND instr(opaque,char(0))=0)),expires INTEGER"
              + " NOT NULL CHECK("
              + scalar("expires", 0, 9_007_199_254_740_991L)
              + "))");
      db.execSQL(
          "CREATE TABLE groups(k TEXT PRIMARY KEY CHECK(typeof(k)='text' AND length(CAST(k AS"
              + " BLOB)) BETWEEN 70 AND 431 AND instr(k,char(0))=0),bytes INTEGER NOT NULL CHECK("
              + scalar("bytes", 1, 3_145_728)
              + "),touched INTEGER NOT NULL CHECK("
              + scalar("touched", 0, 9_007_199_254_740_991L)
              + "))");
      // Roles are limited to the six names, and (k, role) is unique. Deleting a group cascades to
      // its faces.
      db.execSQL(
          "CREATE TABLE group_faces(k TEXT NOT NULL,role TEXT NOT NULL CHECK(role IN"
              + " ('front','right','back','left','up','down')),hash TEXT NOT NULL CHECK("
              + sha("hash")
              + "),bytes INTEGER NOT NULL CHECK("
              + scalar("bytes", 1, 524_288)
              + "),PRIMARY KEY(k,role),FOREIGN KEY(k) REFERENCES groups(k) ON DELETE CASCADE"
              + " DEFERRABLE INITIALLY DEFERRED)");
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    ContentFiles.syncDirectory(files.root());
  }

  /**
   * The order matters. Load and validate, fingerprint, apply, validate again, call claimCommit,
   * save, then mark success. claimCommit runs only after the changed state has passed validation
   * and before any row is written. Any exception leaves the transaction unmarked, so end rolls it
   * back.
   */
  synchronized Object write(Change change, PanoramaTask task) throws Exception {
    db.beginTransaction();
    PanoramaState.beginRead();
    Exception failure = null;
    try {
      JSONObject state = validated();
      Map<String, Map<String, String>> before = fingerprints(state);
      Object result = change.apply(state);
      PanoramaState.validate(state, files);
      task.claimCommit();
      save(state, before);
      db.setTransactionSuccessful();
      return result;
    } catch (Exception e) {
      failure = e;
      throw e;
    } finally {
      PanoramaState.endRead();
      end(failure);
    }
  }

  /**
   * The change sees validated state, but nothing is saved. Any edits it makes to the JSON are
   * discarded, even though the transaction is marked successful.
   */
  synchronized Object locked(Change change) throws Exception {
    db.beginTransaction();
    PanoramaState.beginRead();
    Exception failure = null;
    try {
      Object result = change.apply(validated());
      db.setTransactionSuccessful();
      return result;
    } catch (Exception e) {
      failure = e;
      throw e;
    } finally {
      PanoramaState.endRead();
      end(failure);
    }
  }

  /**
   * endTransaction commits or rolls back and can itself throw, for example when a deferred foreign
   * key fails at commit. If the body already failed, that error stays primary and the close error
   * is attached to it as suppressed.
   */
  private void end(Exception failure) throws Exception {
    try {
      db.endTransaction();
    } catch (Exception close) {
      if (failure == null) throw close;
      failure.addSuppressed(close);
    }
  }

  /**
   * Any failure during load or validation, including JSON and type errors, becomes E_CORRUPT. The
   * original cause is not kept.
   */
  private JSONObject validated() throws Exception {
    try {
      JSONObject state = load();
      PanoramaState.validate(state, files);
      return state;
    } catch (Exception e) {
      throw new PanoramaFailure("E_CORRUPT");
    }
  }

  private JSONObject load() throws Exception {
    // foreign_key_check returns one row per violation, so any row at all means corrupt.
    try (Cursor cursor = db.rawQuery("PRAGMA foreign_key_check", null)) {
      PanoramaRefs.require(!cursor.moveToFirst(), "E_CORRUPT");
    }
    JSONObject state = PanoramaState.empty();
    String[] names = {"id", "format", "highest", "active", "previous", "ready"};
    try (Cursor cursor =
        db.rawQuery(
            "SELECT id,format,highest,active,previous,ready FROM state",
            null)) {
      // Exactly one state row is required, and its id must be 1.
      PanoramaRefs.require(cursor.getCount() == 1 && cursor.moveToFirst() && cursor.getLong(0) == 1, "E_CORRUPT");
      for (int index = 1; index < names.length; index++) {
        PanoramaRefs.require(
            cursor.isNull(index) || cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER,
            "E_CORRUPT");
        // Null columns become JSONObject.NULL, which is what nullable tests for when the row is
        // saved.
        state.put(names[index], cursor.isNull(index) ? JSONObject.NULL : cursor.getLong(index));
      }
    }
    // The arguments are a row limit and a key byte limit per table. For example, bindings allows
    // up to 4096 rows with keys of at most 16 bytes.
    pairs("bindings", 4096, 16, state);
    pairs("editions", 4096, 96, state);
    rows("versions", 128, 16, state);
    rows("leases", 256, 32, state);
    rows("groups", 1024, 431, state);
    verifyFaces(state);
    return state;
  }

  /**
   * A single aggregate gives the row count, the longest key in bytes, and the number of non-text
   * keys. On an empty table max is NULL, which the isNull test accepts.
   */
  private void bounds(String table, int maxRows, int maxName) throws Exception {
    try (Cursor cursor =
        db.rawQuery(
            "SELECT count(*),max(length(CAST(k AS BLOB))),sum(CASE WHEN typeof(k)='text' THEN"
                + " 0 ELSE 1 END) FROM "
                + table,
            null)) {
      PanoramaRefs.require(
          cursor.moveToFirst()
              && cursor.getLong(0) <= maxRows
              && (cursor.isNull(1) || cursor.getLong(1) <= maxName)
              && cursor.getLong(2) == 0,
          "E_CORRUPT");
    }
  }

  /**
   * After the bounds and hash shape pass, copies each k to hash pair into the state object that
   * has the table's name.
   */
  private void pairs(String table, int maxRows, int maxName, JSONObject state) throws Exception {
    bounds(table, maxRows, maxName);
    try (Cursor cursor =
        db.rawQuery(
            "SELECT count(*) FROM "
                + table
                + " WHERE typeof(hash)!='text' OR length(CAST(hash AS BLOB))!=64",
            null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getLong(0) == 0, "E_CORRUPT");
    }
    try (Cursor cursor = db.rawQuery("SELECT k,hash FROM " + table, null)) {
      while (cursor.moveToNext())
        state.getJSONObject(table).put(cursor.getString(0), cursor.getString(1));
    }
  }

  private void rows(String table, int maxRows, int maxName, JSONObject state) throws Exception {
    bounds(table, maxRows, maxName);
    // Any table other than versions or leases is read with the groups columns.
    String columns =
        "versions".equals(table)
            ? "k,psha,pbytes,csha,cbytes,edition"
            : "leases".equals(table) ? "k,csha,opaque,expires" : "k,bytes,touched";
    String bad =
        "versions".equals(table)
            ? "typeof(psha)!='text' OR length(CAST(psha AS BLOB))!=64 OR"
                + " typeof(csha)!='text' OR length(CAST(csha AS BLOB))!=64 OR"
                + " typeof(pbytes)!='integer' OR typeof(cbytes)!='integer' OR"
                + " typeof(edition)!='text' OR length(CAST(edition AS BLOB))>96"
            : "leases".equals(table)
                ? "typeof(csha)!='text' OR length(CAST(csha AS BLOB))!=64 OR (opaque IS NOT"
                    + " NULL AND (typeof(opaque)!='text' OR length(CAST(opaque AS BLOB))>6146)) OR"
                    + " typeof(expires)!='integer'"
                : "typeof(bytes)!='integer' OR typeof(touched)!='integer'";
    try (Cursor cursor =
        db.rawQuery("SELECT count(*) FROM " + table + " WHERE " + bad, null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getLong(0) == 0, "E_CORRUPT");
    }
    try (Cursor cursor = db.rawQuery("SELECT " + columns + " FROM " + table, null)) {
      while (cursor.moveToNext()) {
        JSONObject value;
        if ("versions".equals(table)) {
          value =
              new JSONObject()
                  .put(
                      "pointer",
                      new JSONObject()
                          .put("sha256", cursor.getString(1))
                          .put("bytes", cursor.getLong(2)))
                  .put(
                      "catalog",
                      new JSONObject()
                          .put("sha256", cursor.getString(3))
                          .put("bytes", cursor.getLong(4)))
                  .put("pointerHash", cursor.getString(1));
          JSONObject parsed = PanoramaState.bundle(value, files).getJSONObject("pointer");
          // The stored edition column must equal the edition that PanoramaState.bundle derives
          // from the pointer, so the column cannot drift from the content it refers to.
          PanoramaRefs.require(parsed.getString("edition").equals(cursor.getString(5)), "E_CORRUPT");
        } else if ("leases".equals(table)) {
          value =
              new JSONObject()
                  .put("catalogHash", cursor.getString(1))
                  .put("expiresAt", cursor.getLong(3));
          if (!cursor.isNull(2))
            value.put("groupKey", PanoramaJson.unquote(cursor.getString(2)));
        } else {
          value =
              new JSONObject().put("bytes", cursor.getLong(1)).put("touched", cursor.getLong(2));
        }
        state.getJSONObject(table).put(cursor.getString(0), value);
      }
    }
  }

  private void verifyFaces(JSONObject state) throws Exception {
    JSONObject groups = state.getJSONObject("groups");
    int expected = 0;
    // Each non-cover group must own exactly six face rows, and cover groups own none. For example,
    // groups a, b and cover:x expect 12 rows.
    for (String key : PanoramaRefs.names(groups)) if (!key.startsWith("cover:")) expected += 6;
    try (Cursor cursor = db.rawQuery("SELECT count(*) FROM group_faces", null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getInt(0) == expected, "E_CORRUPT");
    }
    try (Cursor cursor =
        db.rawQuery(
            "SELECT count(*) FROM group_faces WHERE typeof(k)!='text' OR"
                + " length(CAST(k AS BLOB))>431 OR typeof(role)!='text' OR length(CAST(role AS"
                + " BLOB))>5 OR typeof(hash)!='text' OR length(CAST(hash AS BLOB))!=64 OR"
                + " typeof(bytes)!='integer'",
            null)) {
      PanoramaRefs.require(cursor.moveToFirst() && cursor.getInt(0) == 0, "E_CORRUPT");
    }
    // Holds each key's derived faces so PanoramaRefs.faces runs once per group rather than once
    // per role.
    Map<String, JSONObject> cache = new HashMap<>();
    try (Cursor cursor =
        db.rawQuery("SELECT k,role,hash,bytes FROM group_faces", null)) {
      while (cursor.moveToNext()) {
        String key = cursor.getString(0);
        String role = cursor.getString(1);
        PanoramaRefs.require(groups.has(key), "E_CORRUPT");
        JSONObject faces = cache.get(key);
        if (faces == null) {
          faces = PanoramaRefs.faces(key);
          cache.put(key, faces);
        }
        // A role missing from the derived faces throws here, and validated turns that into
        // E_CORRUPT.
        JSONObject face = faces.getJSONObject(role);
        PanoramaRefs.require(
            face.getString("sha256").equals(cursor.getString(2))
                && face.getLong("bytes") == cursor.getLong(3),
            "E_CORRUPT");
      }
    }
  }

  /**
   * Takes each row's JSON text per table before the change. save writes only the rows whose text
   * differs afterwards.
   */
  private Map<String, Map<String, String>> fingerprints(JSONObject state)
      throws Exception {
    Map<String, Map<String, String>> result = new HashMap<>();
    for (String table : new String[] {"bindings", "editions", "versions", "leases", "groups"}) {
      Map<String, String> values = new HashMap<>();
      JSONObject object = state.getJSONObject(table);
      for (String key : PanoramaRefs.names(object)) values.put(key, object.get(key).toString());
      result.put(table, values);
    }
    return result;
  }

  /**
   * The state row is always rewritten. Keys that the change removed are deleted. Keys that are new
   * or changed are upserted; a new key has no fingerprint, so the comparison is false and the row
   * is written. Unchanged rows are left alone.
   */
  private void save(JSONObject state, Map<String, Map<String, String>> before) throws Exception {
    db.execSQL(
        "UPDATE state SET format=?,highest=?,active=?,previous=?,ready=? WHERE id=1",
        new Object[] {
          1,
          state.getLong("highest"),
          nullable(state, "active"),
          nullable(state, "previous"),
          nullable(state, "ready")
        });
    for (String table : new String[] {"bindings", "editions", "versions", "leases", "groups"}) {
      JSONObject object = state.getJSONObject(table);
      for (String key : before.get(table).keySet()) {
        if (object.has(key)) continue;
        db.execSQL("DELETE FROM " + table + " WHERE k=?", new Object[] {key});
        // Face rows are deleted directly here, on top of the declared cascade.
        if ("groups".equals(table))
          db.execSQL("DELETE FROM group_faces WHERE k=?", new Object[] {key});
      }
      for (String key : PanoramaRefs.names(object)) {
        if (!object.get(key).toString().equals(before.get(table).get(key)))
          saveRow(table, key, object.get(key));
      }
    }
  }

  /**
   * INSERT OR REPLACE writes the whole row, whether it is new or existing.
   */
  private void saveRow(String table, String key, Object raw) throws Exception {
    if ("bindings".equals(table) || "editions".equals(table)) {
      db.execSQL(
          "INSERT OR REPLACE INTO " + table + " VALUES(?,?)", new Object[] {key, raw});
    } else {
      JSONObject value = (JSONObject) raw;
      if ("versions".equals(table)) {
        JSONObject pointer = value.getJSONObject("pointer");
        JSONObject catalog = value.getJSONObject("catalog");
        db.execSQL(
            "INSERT OR REPLACE INTO versions VALUES(?,?,?,?,?,?)",
            new Object[] {
              key,
              pointer.getString("sha256"),
              pointer.getLong("bytes"),
              catalog.getString("sha256"),
              catalog.getLong("bytes"),
              PanoramaState.bundle(value, files).getJSONObject("pointer").getString("edition")
            });
      } else if ("leases".equals(table)) {
        db.execSQL(
            "INSERT OR REPLACE INTO leases VALUES(?,?,?,?)",
            new Object[] {
              key,
              value.getString("catalogHash"),
              value.has("groupKey") ? PanoramaJson.quote(value.getString("groupKey")) : null,
              value.getLong("expiresAt")
            });
      } else {
        db.execSQL(
            "INSERT OR REPLACE INTO groups VALUES(?,?,?)",
            new Object[] {key, value.getLong("bytes"), value.getLong("touched")});
        // Old faces are cleared and rebuilt from PanoramaRefs.faces, so the stored faces always
        // follow from the key. Cover groups get none, as verifyFaces expects.
        db.execSQL("DELETE FROM group_faces WHERE k=?", new Object[] {key});
        if (!key.startsWith("cover:")) {
          JSONObject faces = PanoramaRefs.faces(key);
          for (String role : PanoramaRefs.ROLES) {
            JSONObject face = faces.getJSONObject(role);
            db.execSQL(
                "INSERT INTO group_faces VALUES(?,?,?,?)",
                new Object[] {key, role, face.getString("sha256"), face.getLong("bytes")});
          }
        }
      }
    }
  }

  /**
   * Maps a JSON null to an SQL NULL and any other value to a long.
   */
  private Object nullable(JSONObject state, String key) throws Exception {
    return state.isNull(key) ? null : state.getLong(key);
  }

  /**
   * Synchronized, so it waits for any transaction already in progress.
   */
  synchronized void close() {
    db.close();
  }

  /**
   * Callback given the loaded state. In write its edits are persisted; in locked they are
   * discarded.
   */
  interface Change {
    Object apply(JSONObject state) throws Exception;
  }
}
