package com.dorbefen.locationmanager.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQLite store of the locations waiting for upload: one table, one row per location, holding its
 * uuid, timestamp and JSON. Every value reaches SQL as a bound parameter.
 */
public final class LocationStore extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "dorbefen_locationmanager.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE = "locations";

    public static volatile LocationStore instance;

    public LocationStore(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Double-checked locking on a volatile field, like DataStore.getInstance. The Context from the
     * first call creates the instance, and later calls ignore their argument.
     */
    public static LocationStore getInstance(Context context) {
        LocationStore result = instance;
        if (result == null) {
            synchronized (LocationStore.class) {
                result = instance;
                if (result == null) {
                    result = new LocationStore(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, timestamp TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    /** Inserts the location as a new row at the end of the queue. */
    public void persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUuid());
        values.put("timestamp", location.getTimestamp());
        values.put("json", new JSONObject(location.toMap()).toString());
        long id = getWritableDatabase().insert(TABLE, null, values);
        if (id == -1) {
            TSLog.logger.error(TSLog.error("INSERT failed: " + location.getUuid()));
        } else {
            TSLog.logger.debug(TSLog.info("INSERT: " + location.getUuid()));
        }
    }

    /** Number of stored locations. */
    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * The oldest {@code limit} records (all of them when limit is 0 or less), id to JSON, in
     * insertion order.
     */
    public Map<Long, JSONObject> read(int limit) {
        Map<Long, JSONObject> records = new LinkedHashMap<>();
        // SQLite reads a negative LIMIT as "no limit".
        String[] args = { String.valueOf(limit > 0 ? limit : -1) };
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, json FROM " + TABLE + " ORDER BY id ASC LIMIT ?", args)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                try {
                    records.put(id, new JSONObject(cursor.getString(1)));
                } catch (JSONException e) {
                    TSLog.logger.warn(TSLog.warn("Unreadable location record " + id + ": " + e.getMessage()));
                }
            }
        }
        return records;
    }

    /** Deletes the records of the given ids, in one transaction. */
    public void delete(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        TSLog.logger.debug(TSLog.info("DELETE: " + ids.size() + " record(s)"));
    }
}
