/*
 * Checks RightspotActivity as the page sees it. Every test starts from an app whose first sync is
 * done. It opens a rightspot through KudosKit or a built intent and feeds it commands. Then it
 * reads back what the page was told, what was queued for the server and which intents were
 * started. message unwraps the JSON that AppreciateSDK_OnMessage carries.
 */
package com.tordenor.kudoskit;

import static com.tordenor.kudoskit.TestApp.command;
import static com.tordenor.kudoskit.TestApp.find;
import static com.tordenor.kudoskit.TestApp.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RightspotActivityTest {
    private TestApp app;

    @Before
    public void start() throws Exception {
        // The hour-long interval keeps further syncs from sending the queue away during a test.
        app = new TestApp(TestApp.KEY, 3600).start();
    }

    @After
    public void close() {
        app.close();
    }

    private RightspotActivity started() {
        return TestApp.startedBy(app.activity);
    }

    private static JSONObject message(RightspotActivity rightspot) throws Exception {
        String url = told(rightspot);
        String prefix = "javascript:AppreciateSDK_OnMessage(";
        assertTrue(url, url.startsWith(prefix));
        // Strips the prefix and the closing parenthesis, leaving the JSON argument.
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    @Test
    public void debugShowsTheDebugPage() throws Exception {
        app.kit.debug();
        // debug queues a developer event before starting the page.
        assertNotNull(find(app.queued(), "developer", ""));
        RightspotActivity rightspot = started();
        // The page is loaded from the extracted debug bundle, with its config as a query
        // parameter.
        assertTrue(told(rightspot).matches("file://.*/debug/index\\.html\\?config=.*"));

        // open makes the page get the status message and queues the rightspot's start.
        command(rightspot, "open");
        JSONObject message = message(rightspot);
        assertEquals("1.5.4", message.getString("version"));
        assertTrue(message.getBoolean("key_valid"));
        assertEquals("[\"coins\",\"facebook\",\"mail\",\"twitter\"]", message.getJSONArray("features").toString());
        // coins is listed but not working until the app handles it, as otherCommandsGoToTheApp
        // shows; mail works without the app.
        assertFalse(message.getJSONObject("working_features").getBoolean("coins"));
        assertTrue(message.getJSONObject("working_features").getBoolean("mail"));
        JSONObject start = find(app.queued(), "state", "rightspot");
        assertEquals("start", start.getString("value"));
        assertEquals("internal", start.getString("mode"));
        assertEquals("debug", start.getString("rightspot_name"));
        assertEquals("portrait", start.getString("orientation"));
        // The last rightspot-enter event carries the rightspot's name.
        assertEquals("debug", app.args.get(app.heard.lastIndexOf(KudosKit.EventId.EVENT_RIGHTSPOT_ENTER)));
    }

    @Test
    public void startConditions() throws Exception {
        // A null name is refused, and START_IF_READY refuses a rightspot that isn't ready.
        assertFalse(app.kit.startRightspot(null));
        assertFalse(app.kit.startRightspot("bonus", KudosKit.START_IF_READY));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // START_ALWAYS falls back to the failsafe page for a rightspot that has no bundle.
        assertTrue(app.kit.startRightspot("bonus", KudosKit.START_ALWAYS));
        RightspotActivity rightspot = started();
        assertTrue(told(rightspot).matches("file://.*/failsafe/index\\.html\\?config=.*"));
        command(rightspot, "open");
        JSONObject start = find(app.queued(), "state", "rightspot");
        assertEquals("internal", start.getString("mode"));
        assertEquals("failsafe", start.getString("rightspot_name"));
    }

    @Test
    public void configSetsOrientation() {
        // Built by hand to set the config directly, without KudosKit.
        Intent intent = new Intent(app.activity, RightspotActivity.class)
                .putExtra(RightspotActivity.RIGHTSPOT_NAME, "sample")
                .putExtra(RightspotActivity.RIGHTSPOT_URL, "file:///sample/index.html")
                .putExtra(RightspotActivity.RIGHTSPOT_CONFIG, "{\"orientations\": [\"landscape\"]}");
        RightspotActivity rightspot = Robolectric.buildActivity(RightspotActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rightspot.getRequestedOrientation());
        // The config is URL-encoded into the query, with a space as %20.
        assertEquals("file:///sample/index.html?config=%7B%22orientations%22%3A%20%5B%22landscape%22%5D%7D", told(rightspot));

        // An empty config gives portrait, the default orientation.
        intent.putExtra(RightspotActivity.RIGHTSPOT_CONFIG, "");
        rightspot = Robolectric.buildActivity(RightspotActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rightspot.getRequestedOrientation());
    }

    @Test
    public void closeStopsAndFinishes() throws Exception {
        app.kit.debug();
        RightspotActivity rightspot = started();
        command(rightspot, "open");

        command(rightspot, "close");
        // Advancing a second lets the fade out end before the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // The fade out.
        assertTrue(rightspot.isFinishing());
        assertTrue(app.heard.contains(KudosKit.EventId.EVENT_RIGHTSPOT_EXIT));
        List<JSONObject> queued = app.queued();
        // The rightspot's stop is the last event queued.
        JSONObject stop = queued.get(queued.size() - 1);
        assertEquals("rightspot", stop.getString("name"));
        assertEquals("stop", stop.getString("value"));
        assertEquals("debug", stop.getString("rightspot_name"));
    }

    @Test
    public void soundPlaysTheFileBesideThePage() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player that the activity creates, to inspect after the sound command.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        app.kit.debug();
        RightspotActivity rightspot = started();
        String page = told(rightspot).replaceFirst("^file://", "").replaceFirst("\\?.*", "");
        // The sound's name is resolved beside the page's index.html.
        String sound = page.replace("index.html", "ding.wav");
        // MediaInfo's first number is the duration and the second the preparation delay, both in
        // milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 3000)); // 3 s to load.
        long before = SystemClock.uptimeMillis();

        command(rightspot, "sound ding.wav");
        assertEquals(before, SystemClock.uptimeMillis()); // The main thread did not wait for it.
        // After the 3 s delay the player is prepared and started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DataSource.toDataSource(sound), shadowOf(player[0]).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    }

    @Test
    public void shareCommandsStartTheirIntents() throws Exception {
        app.kit.debug();
        RightspotActivity rightspot = started();
        // Each case holds the command, the share event's name and the URI the started intent must
        // carry.
        String[][] cases = {
            {"rate", "rate", "market://details?id=com.example.game"},
            {"twitter Hello there", "twitter", "https://twitter.com/intent/tweet?source=webclient&text=Hello+there"},
            {"facebook", "facebook", "https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fkudos-kit.com%2F"},
            {"openurl example.com/game", "openurl", "http://example.com/game"},
        };
        for (String[] c : cases) {
            command(rightspot, c[0]);
            assertEquals(c[2], shadowOf(rightspot).getNextStartedActivity().getDataString());
            assertNotNull(c[1], find(app.queued(), "share", c[1]));
        }
        // mail starts a send intent with the text as an extra instead of a URI.
        command(rightspot, "mail Play with me");
        Intent mail = shadowOf(rightspot).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Play with me", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(find(app.queued(), "share", "mail"));
    }

    @Test
    public void otherCommandsGoToTheApp() throws Exception {
        // The app now reports coins as handled, so the command reaches it and the feature counts
        // as working.
        app.handles.add("coins");
        app.kit.debug();
        RightspotActivity rightspot = started();

        command(rightspot, "coins 10");
        assertEquals("coins 10", app.commands.get(0));
        assertTrue(message(rightspot).getJSONObject("working_features").getBoolean("coins"));
    }
}
