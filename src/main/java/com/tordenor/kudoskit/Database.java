/*
 * Stores queued events as JSON text rows in one SQLite table, so they survive until a sync sends
 * them. Rows are read back and deleted in ascending id order, which is the order they were added.
 * Every method opens and closes its own database handle and is synchronized on the instance, so
 * these steps never interleave.
 */
package com.tordenor.kudoskit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Database extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "com.tordenor.kudoskit.DB";
    private static final String TABLE_EVENTS = "events";

    private static final String KEY_ID = "id";
    private static final String KEY_JSON = "json";

    Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_JSON + " TEXT)";
        db.execSQL(CREATE_EVENTS_TABLE);
    }

    /**
     * Upgrading drops the table, so any events still queued are lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    // Deletes the oldest events: those that a sync sent. Events queued since stay.
    public synchronized void clearEvents(int count) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The subquery picks the count lowest ids: with ids 4 to 9 and count 3, rows 4, 5 and
            // 6 are deleted. A count above the row count deletes every row.
            db.delete(TABLE_EVENTS, KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_EVENTS + " ORDER BY " + KEY_ID + " ASC LIMIT ?)",
                    new String[] {Integer.toString(count)});
        } finally {
            db.close();
        }
    }

    public synchronized void addEvent(JSONObject event) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // Only the JSON column is set; SQLite assigns the id.
            values.put(KEY_JSON, event.toString());
            db.insert(TABLE_EVENTS, null, values);
        } finally {
            db.close();
        }
    }

    public synchronized JSONArray getAllEvents() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.query(TABLE_EVENTS, new String[]{KEY_JSON}, null, null, null, null,KEY_ID + " ASC");
            if (cursor == null)
                return array;
            if (!cursor.moveToFirst())
                return array;
            do {
                try {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    array.put(event);
                } catch (JSONException e) {
                    KudosKit.whine(Log.WARN,"Can't read event JSON from database?");
                }
            } while(cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return array;
    }
}
