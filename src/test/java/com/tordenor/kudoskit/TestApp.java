package com.tordenor.kudoskit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// An app as the tests see it: an activity whose KudosKit syncs with the sync-server stand-in, and
// a listener that records what KudosKit tells it.
class TestApp implements KudosKit.Listener {
    static final String APP_ID = "com.example.game";
    static final String KEY = "secret";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final SyncServer server;
    final KudosKit kit;
    /**
     * heard and args grow together, so entry i of args is the argument of event i in heard.
     */
    final List<KudosKit.EventId> heard = new ArrayList<>();
    final List<Object> args = new ArrayList<>();
    final List<String> commands = new ArrayList<>();
    /**
     * rightspotCommand reports a command as handled only if its name is in this set.
     */
    final Set<String> handles = new HashSet<>();

    TestApp(String key, int interval) throws Exception {
        // The server always expects KEY but the kit gets the key argument, so any other key makes
        // every sync answer an error.
        server = SyncServer.start(new File("stubs/bundles"), KEY, interval);
        kit = new KudosKit(activity, APP_ID, key);
        kit.setSyncURL(server.syncUrl());
        kit.addListener(this);
    }

    // Sets KudosKit up and waits for its first sync.
    TestApp start(String... skus) {
        kit.setup(new String[] {"coins"}, skus);
        await(KudosKit.EventId.EVENT_SYNC_EXIT, 1);
        return this;
    }

    void close() {
        if (kit.getInApps() != null) // onDestroy() wants setup() first.
            kit.onDestroy();
        server.stop();
    }

    @Override
    public void onKudosKitEvent(KudosKit.EventId eventId, Object arg) {
        heard.add(eventId);
        args.add(arg);
    }

    @Override
    public boolean rightspotCommand(String cmd, String arg1) {
        commands.add(cmd + " " + arg1);
        return handles.contains(cmd);
    }

    // Runs the main looper until the listener has heard this event n times, and returns the nth's argument.
    Object await(KudosKit.EventId eventId, int n) {
        waitFor(() -> count(eventId) >= n, "No " + eventId);
        // count may already be past n, and then the latest occurrence's argument comes back rather
        // than the nth's: after three EVENT_SYNC_EXIT events, await(EVENT_SYNC_EXIT, 1) returns
        // the third's argument.
        return args.get(heard.lastIndexOf(eventId));
    }

    // Runs the main looper until the condition holds, for ten seconds at most.
    static void waitFor(BooleanSupplier condition, String failure) {
        // Each pass idles the main looper, checks the condition, then sleeps 10 ms, so the check
        // runs about every 10 ms until the ten seconds are up.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError(failure);
    }

    // Registers the billing stand-in as the service that BasicInApps binds to.
    static void registerBilling(BillingService billing) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    private int count(KudosKit.EventId eventId) {
        int n = 0;
        for (KudosKit.EventId e : heard)
            if (e == eventId)
                n++;
        return n;
    }

    // The events still queued on the device.
    List<JSONObject> queued() throws JSONException {
        return list(new Events(activity).getArray());
    }

    // The first event of this type and name in the list, or null.
    static JSONObject find(List<JSONObject> events, String type, String name) {
        for (JSONObject event : events)
            if (type.equals(event.optString("type")) && name.equals(event.optString("name")))
                return event;
        return null;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    // The RightspotActivity that KudosKit started from this activity, created.
    static RightspotActivity startedBy(Activity app) {
        // getNextStartedActivity removes the intent it returns, so each call uses up one started
        // activity.
        return Robolectric.buildActivity(RightspotActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    // The WebView of a RightspotActivity: the second view of its frame.
    static WebView webView(Activity rightspot) {
        ViewGroup content = rightspot.findViewById(android.R.id.content);
        // Expects the content frame's first child to be a ViewGroup whose child at index 1 is the
        // WebView; any other layout gives a ClassCastException or a null.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    // Runs a command from the page, as its JavaScript would.
    static void command(Activity rightspot, String command) {
        // Calls the registered JavaScript object directly, then idles the looper so that anything
        // it posts to the main thread has run before this returns.
        RightspotWebInterface page = (RightspotWebInterface) shadowOf(webView(rightspot)).getJavascriptInterface(RightspotActivity.JAVASCRIPT_OBJECT_NAME);
        page.runCommand(command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String told(Activity rightspot) {
        // Only the most recent load is kept, so earlier URLs are not visible here.
        return shadowOf(webView(rightspot)).getLastLoadedUrl();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
