/*
 * Queues usage events, sends them in batches to a sync server from a background scheduler, and
 * shows HTML bundles chosen by the server in RightspotActivity. Public event methods add JSON
 * records to Events. scheduleSync runs sync on a one-thread scheduled executor; sync posts the
 * queued records, clears them after HTTP 200, and turns the reply into preloaded and ready
 * rightspot maps. Those maps are built off the main thread and swapped in through mHandler, which
 * also delivers listener notifications. Zip bundles are downloaded and extracted below the app
 * cache directory and served as file URLs. The expected order of calls is the constructor,
 * addListener, setup, then onStart, onStop and onDestroy.
 */
package com.tordenor.kudoskit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is the main kudoskit library class.
 * 
 * Normal lifecycle:
 * 
 * Create instance with new(): This will not start communication with the server.
 * 
 * Add listeners.
 * 
 * Call setup(): this will initialize, and contact the server.
 * 
 * Call onStart(): When the activity starts.
 * 
 * Call onStop(): When the activity becomes invisible.
 * 
 * Call onDestroy(): When the activity is destroyed.
 */
public class KudosKit {
	/**
	 * Log tag used by whine for every message this class logs.
	 */
	static final String TAG = "com.tordenor.kudoskit";

	/**
	 * Delivered to Listener.onKudosKitEvent. In this class the arg is a String[] of preloaded
	 * names for EVENT_PRELOADED_RIGHTSPOTS, the sku for EVENT_PURCHASE_SUCCESS, and null for the
	 * sync and in-app item events.
	 */
	public enum EventId {
		EVENT_RIGHTSPOT_ENTER,
		EVENT_RIGHTSPOT_EXIT,
		EVENT_PURCHASE_SUCCESS,
		EVENT_PRELOADED_RIGHTSPOTS,
		EVENT_INAPP_ITEMS,
		EVENT_SYNC_ENTER,
		EVENT_SYNC_EXIT};
	/**
	 * Start conditions for startRightspot. Any value other than START_ALWAYS goes through the
	 * switch default and acts like START_IF_READY.
	 */
	public static final int START_IF_READY = 0;
	public static final int START_ALWAYS = 1;
	/**
	 * Static, so it applies to every instance. It defaults to true, which silences all whine
	 * output until setQuiet(false) is called.
	 */
	private static boolean Quiet = true;

	// Change this if SDK changes.
	private static final int SDK_VERSION_MAJOR = 1;
	private static final int SDK_VERSION_MINOR = 5;
	private static final int SDK_VERSION_REVISION = 4;

    /**
     * Default endpoint copied into mSyncURL. setSyncURL replaces it for one instance.
     */
    private static final String SYNC_URL = "https://sync.example/sync.php";
	/**
	 * Sync delays are in seconds and are stored in mSyncInterval. The first sync runs 1 s after
	 * setup, and a failed sync retries after 30 s.
	 */
	private static final int SYNC_INITIAL_DELAY_IN_SECONDS = 1;
	private static final int SYNC_FAILED_DELAY_IN_SECONDS = 30; // Retries during server outages.
	/**
	 * A mSyncInterval value of -1 makes scheduleSync return without scheduling, which ends the
	 * self-rescheduling chain.
	 */
	private static final int SYNC_STOP = -1;
	/**
	 * Buffer size shared by slurp's reader, the zip download stream and copyStream.
	 */
	private static final int BUFFER_SIZE = 16384;
	/**
	 * Micros per currency unit, used by formatPrice.
	 */
	private static final int MILLION = 1000000;
	/**
	 * How long onDestroy blocks before shutting the scheduler down.
	 */
	private static final int TERMINATION_TIMEOUT_IN_MS = 500;

	protected static final String BUNDLE_NORMAL = "normal";
	protected static final String BUNDLE_INTERNAL = "internal";
	/**
	 * Config given to the debug and failsafe bundles, which ship with no config of their own.
	 */
	protected static final String BUNDLE_INTERNAL_CONFIG = "{\"orientations\": [\"portrait\", \"landscape\"]}";

	/**
	 * Both maps are replaced as whole objects on the mHandler thread in handleSyncResponse. Every
	 * value in mReadyRightspots is also an entry of the preloaded map built in the same sync.
	 */
	private Map<String, Bundle> mPreloadedRightspots;
	private Map<String, Bundle> mReadyRightspots;
	/**
	 * Only grows. Each name enters once, so each name yields one candidate event per instance.
	 */
	private final Set<String> mRightspotNames; // All rightspot names seen at runtime.
	private final Context mContext;
	private final ScheduledExecutorService mScheduleService;
	private final String mAppId;
	private final String mAppKey;
	private final String mUserId;
	/**
	 * Atomic because the scheduler thread writes it in sync and scheduleSync, and the caller's
	 * thread writes it through syncNow from onStop and purchase callbacks.
	 */
	private final AtomicInteger mSyncInterval = new AtomicInteger();
	private final Events mEvents;
	private final List<Listener> mListeners;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, so
     * posted work runs on that thread.
     */
    private final Handler mHandler; // Used to send notifications to the main thread
    /**
     * Maps a local file URL to "debug" or "failsafe", so getInternalBundleName can identify
     * built-in bundles.
     */
    private final Map<String,String> mInternalBundles; // Map URL to bundle type.
	private InApps mInapps;
    private List<InApps.Item> mItems; // In-app items returned by the query.
	private String mSyncURL = SYNC_URL;
	private List<String> mFeatures;
	/**
	 * Set to true after the first reply whose result is "ok". No code here sets it back to false.
	 */
	private boolean mValidKey;
	/**
	 * Holds the most recently constructed instance and is returned by instance().
	 */
	private static KudosKit TheInstance = null;

	public static KudosKit instance() {
		return TheInstance;
	}

	/**
	 * Does no network work; setup starts syncing. The user id is read from AccountManager here,
	 * once.
	 */
	public KudosKit(Context context, String appId, String appKey) {
		mContext = context;
		mScheduleService = Executors.newScheduledThreadPool(1);
		mEvents = new Events(context);
		mReadyRightspots = new HashMap<String, Bundle>();
		mPreloadedRightspots = new HashMap<String, Bundle>();
		mRightspotNames = new HashSet<String>();
		mInternalBundles = new HashMap<String,String>();
		mAppId = appId;
		mAppKey = appKey;
		// Needs mContext, so it must stay after the assignment of mContext above.
		mUserId = getUserId();
		mListeners = new ArrayList<Listener>();
		mSyncInterval.set(SYNC_INITIAL_DELAY_IN_SECONDS);
		mHandler = new Handler();
		mFeatures = new ArrayList<String>();
		mValidKey = false;
		// Constructing a second instance replaces the one returned by instance().
		TheInstance = this; // Singleton
	}

	/*
	 * Overrides the server URL used for syncing.
	 */
	public void setSyncURL(String syncURL) {
		mSyncURL = syncURL;
	}

    /*
     * This method begins communicating with the server. Features
     * should be an array of text strings, each one describing a
     * feature that's supported by this app. inappsSKUs contain a list of
     * in-app item IDs. If no inappsSKUs are to be used, then use an empty array.
     */
	public void setup(String[] features, String[] inappsSKUs) {
		// Arrays.asList gives a fixed-size list backed by the caller's array; getFeatures returns
		// that list, and the run event sends it.
		mFeatures = Arrays.asList(features);
		// The run event is queued before the first sync is scheduled 1 s later, so the first
		// upload carries it. sync sends nothing while the queue is empty.
		newRunEvent();
		scheduleSync();
		// Must run before onDestroy, because onDestroy calls mInapps.unbind and mInapps is only
		// assigned here.
		setupInapps(new ArrayList<String>(Arrays.asList(inappsSKUs)));
	}

	public int getMajorVersion() {
		return SDK_VERSION_MAJOR;
	}

	public int getMinorVersion() {
		return SDK_VERSION_MINOR;
	}

	public int getRevision() {
		return SDK_VERSION_REVISION;
	}

	public String getVersionString() {
		return Integer.toString(SDK_VERSION_MAJOR) + "." + Integer.toString(SDK_VERSION_MINOR) + "."
				+ Integer.toString(SDK_VERSION_REVISION);
	}
	
	public List<String> getFeatures() {
		return mFeatures;
	}

	/**
	 * Records the first sighting of a name as a candidate event, then answers from the ready map.
	 * Before the first successful sync that map is empty, so the answer is false.
	 */
	public boolean isRightspot(String rightspotName) {
		if (null == rightspotName) {
			whine(Log.WARN, "Null rightspot name.");
			return false;
		}

		// Keep a list of all rightspots seen (even the ones that are not served).
		// This helps debugging.
		if (!mRightspotNames.contains(rightspotName)) {
			mRightspotNames.add(rightspotName);
			rightspotCandidateEvent(rightspotName);
		}

		return mReadyRightspots.containsKey(rightspotName);
	}

	public boolean startRightspot() {
		// An empty name is looked up like any other key. It is also recorded once as a candidate.
		return startRightspot("", START_IF_READY);
	}

	public boolean startRightspot(String rightspotName) {
		return startRightspot(rightspotName, START_IF_READY);
	}
	
	/*
	 * START_IF_READY shows the rightspot only if the server marked it ready.
	 * START_ALWAYS shows it if it is preloaded, and otherwise falls back to
	 * the failsafe bundle.
	 */
	public boolean startRightspot(String rightspotName, int startCondition) {
		if (null == rightspotName) {
			return false;
		}

		// Called only for its side effect of recording the name; the result is ignored.
		isRightspot(rightspotName); // Will record the new rightspot name.
		
		Bundle rightspotBundle;
		switch (startCondition) {
		case START_IF_READY:
		default:
			// Only names listed as "ready" in the last sync reply are found here.
			rightspotBundle = mReadyRightspots.get(rightspotName);
			break;
		case START_ALWAYS:
			// Preloaded bundles include ready ones, so START_ALWAYS shows any bundle the server
			// sent. Names the server never sent fall back to the failsafe bundle.
			rightspotBundle = mPreloadedRightspots.get(rightspotName);
			if (null == rightspotBundle) {
				// Rightspot might not be ready. Load the failsafe bundle.
				try {
					// The failsafe zip is extracted again on every fallback, into
					// <cacheDir>/com.tordenor.kudoskit/failsafe.
					String localURL = extractFailsafeBundle();
					setInternalBundleName(localURL, "failsafe");
					// Failsafe has no config, so use portrait + landscape.
					rightspotBundle = new Bundle(localURL, BUNDLE_INTERNAL_CONFIG);
				} catch (IOException e) {
					// rightspotBundle stays null, so the method returns false.
					e.printStackTrace(); // Can't use a failsafe bundle.
				}
			}
			break;
		}

		if (null == rightspotBundle)
			return false;
		showBundle(rightspotName, rightspotBundle.url, rightspotBundle.config);

		return true;
	}

	public void onStart() {
		activeEvent();
	}

	public void onStop() {
		inactiveEvent();
		// syncNow sets the delay to 0, so queued events, including the inactive state just queued,
		// are sent at once.
		syncNow(); // Sync as soon as this activity stops (usually when app closes)
	}

	public void onDestroy() {
        try {
            // Blocks the calling thread for up to TERMINATION_TIMEOUT_IN_MS. Then shutdownNow
            // interrupts a running sync and drops scheduled ones.
            mScheduleService.awaitTermination(TERMINATION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mScheduleService.shutdownNow();
        mInapps.unbind();
	}

	public void addListener(Listener listener) {
		// Listeners are called in insertion order. A listener added twice is called twice.
		mListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	// Records a developer event and shows the built-in debug bundle.
	public void debug() {
		// The developer event is queued whether or not the debug bundle extracts.
		developerEvent();
		try {
			String rightspotURL = extractDebugBundle();
			setInternalBundleName(rightspotURL, "debug");
			showBundle("debug", rightspotURL, BUNDLE_INTERNAL_CONFIG);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//// INTERNALS ////

	private void showBundle(String name, String url, String config) {
		// Logs and returns without starting anything if any argument is null.
		if (null == name || null == url || null == config) {
			whine(Log.WARN, "showBundle with a null argument: " + name + ", " + url + ", " + config);
			return;
		}
		// RightspotActivity reads these three extras to load the bundle URL with its name and
		// config.
		Intent rightspotIntent = new Intent(mContext, RightspotActivity.class);
		rightspotIntent.putExtra("com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_NAME", name);
		rightspotIntent.putExtra("com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_URL", url);
		rightspotIntent.putExtra("com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_CONFIG", config);
		mContext.startActivity(rightspotIntent);
	}

	public static void setQuiet(boolean quiet) {
		Quiet = quiet;
	}
	
	/**
	 * Log.WARN goes to Log.w. Every other priority, including Log.ERROR, goes to Log.i. Nothing is
	 * logged while Quiet is true.
	 */
	public static void whine(int priority, String message) {
		if (Quiet)
			return;
		switch (priority) {
		case Log.WARN:
			Log.w(TAG, message);
			break;
		default:
			Log.i(TAG, message);
		}
	}

	public static void whine(String message) {
		whine(Log.INFO, message);
	}

	private String extractDebugBundle() throws IOException {
		// Only the first byte array of the built-in data is used as the zip.
		return extractLocalBundle("debug", DebugBundleData.Zip[0]);
	}
	
	private String extractFailsafeBundle() throws IOException {
		return extractLocalBundle("failsafe", FailsafeBundleData.Zip[0]);
	}

	public boolean isKeyValid() {
		return mValidKey;
	}

	private String extractLocalBundle(String bundleType, byte[] zipData) throws IOException {
		String zipDirectory = getZipDirectory(bundleType);
		File f = new File(zipDirectory);
		f.mkdirs();

		InputStream bs = new ByteArrayInputStream(zipData);
		try {
			extractZipAux(bs, zipDirectory);
		}
		finally {
			bs.close();
		}

		String fileName = scanIndexHtml(zipDirectory); // index.html or other html
		if (null != fileName)
			return "file://" + zipDirectory + File.separatorChar + fileName;
		else
			throw new RuntimeException("No " + bundleType + " bundle index html?");
	}

	private void activeEvent() {
		// Each event helper builds one record with mEvents.make and queues it. Records stay queued
		// until a sync gets HTTP 200.
		mEvents.make("state").put("name", "active").put("value", "true").queue();
	}
	
	private void inactiveEvent() {
		mEvents.make("state").put("name", "active").put("value", "false").queue();
	}
	
	/**
	 * Each item becomes {"id": sku, "price": price}. An item whose fields fail JSON conversion is
	 * left out, and the others are still sent.
	 */
	private void validInappsEvent(List<InApps.Item> items) {
		JSONArray inapps = new JSONArray();
		for (InApps.Item item : items) {
			JSONObject jsonItem = new JSONObject();
			try {
			jsonItem.put("id", item.sku);
			jsonItem.put("price", item.price);
			inapps.put(jsonItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mEvents.make("state").put("name", "in_apps").put("values", inapps).queue();
	}

	private void purchaseSuccessEvent(String inappId, String price, String currencyCode) {
		// putIfNotNull leaves out price and currency when onPurchase could not find the sku in
		// mItems.
		mEvents.make("purchase").put("name", "success").put("value", inappId).putIfNotNull("price", price).putIfNotNull("currency", currencyCode).queue();
	}

	protected void purchaseEvent(String name, String inappId) {
		mEvents.make("purchase").put("name", name).put("value", inappId).queue();
	}

	private void newRunEvent() {
		// Sizes are in density-independent units; see getDeviceDimensions.
		DeviceDimensions dd = getDeviceDimensions();
		mEvents.make("state").put("name","run").
			put("device_type", android.os.Build.DEVICE).
			put("device_name", getDeviceName()).
			put("device_width", dd.width).put("device_height", dd.height).put("device_scale", dd.scale).
			put("locale", Locale.getDefault().toString()).
			put("os_version", System.getProperty("os.version")).
			put("preferred_language", Locale.getDefault().getDisplayLanguage()).
			put("bundle_version", getBundleVersion()).put("sdk_version", getVersionString()).putArray("features", mFeatures).queue();
	}

	protected void rightspotEvent(String name, String mode, String rightspotName, String rightspotOrientation) {
		// orientation is left out of the record when it is null.
		mEvents.make("state").put("name", "rightspot").put("value", name).put("mode", mode).put("rightspot_name", rightspotName).putIfNotNull("orientation", rightspotOrientation).queue();
	}
	
	private void rightspotCandidateEvent(String rightspotName) {
		mEvents.make("candidate").put("name", rightspotName).queue();
	}

	/**
	 * Sends a delta to add to a named counter, while counterSetEvent sends an absolute value. Both
	 * arrive as JSON numbers.
	 */
	public void counterUpdateEvent(String key, double delta) {
		mEvents.make("varupdate").put("name", key).put("value", delta).queue();
	}

	public void counterSetEvent(String key, double value) {
		mEvents.make("varset").put("name", key).put("value", value).queue();
	}

	public void durationStartEvent(String name) {
		mEvents.make("timer").put("name", name).put("value", "start").queue();
	}

	public void durationEndEvent(String name) {
		mEvents.make("timer").put("name", name).put("value", "stop").queue();
	}

	public void recordEvent(String name, String value) {
		mEvents.make("record").put("name", name).put("value", value).queue();
	}

	public void developerEvent() {
		mEvents.make("developer").queue();
	}

	public void shareEvent(String rightspotName) {
		mEvents.make("share").put("name", rightspotName).queue();
	}

	public void shareEvent(String rightspotName, String action) {
		mEvents.make("share").put("name", rightspotName).put("value", action).queue();
	}
	
	/**
	 * Also restarts a chain halted by SYNC_STOP, because 0 overwrites -1 before scheduleSync
	 * checks it.
	 */
	private void syncNow() { // Force the next sync event
		mSyncInterval.set(0);
		scheduleSync();
	}

	/**
	 * Each run schedules the next one when it finishes, so each call starts a chain that continues
	 * until mSyncInterval is SYNC_STOP or the executor shuts down.
	 */
	private void scheduleSync() {
		if (mSyncInterval.get() == SYNC_STOP)
			return;
		mScheduleService.schedule(new Runnable() {
				public void run() {
					try {
						sync();
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a non-200 code or an error result, turns into a
						// 30 s retry.
						mSyncInterval.set(SYNC_FAILED_DELAY_IN_SECONDS); // Try again later.
					}
					// Uses whatever interval the run left. A server "interval" of 300 gives a sync
					// 5 minutes later; a reply without "interval" stops the chain.
					scheduleSync();
				}
			}, mSyncInterval.get(), TimeUnit.SECONDS);
		// A forced sync runs at 0 s, then the interval becomes 30 s. If that run sends nothing and
		// leaves the interval unchanged, the chain continues every 30 s instead of looping at 0.
		if (mSyncInterval.get() == 0)
			mSyncInterval.set(SYNC_FAILED_DELAY_IN_SECONDS);
	}

	private void sync() throws Exception {
		// A snapshot of the queue. Only its length is cleared later, so events queued during the
		// upload stay for the next sync.
		JSONArray events = mEvents.getArray();
		// With nothing to send, the run returns before any network work or listener notice, and
		// the interval stays the same.
		if (0 == events.length())
			return;

		// When offline, the run returns and tries again at the current interval.
		if (!isConnected())
			return;

		// SYNC_ENTER and SYNC_EXIT are posted to the mHandler thread. The exit notice sits in
		// finally, so every enter gets an exit, even when the upload throws.
		mHandler.post(new Runnable() {
			public void run() {
				notifyListeners(EventId.EVENT_SYNC_ENTER, null);
			}
			});

		try {
			byte[] postData = getSyncRequest(events);

			URL url = new URL(mSyncURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			try {
				conn.setDoOutput(true);  
				conn.setRequestMethod("POST");  
				conn.setRequestProperty("Content-Length", Integer.toString( postData.length )); 
				conn.setUseCaches(false);  

				OutputStream os = conn.getOutputStream();  
				try {
					os.write(postData);
				}
				finally {
					os.close();
				}

				int responseCode = conn.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new RuntimeException("Bad response code from server: " + Integer.toString(responseCode));
				}

				// Clearing happens before the reply is parsed. If parsing then fails, these events
				// are not sent again.
				mEvents.clear(events.length()); // Now that the server has the events, we can clear them from the log.

                // slurp joins lines with no separator, which JSON parsing tolerates.
                String responseString = slurp(conn.getInputStream());
                JSONObject response = new JSONObject(responseString);

                handleSyncResponse(response);
			} finally {
				conn.disconnect();
			}
		} finally {
			mHandler.post(new Runnable() {
				public void run() {
			    	notifyListeners(EventId.EVENT_SYNC_EXIT, null);
			    }
				});
		}
	}

	/**
	 * A result other than "ok" throws, and the caller in scheduleSync reacts with a 30 s retry. A
	 * missing "result" key also throws, through getString.
	 */
	private void handleSyncResponse(JSONObject response) throws Exception {
		String result = response.getString("result");
		if (!result.equals("ok")) {
			String detail = response.optString("detail", "no details available");
			throw new RuntimeException("Server returned error: " + detail);
		}

		// Sync happened, so key is valid.
		mValidKey = true;

		final Map<String, Bundle> preloadedRightspots = new HashMap<String, Bundle>();

		// A missing or null "preload" keeps all earlier preloaded entries. A present list rebuilds
		// the map from the reply alone, so names it leaves out are dropped.
		if (response.isNull("preload")) {
			preloadedRightspots.putAll(mPreloadedRightspots);
		} else {
			JSONArray preloadRightspots = response.getJSONArray("preload");
			setPreloadRightspots(preloadedRightspots, preloadRightspots);
		}

		// Newly-ready rightspots are also preloaded:
		if (!response.isNull("ready")) {
			JSONArray readyRightspots = response.getJSONArray("ready");
			setPreloadRightspots(preloadedRightspots, readyRightspots);
		}

		final Map<String, Bundle> readyRightspots = new HashMap<String, Bundle>();
		if (!response.isNull("ready")) {
			JSONArray readyArray = response.getJSONArray("ready");
			// Only ready names that made it into the preloaded map become ready. A ready name
			// whose zip failed to extract is left out.
			setReadyRightspots(preloadedRightspots, readyRightspots, readyArray);
		}

		// Seconds until the next sync. Without it mSyncInterval becomes SYNC_STOP, and no further
		// sync runs until syncNow.
		if (!response.isNull("interval")) {
			mSyncInterval.set(response.getInt("interval"));
		} else
			mSyncInterval.set(SYNC_STOP);

		// Notify listeners on the main thread:
		mHandler.post(new Runnable() {
			// Swapping both maps in one posted task means code on the mHandler thread never sees a
			// new ready map with an old preloaded map.
			public void run() {
	        	mPreloadedRightspots = preloadedRightspots;
	        	mReadyRightspots = readyRightspots;
	        	Set<String> keys = mPreloadedRightspots.keySet();
	        	String keysArray[] = new String[keys.size()];
				notifyListeners(EventId.EVENT_PRELOADED_RIGHTSPOTS, keys.toArray(keysArray));
		    }
			});
	}

	/**
	 * The first entry with a given name wins, and later duplicates are ignored. A missing "config"
	 * becomes "". An entry that throws, for example one with no "url", is skipped and the rest are
	 * still processed.
	 */
	private void setPreloadRightspots(Map<String, Bundle> preloadedRightspots, JSONArray rightspots) {
		for (int i = 0; i < rightspots.length(); i++) {
			try {
				JSONObject rightspotDescription = rightspots.getJSONObject(i);
				String rightspotName = rightspotDescription.getString("name");
				if (!preloadedRightspots.containsKey(rightspotName)){
					JSONObject configObject = rightspotDescription.optJSONObject("config");
					String configString = configObject == null ? "" : configObject.toString();

					String url = rightspotDescription.getString("url");
					if (url.endsWith(".zip")) {
						url = handleZip(preloadedRightspots, rightspotName, url);
						if (null == url)
							continue; // Error extracting the ZIP.
					} // Handle ZIP

					Bundle bundle = new Bundle(url, configString);
					preloadedRightspots.put(rightspotName, bundle);
					whine("Rightspot preloaded: " + rightspotName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A ready name that is not in the preloaded map is only logged, so the ready map never points
	 * at a bundle that is not preloaded.
	 */
	private void setReadyRightspots(Map<String, Bundle> preloadedRightspots, Map<String, Bundle> readyRightspots, JSONArray rightspots) {
		for (int i = 0; i < rightspots.length(); i++) {
			try {
				JSONObject rightspotDescription = rightspots.getJSONObject(i);
				String rightspotName = rightspotDescription.getString("name");
				if (preloadedRightspots.containsKey(rightspotName)) {
					readyRightspots.put(rightspotName, preloadedRightspots.get(rightspotName));
					whine("Rightspot ready: " + rightspotName);
				} else {
					whine(Log.WARN, "Rightspot \"" + rightspotName + "\" ready but not preloaded?");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Body of the sync POST. getBytes uses the platform default charset, and the Content-Length in
	 * sync is taken from this byte count.
	 */
	private byte[] getSyncRequest(JSONArray events) throws JSONException {
		JSONObject post = new JSONObject();
		post.put("key", mAppKey);
		post.put("udid", mUserId);
		post.put("appid", mAppId);
		post.put("sdk_version", getVersionString());
		post.put("date", Events.getTimestamp());
		post.put("type", "sync");
		post.put("events", events);
		return post.toString().getBytes();
	}

	private String slurp(InputStream stream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(stream), BUFFER_SIZE);
		StringBuilder sb = new StringBuilder();
		for (String line; (line = in.readLine()) != null; ) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Returns the name of the first account of type "com.google". Failing that, it returns the
	 * first account of any type, and with no accounts it returns ANDROID_ID.
	 */
	private String getUserId() {
		AccountManager acm =
				(AccountManager)mContext.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = acm.getAccounts();
		for (Account account : accounts) {
			if (account.type.equalsIgnoreCase("com.google")) {
				return account.name;
			}
		}
		if (accounts.length > 0)
			return accounts[0].name;

		return getDeviceName();
	}

	private String getDeviceName() {
		// Reads Settings.Secure's "android_id" value for this app's context.
		return Settings.Secure.getString( mContext.getContentResolver(), "android_id");
	}

	class DeviceDimensions {
		public float width;
		public float height;
		public float scale;
	}

	/**
	 * Divides pixels by density. Example: 1080 x 1920 px at density 3.0 gives width 360, height
	 * 640 and scale 3.0.
	 */
	private DeviceDimensions getDeviceDimensions() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		DeviceDimensions dd = new DeviceDimensions();
		dd.scale = dm.density;
		dd.width = dm.widthPixels/dm.density;
		dd.height = dm.heightPixels/dm.density;
		return dd;
	}

	private String getBundleVersion() {
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to "unknown" when the package lookup fails. The run event then reports
			// that string as bundle_version.
			return "unknown";
		}
	}
	
	/**
	 * A URL to load plus a config JSON string. The config is "" for server bundles that have none.
	 */
	private class Bundle {
		public Bundle(String url, String config) {
			this.url = url;
			this.config = config;
		}
		public String url;
		public String config;
	}

    // Handle a rightspot served from a ZIP. In case of error, removes the
    // rightspot from the preloadedRightspots map and returns null.  Otherwise,
    // returns the URL of the start page.
	private String handleZip(Map<String, Bundle> preloadedRightspots, String rightspotName, String url) throws MalformedURLException {
		// Built before any file work, so a malformed URL throws to setPreloadRightspots, which
		// skips the entry.
		URL zipLocation = new URL(url);
		// Example: rightspot "sale" with a URL ending in /promo.zip maps to
		// <cacheDir>/com.tordenor.kudoskit/sale/promo.
		String zipDirectory = getZipDirectory(rightspotName, bundleNameFromURL(url));
		// Names or URL parts containing ".." could point outside the cache. Such a bundle is
		// dropped before any directory is created.
		if (!isInsideBundleCache(zipDirectory)) {
			whine(Log.WARN, "Bundle directory outside cache for rightspot: " + rightspotName);
			preloadedRightspots.remove(rightspotName);
			return null;
		}
		File f = new File(zipDirectory);
		// The directory's modification time tells whether the ZIP changed since it was extracted.
		try {
			// Read before mkdirs. For a directory that does not exist yet it is 0, and
			// HttpURLConnection sends no If-Modified-Since header when the value is 0, so the
			// first download is unconditional.
			long mtime = f.lastModified();
			f.mkdirs();
			String fileName = extractZip(mtime, zipLocation, zipDirectory); // index.html or other html
			// A bundle with no HTML page returns null and is skipped. Its extracted directory is
			// kept.
			if (null == fileName)
				return null;
			else
				return "file://" + zipDirectory + File.separatorChar + fileName;
		} catch (Exception e) { // Can't download or extract ZIP.
			preloadedRightspots.remove(rightspotName);
			// Deleting the directory resets its modification time, so the next sync downloads the
			// zip in full.
			deleteFile(f);
			e.printStackTrace();
		}
		return null;
	}

	// Tells whether a bundle directory lies below the kudoskit cache directory.
	private boolean isInsideBundleCache(String directory) {
		try {
			String basePath = new File(mContext.getCacheDir(), "com.tordenor.kudoskit").getCanonicalPath();
			String dirPath = new File(directory).getCanonicalPath();
			// The trailing separator keeps a sibling such as "com.tordenor.kudoskitX" from
			// matching. The cache root itself is also rejected.
			return dirPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    // Get the directory that should contain all cached assets for a given rightspot
	private String getZipDirectory(String rightspotName) {
		// For example <cacheDir>/com.tordenor.kudoskit/<rightspotName>.
		return mContext.getCacheDir().getPath() + File.separatorChar
				+ "com.tordenor.kudoskit" + File.separatorChar + rightspotName;
	}

	// Get the directory that should contain all cached assets for a given bundle
	private String getZipDirectory(String rightspotName, String bundleName) {
		// bundleName is null when the URL has no '/'
		return bundleName == null ? getZipDirectory(rightspotName) : getZipDirectory(rightspotName) + File.separatorChar + bundleName;
	}

	/**
	 * Example: a URL ending in "/promo.zip" gives "promo". The last four characters are removed
	 * without checking, so callers must only pass URLs ending in ".zip".
	 */
	private String bundleNameFromURL(String url) {
		int p = url.lastIndexOf('/');
		if (p == -1)
			return null; // Malformed URL
		// Assume ".zip" still at the end:
		return url.substring(p + 1, url.length() - 4);
	}
	
	/**
	 * A 304 reply reuses the files already extracted. A 200 reply extracts over them. Any other
	 * code throws, so handleZip deletes the directory.
	 */
	private String extractZip(long mtime, URL zipLocation, String zipDirectory) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) zipLocation.openConnection();
		try {
			conn.setIfModifiedSince(mtime); // Will result in 304 if unchanged
			conn.connect();
			int code = conn.getResponseCode();

			if (HttpURLConnection.HTTP_NOT_MODIFIED == code) {
				return scanIndexHtml(zipDirectory);
			} else if (HttpURLConnection.HTTP_OK != code) {
				throw new RuntimeException("HTTP error when retrieving ZIP");
			}

			whine("Extracting bundle zip to " + zipDirectory);

			InputStream bs = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
			try {
				extractZipAux(bs, zipDirectory);
			}
			finally {
				bs.close();
			}

			long lastmodified = conn.getLastModified();
			// 0 means the server sent no Last-Modified. The directory then keeps its extraction
			// time, which the next request uses as its If-Modified-Since value.
			if (0 != lastmodified) { // Used as the if-modified-since time of the next download
				File f = new File(zipDirectory);
				f.setLastModified(lastmodified);
			}

			return scanIndexHtml(zipDirectory); // index.html or other html
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Writes each entry under zipDirectory. Directories are created as they appear, and file
	 * entries are written to the same path the canonical check accepted.
	 */
	private void extractZipAux(InputStream zipStream, String zipDirectory) throws IOException {
		ZipInputStream zin = new ZipInputStream(zipStream);
		try {
			ZipEntry ze = null;
			String basePath = new File(zipDirectory).getCanonicalPath();

			while ((ze = zin.getNextEntry()) != null) {
				try {
				// Entries must stay inside the bundle directory.
				String entryPath = new File(zipDirectory, ze.getName()).getCanonicalPath();
				// An entry name such as "../x" resolves outside the base path, so extraction stops
				// with an IOException.
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
					throw new IOException("Zip entry outside bundle directory: " + ze.getName());
				if (ze.isDirectory()) {
					File f = new File(zipDirectory + File.separatorChar + ze.getName());
					f.mkdirs();
				} else {
					FileOutputStream out = new FileOutputStream(zipDirectory + File.separatorChar + ze.getName());
					try {
						CheckedInputStream cin = new CheckedInputStream(zin, new CRC32());
						copyStream(cin, out);
						// A CRC of -1 means the entry header gave none, so the check is skipped.
						if (ze.getCrc() != -1 && cin.getChecksum().getValue() != ze.getCrc())
							throw new RuntimeException("Bad checksum for " + ze.getName());
					}
					finally {
						out.close();
					}
				}
				} finally {
					// Closing each entry in finally positions the stream for getNextEntry, even
					// after a failed entry.
					zin.closeEntry();
				}
			}
		}
		finally {
			zin.close();
		}
	}

	/**
	 * Copies until end of stream and leaves both streams open for the caller.
	 */
	static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte buf[] = new byte[BUFFER_SIZE];
		for (int c = is.read(buf); c != -1; c = is.read(buf))
			os.write(buf, 0, c);
	}

	// We need to know what HTML file to serve in the browser, this will be
	// index.html if available, otherwise some other HTML file if available.
	private String scanIndexHtml(String bundleDirectory) {
		// Looks only at the top level of the directory. Example: files a.html and promo.html with
		// no index.html give "a.html"; two names of equal length keep whichever listFiles returns
		// first.
		String fileName = null;
		File d = new File(bundleDirectory);
		for (File f : d.listFiles()) {
			if (f.getName().equals("index.html"))
				fileName = f.getName(); // Can't be any better than index.html.
			else if (f.getName().endsWith(".html")) {
				if (null == fileName)
					fileName = f.getName();
				else if (!fileName.equals("index.html") && f.getName().length() < fileName.length()) // Prefer the shortest name (if no index.html yet).
					fileName = f.getName();
			}
		}

		if (null == fileName)
			whine(Log.WARN, "Bundle without index html in " + bundleDirectory);

		return fileName;
	}

	// Deletes a file, or a directory with all files and subdirectories under it.
	private static void deleteFile(File file) {
		// Files inside a directory are deleted first, because File.delete fails on a directory
		// that is not empty.
		if (file.isDirectory())
			for (File f : file.listFiles())
				deleteFile(f);

		file.delete();
	}
	
	/**
	 * Runs on the caller's thread. Sync and item notices are posted through mHandler, but
	 * EVENT_PURCHASE_SUCCESS is sent directly from onPurchase, on the thread InApps uses for
	 * callbacks.
	 */
	protected void notifyListeners(EventId event, Object arg) {
		whine("Event " + event.toString());
		for (Listener listener : mListeners)
			listener.onKudosKitEvent(event, arg);
	}

	protected boolean notifyRightspotCommand(String cmd, String arg1) {
		whine("Rightspot command " + cmd);
		boolean handled = false;
		for (Listener listener : mListeners)
			handled |= listener.rightspotCommand(cmd, arg1);
		return handled;
	}

	// In-apps:

	private void setupInapps(ArrayList<String> skus) {
		// An empty sku list selects NullInApps; any sku selects BasicInApps.
		if (skus.isEmpty())
			mInapps = new NullInApps();
		else
			mInapps = new BasicInApps(mContext, mAppId);

		mInapps.bind();
		
		mInapps.addListener(new InApps.Listener() {

			// A "success" purchase queues an event with price and currency and notifies listeners.
			// Any other event name is queued with only its name and sku.
			@Override public void onPurchase(String event, String sku) {
				if (event.equals("success")) {
					whine("Successful purchase for " + sku);

					String priceString = null, currencyCode = null;
					// getItem reads mItems, which stays null until onConnected has run the query.
					InApps.Item priceInfo = getItem(sku);
					if (priceInfo == null) {
						whine(Log.WARN, "Can't find item in kudosKit inapps.");
					} else {
						priceString = formatPrice(priceInfo.priceAmountMicros);
						currencyCode = priceInfo.priceCurrencyCode;
					}

					purchaseSuccessEvent(sku, priceString, currencyCode);
					notifyListeners(EventId.EVENT_PURCHASE_SUCCESS, sku);
				} else {
					purchaseEvent(event, sku);
				}

				// Send the queued events (including the purchase one) right away:
				syncNow();
			}

			@Override public void onConnected() {
                // The query results replace mItems. The warning fires when fewer or more items
                // come back than skus were requested.
                mItems = mInapps.query(skus);
                if (mItems.size() != skus.size())
                    whine(Log.WARN, "Couldn't query all kudosKit product IDs");
                validInappsEvent(mItems);
				mHandler.post(new Runnable() {
						public void run() {
					    	notifyListeners(EventId.EVENT_INAPP_ITEMS, null);
					    }
						});
			}
		});
	}

	protected InApps getInApps() {
		return mInapps;
	}

	// Get a list of in-apps
	protected List<InApps.Item> getInappItems() {
		return mItems;
	}

	// Given an item's name, return the item itself
	protected InApps.Item getItem(String sku) {
		// Linear search that returns the first item whose sku matches, or null.
		for (InApps.Item item: mItems)
			if (sku.equals(item.sku))
				return item;
		return null;
	}

	protected String getAppId() {
		return mAppId;
	}

	private void setInternalBundleName(String url, String name) {
		// The built-in bundles are extracted to fixed paths, so repeated calls overwrite the same
		// key.
		mInternalBundles.put(url, name); // Never needs to be removed
	}

	protected String getInternalBundleName(String url) {
		return mInternalBundles.get(url);
	}

    /*
     * Convert the price in micros (millionth of a unit, so $1 is 1M micros) to
     * Something nicer, like "2.99" for priceAmountMicros=2990000 (note the rounding down)
     */
	@SuppressLint("DefaultLocale")
	protected static String formatPrice(String priceAmountMicros) {
		// Throws NumberFormatException for text that is not a whole number. Example: 2990000 gives
		// 2 units and 990000/10000 = 99 cents.
		long price = Long.parseLong(priceAmountMicros);
		// Cents are truncated, not rounded: "1234567" gives "1.23".
		return String.format("%d.%02d", price/MILLION, (price%MILLION)/(MILLION/100));
	}

	/**
	 * True only when there is an active network that reports itself connected. sync checks this
	 * before sending anything.
	 */
	protected boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(null != activeNetwork && activeNetwork.isConnected())
			return true;
		return false;
	}

	/**
	 * Listener methods are called with the arguments listed at EventId. rightspotCommand returns
	 * whether the listener handled the command, and notifyRightspotCommand combines those answers.
	 */
	public interface Listener {
		void onKudosKitEvent(EventId eventId, Object arg); // e.g. rightspot has been activated
		boolean rightspotCommand(String cmd, String arg1);
	}
}
