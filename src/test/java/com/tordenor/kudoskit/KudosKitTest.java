/*
 * Checks KudosKit's event queue and sync cycle against the local sync server: what setup queues,
 * what the first sync sends and clears, how a failed sync and a wrong key leave the queue and key
 * validity, how a preloaded rightspot becomes ready and survives a 304, and that every event call
 * reaches the server. The second TestApp argument is the server's sync interval in seconds.
 */
package com.tordenor.kudoskit;

import static com.tordenor.kudoskit.TestApp.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KudosKitTest {
    private TestApp app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void setupQueuesRunEventWithFeatures() throws Exception {
        app = new TestApp(TestApp.KEY, 3600);
        // Without start there is no sync, so the run event stays in the queue.
        app.kit.setup(new String[] {"coins"}, new String[0]);

        JSONObject run = find(app.queued(), "state", "run");
        assertEquals("coins", run.getJSONArray("features").getString(0));
        // "1.5.4" pins the SDK version reported in the run event.
        assertEquals("1.5.4", run.getString("sdk_version"));
    }

    @Test
    public void firstSyncPostsRunEventAndClearsQueue() throws Exception {
        app = new TestApp(TestApp.KEY, 3600).start();

        assertNotNull(find(app.server.events(), "state", "run"));
        assertTrue(app.queued().isEmpty());
        assertTrue(app.kit.isKeyValid());
        // The preloaded-rightspots event comes between the sync's enter and exit events.
        assertEquals(Arrays.asList(KudosKit.EventId.EVENT_SYNC_ENTER, KudosKit.EventId.EVENT_PRELOADED_RIGHTSPOTS,
                KudosKit.EventId.EVENT_SYNC_EXIT), app.heard);
    }

    @Test
    public void failedSyncKeepsQueue() throws Exception {
        app = new TestApp(TestApp.KEY, 3600);
        // Pointing at a missing bundle makes the sync answer 404, so the first sync fails and
        // keeps its events.
        app.kit.setSyncURL(app.server.syncUrl().replace("/sync", "/bundles/none.zip")); // Answers 404.
        app.start();
        assertNotNull(find(app.queued(), "state", "run"));

        app.server.stop();
        // onStop tries a sync at once; with the server gone it fails too, and the run event stays
        // queued.
        app.kit.onStop();
        app.await(KudosKit.EventId.EVENT_SYNC_EXIT, 2);
        assertNotNull(find(app.queued(), "state", "run"));
        assertFalse(app.kit.isKeyValid());
    }

    @Test
    public void clearingKeepsEventsQueuedDuringTheSync() throws Exception {
        app = new TestApp(TestApp.KEY, 3600);
        Events events = new Events(app.activity);
        for (String name : new String[] {"sent", "also sent", "queued during the sync"})
            events.make("record").put("name", name).queue();

        // clear(2) drops only the two events the sync sent, counted from the oldest, so an event
        // queued while it ran survives.
        events.clear(2);
        assertEquals(1, events.getArray().length());
        assertEquals("queued during the sync", events.getArray().getJSONObject(0).getString("name"));
    }

    @Test
    public void errorResultLeavesKeyInvalid() throws Exception {
        // The server rejects the key: nothing is accepted and the key is marked invalid.
        app = new TestApp("wrong key", 3600).start();

        assertFalse(app.kit.isKeyValid());
        assertTrue(app.server.events().isEmpty());
    }

    @Test
    public void preloadedRightspotBecomesReadyAndStarts() throws Exception {
        app = new TestApp(TestApp.KEY, 1).start();
        // args.get(1) is the first preloaded-rightspots event's argument, by the event order
        // checked in firstSyncPostsRunEventAndClearsQueue.
        assertArrayEquals(new String[] {"sample"}, (String[]) app.args.get(1));

        // Named by the first sync but not yet ready; it is ready after the second preloaded event.
        assertFalse(app.kit.isRightspot("sample"));
        app.await(KudosKit.EventId.EVENT_PRELOADED_RIGHTSPOTS, 2);
        assertNotNull(find(app.server.events(), "candidate", "sample"));
        assertTrue(app.kit.isRightspot("sample"));

        assertTrue(app.kit.startRightspot("sample"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(RightspotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"orientations\":[\"portrait\"]}", started.getStringExtra(RightspotActivity.RIGHTSPOT_CONFIG));
        String url = started.getStringExtra(RightspotActivity.RIGHTSPOT_URL);
        File page = new File(url.substring("file://".length()));
        assertTrue(url, url.endsWith("/sample/index.html") && page.exists());

        // The next sync is answered 304: the extracted page, marked here, is not replaced.
        try (FileWriter writer = new FileWriter(page, true)) {
            writer.write("<!-- extracted -->");
        }
        app.kit.recordEvent("level", "2");
        app.await(KudosKit.EventId.EVENT_SYNC_EXIT, 3);
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").endsWith("<!-- extracted -->"));
    }

    @Test
    public void eventApiReachesServer() throws Exception {
        app = new TestApp(TestApp.KEY, 3600).start();

        app.kit.counterUpdateEvent("coins", 5);
        app.kit.counterSetEvent("lives", 3);
        app.kit.durationStartEvent("level");
        app.kit.durationEndEvent("level");
        app.kit.recordEvent("score", "1200");
        app.kit.developerEvent();
        app.kit.shareEvent("rate");
        app.kit.shareEvent("openurl", "example.com");
        app.kit.onStart();
        app.kit.onStop(); // Syncs at once: the server's interval is an hour.
        app.await(KudosKit.EventId.EVENT_SYNC_EXIT, 2);

        List<JSONObject> sent = app.server.events();
        // Counter values may come back as numbers, so they are compared as doubles with zero
        // tolerance.
        assertEquals(5, find(sent, "varupdate", "coins").getDouble("value"), 0);
        assertEquals(3, find(sent, "varset", "lives").getDouble("value"), 0);
        assertEquals("start", find(sent, "timer", "level").getString("value"));
        // The timer's stop is the event right after its start.
        assertEquals("stop", sent.get(sent.indexOf(find(sent, "timer", "level")) + 1).getString("value"));
        assertEquals("1200", find(sent, "record", "score").getString("value"));
        assertNotNull(find(sent, "developer", ""));
        assertNotNull(find(sent, "share", "rate"));
        assertEquals("example.com", find(sent, "share", "openurl").getString("value"));
        JSONObject active = find(sent, "state", "active");
        assertEquals("true", active.getString("value"));
        // onStart and onStop send the active state as true and then false, next to each other.
        assertEquals("false", sent.get(sent.indexOf(active) + 1).getString("value"));
    }
}
