/*
 * Builds JSON events and queues them in Database for later sending. make starts each event with
 * its type, a timestamp and a sequential id. Callers chain puts on the returned EventBuilder and
 * then call queue to store the event, while getArray and clear read and trim the queue.
 */
package com.tordenor.kudoskit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Events {
    private final Context mContext;
    private final Database mDb;

    public Events(Context context) {
        mContext = context;
        mDb = new Database(context);
    }

    public EventBuilder make(String type) {
        return new EventBuilder()
                .put("type", type)
                .put("date",getTimestamp())
                .put("event_id", newEventId());
    }

    class EventBuilder {
        private final JSONObject mObject;
        /**
         * Becomes false at the first failing put; after that, later puts are skipped and queue
         * stores nothing.
         */
        private boolean mGood;

        public EventBuilder() {
            mObject = new JSONObject();
            mGood = true;
        }

        public <T> EventBuilder put(String key, T value) {
            if (mGood)
                try {
                    mObject.put(key, value);
                } catch (JSONException e) {
                    mGood = false;
                    e.printStackTrace();
                }
            return this;
        }

        public <T> EventBuilder putIfNotNull(String key, T value) {
            if (value != null)
                return put(key,value);
            else
                return this;
        }

        /**
         * Copies the list's elements into a new JSONArray, which is then stored under the key like
         * any other value.
         */
        public <T> EventBuilder putArray(String key, List<T> value) {
            JSONArray array = new JSONArray();
            for (T obj: value)
                array.put(obj);
            return put(key,array);
        }

        public void queue() {
            if (mGood)
                addEvent(mObject);
        }
    }

    public void clear(int count) {
        mDb.clearEvents(count);
    }

    private void addEvent(JSONObject object) {
        mDb.addEvent(object);
    }

    public JSONArray getArray() {
        return mDb.getAllEvents();
    }

    private static final long SECONDS_FROM_1970_TO_2001 = 978307200L;

    // Seconds since 2001-01-01 00:00:00 UTC
    public static long getTimestamp() {
        // At Unix time 978307260 seconds the result is 60.
        return System.currentTimeMillis() / 1000 - SECONDS_FROM_1970_TO_2001;
    }

    private static final String PREF_EVENT_ID = "Events.newEventId";

    /**
     * Returns the stored counter and saves it plus one, so ids run 0, 1, 2 and so on across
     * launches. Any failure returns 0, which can repeat an id.
     */
    private long newEventId() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("com.tordenor.kudoskit", Context.MODE_PRIVATE);
            long newId = prefs.getLong(PREF_EVENT_ID, 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(PREF_EVENT_ID, newId + 1);
            edit.commit();
            return newId;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
