package com.tordenor.kudoskit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KudosKitTest {
    @Test
    public void setupQueuesRunEventWithFeatures() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new KudosKit(app, "com.example.game", "secret").setup(new String[] {"coins"}, new String[0]);

        JSONArray events = new Events(app).getArray();
        JSONObject run = events.getJSONObject(0);
        assertEquals("state", run.getString("type"));
        assertEquals("run", run.getString("name"));
        assertEquals("coins", run.getJSONArray("features").getString(0));
    }
}
