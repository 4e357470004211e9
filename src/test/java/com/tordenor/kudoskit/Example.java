/*
 * Asserts nothing beyond its waits: each TestApp.waitFor polls until a background step is done or
 * fails with its message, and the printed lines are the result.
 */
package com.tordenor.kudoskit;

import static com.tordenor.kudoskit.TestApp.command;
import static com.tordenor.kudoskit.TestApp.told;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.game.GameActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The README's example: runs GameActivity against the sync-server and billing stand-ins, opens the
// rightspot that it starts, and prints what the server received and what the page was told.
// Run it with: mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        SyncServer server = SyncServer.start(new File("stubs/bundles"), "example-key", 1);
        // Price micros of 1990000 give $1.99 for gold, the one SKU that GameActivity sells.
        BillingService billing = new BillingService(RuntimeEnvironment.getApplication()).item("gold", "$1.99", 1990000, "USD");
        TestApp.registerBilling(billing);

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.SYNC_URL, server.syncUrl());
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, launch).setup();
        Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent, since captured locals must be
        // effectively final.
        TestApp.waitFor(() -> (started[0] = shadowOf(game.get()).getNextStartedActivity()) != null, "No rightspot started");
        System.out.println("The app started " + started[0].getStringExtra(RightspotActivity.RIGHTSPOT_NAME)
                + " on " + started[0].getStringExtra(RightspotActivity.RIGHTSPOT_URL).replaceFirst(".*/cache/", "<cache>/"));

        RightspotActivity rightspot = Robolectric.buildActivity(RightspotActivity.class, started[0]).setup().get();
        System.out.println("The page was told:");
        for (String cmd : new String[] {"open", "reward 10", "buy gold"}) {
            command(rightspot, cmd);
            if (cmd.startsWith("buy")) {
                Intent data = new Intent();
                // Robolectric shows no purchase screen, so the result for request code 1001 is
                // delivered by hand.
                shadowOf(rightspot).callOnActivityResult(1001, billing.finishPurchase(data), data); // Unpaid.
            }
            // told gives what the page was last sent, such as the JavaScript call that answers
            // each command.
            System.out.println("  after " + cmd + ": " + told(rightspot));
        }
        System.out.println("The app's coins: " + game.get().getCoins());

        command(rightspot, "close");
        game.pause().stop(); // onStop syncs at once.
        // The last event's value becomes "false" once the stop's state event has reached the
        // server.
        TestApp.waitFor(() -> server.events().get(server.events().size() - 1).optString("value").equals("false"), "No sync on stop");
        game.destroy();
        server.stop();
        System.out.println("The server received:");
        for (JSONObject event : server.events())
            System.out.println(("  " + event.getString("type") + " " + event.optString("name") + " " + event.optString("value")).replaceAll(" +$", ""));
    }
}
