/*
 * Wires KudosKit into the activity's lifecycle: created and set up in onCreate, forwarded onStart,
 * onStop and onDestroy, while the activity listens for events and page commands.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.tordenor.kudoskit.KudosKit;

// The README's example app: it uses kudoskit's public API alone, as an app would.
public class GameActivity extends Activity implements KudosKit.Listener {
    public static final String SYNC_URL = "com.example.game.SYNC_URL";

    private KudosKit mKudosKit;
    private int mCoins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKudosKit = new KudosKit(this, "com.example.game", "example-key");
        // Example passes its sync server's URL in this extra.
        mKudosKit.setSyncURL(getIntent().getStringExtra(SYNC_URL));
        mKudosKit.addListener(this);
        // The first array names the features the app handles, the second the SKUs to sell.
        mKudosKit.setup(new String[] {"reward"}, new String[] {"gold"});
    }

    @Override
    protected void onStart() {
        super.onStart();
        mKudosKit.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mKudosKit.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mKudosKit.onDestroy();
    }

    @Override
    public void onKudosKitEvent(KudosKit.EventId eventId, Object arg) {
        if (eventId == KudosKit.EventId.EVENT_PRELOADED_RIGHTSPOTS) {
            // The event's argument is the array of preloaded rightspot names; only those that are
            // ready are started.
            for (String name : (String[]) arg)
                if (mKudosKit.isRightspot(name))
                    mKudosKit.startRightspot(name);
        }
    }

    @Override
    public boolean rightspotCommand(String cmd, String arg1) {
        // Returning false tells KudosKit the command wasn't handled here.
        if (!cmd.equals("reward"))
            return false;
        // arg1 must be a decimal number: "reward 10" adds 10, and a missing or non-numeric
        // argument throws NumberFormatException.
        mCoins += Integer.parseInt(arg1);
        mKudosKit.counterUpdateEvent("coins", Integer.parseInt(arg1));
        return true;
    }

    public int getCoins() {
        return mCoins;
    }
}
