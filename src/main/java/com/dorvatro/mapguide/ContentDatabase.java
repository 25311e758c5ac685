/*
 * Stores the catalog as a single JSON text row in an SQLite file and changes it atomically. The
 * constructor opens or creates the file, insists on full sync and a busy timeout, then creates the
 * table or integrity-checks and reads the row. transaction runs each Change on a freshly read
 * catalog and writes it back only if it still validates and fits in 2 MiB.
 */
package com.dorvatro.mapguide;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ContentDatabase {
    private static final int LIMIT = 2 * 1024 * 1024;
    private final SQLiteDatabase db;

    ContentDatabase(File directory) throws Exception {
        File file = new File(directory, "catalog.sqlite"); boolean existing = file.exists();
        // An existing empty file is refused rather than reinitialized, so a truncated catalog is
        // never silently replaced by an empty one.
        ContentRefs.require(!existing || file.length() > 0, "Content database unavailable");
        db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY,
                database -> {
                    try { database.close(); } catch (Exception ignore) {}
                    throw new SQLiteDatabaseCorruptException("Content database unavailable");
                });
        try {
            db.execSQL("PRAGMA synchronous=FULL");
            try (Cursor timeout = db.rawQuery("PRAGMA busy_timeout=10000", null)) {
                // busy_timeout returns the value it set, so reading back 10000 confirms it
                // applied; synchronous 2 below means FULL.
                ContentRefs.require(timeout.moveToFirst() && timeout.getInt(0) == 10000,
                        "Content database busy timeout unavailable");
            }
            try (Cursor mode = db.rawQuery("PRAGMA synchronous", null)) {
                ContentRefs.require(mode.moveToFirst() && mode.getInt(0) == 2,
                        "Content database FULL sync unavailable");
            }
            if (!existing) initialize();
            else {
                try (Cursor check = db.rawQuery("PRAGMA quick_check(1)", null)) {
                    ContentRefs.require(check.moveToFirst() && "ok".equals(check.getString(0)),
                            "Content database unavailable"); }
                read();
            }
        } catch (Exception failure) { db.close(); throw failure; }
    }
    private void initialize() throws Exception {
        db.beginTransaction();
        // The CHECK limits the table to the single row with id 1 that every query addresses.
        try { db.execSQL("CREATE TABLE content_state (id INTEGER PRIMARY KEY CHECK(id=1), json TEXT NOT NULL)");
            db.execSQL("INSERT INTO content_state(id,json) VALUES(1,?)", new Object[]{ContentCatalog.empty().toString()});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    synchronized JSONObject transaction(Change change) throws Exception {
        // Any exception from the change, validation, size check or update skips
        // setTransactionSuccessful, so endTransaction rolls back; synchronized keeps callers from
        // interleaving on this connection.
        db.beginTransaction(); try { JSONObject catalog = read(); JSONObject result = change.apply(catalog); ContentCatalog.validate(catalog);
            String json = catalog.toString(); ContentRefs.require(json.getBytes(StandardCharsets.UTF_8).length <= LIMIT, "Content catalog size limit");
            db.execSQL("UPDATE content_state SET json=? WHERE id=1", new Object[]{json}); db.setTransactionSuccessful(); return result;
        } finally { db.endTransaction(); }
    }
    private JSONObject read() throws Exception {
        // The stored JSON is read back in 128 KiB slices of its UTF-8 bytes.
        int size; try (Cursor cursor = db.rawQuery("SELECT length(CAST(json AS BLOB)) FROM content_state WHERE id=1", null)) { ContentRefs.require(cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) > 0 && cursor.getLong(0) <= LIMIT, "Content catalog unavailable"); size=cursor.getInt(0); }
        // substr on a blob is 1-based, hence offset+1; 300000 bytes arrive as 131072, 131072 and
        // 37856.
        byte[] bytes=new byte[size]; for(int offset=0; offset<size;){ int len=Math.min(128*1024,size-offset); try(Cursor chunk=db.rawQuery("SELECT substr(CAST(json AS BLOB),?,?) FROM content_state WHERE id=1", new String[]{Integer.toString(offset+1), Integer.toString(len)})){ ContentRefs.require(chunk.moveToFirst() && !chunk.isNull(0), "Content catalog unavailable"); byte[] part=chunk.getBlob(0); ContentRefs.require(part.length==len, "Content catalog truncated"); System.arraycopy(part,0,bytes,offset,len); } offset+=len; }
        JSONObject catalog = ContentRefs.parse(bytes); ContentCatalog.validate(catalog); return catalog;
    }
    synchronized void close() { db.close(); }
    interface Change { JSONObject apply(JSONObject catalog) throws Exception; }
}
