/*
 * Shows a web page full screen in a WebView and turns text commands from the page's script into
 * native actions. onCreate reads a name, a URL and a JSON config from the intent extras. It picks
 * the orientation to request from the config, appends the URL-encoded config as a query parameter,
 * and registers with KudosKit and its InApps for events. Commands arrive off the main thread and
 * are posted to a main-thread Handler, which runs sharing intents, sounds, purchases, or forwards
 * the command to KudosKit listeners. Results go back to the page as "javascript:" URLs that call
 * AppreciateSDK_* functions, and every close passes through closeActivity, which reports the exit
 * and finishes after the fade.
 */
package com.tordenor.kudoskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity hosting a rightspot WebView.
 * 
 * The rightspot is loaded inside a WebView.
 */
public class RightspotActivity extends Activity implements KudosKit.Listener {

    /**
     * Intent extra keys read in onCreate; the config extra holds a JSON object whose
     * "orientations" array sets the requested orientation and which is also passed to the page as
     * the config query parameter.
     */
    public final static String RIGHTSPOT_NAME = "com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_NAME";
    public final static String RIGHTSPOT_URL = "com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_URL";
    public final static String RIGHTSPOT_CONFIG = "com.tordenor.kudoskit.RightspotActivity.RIGHTSPOT_CONFIG";

    /**
     * Name of the script object through which the page reaches RightspotWebInterface, as in
     * Appreciate.runCommand("close").
     */
    public final static String JAVASCRIPT_OBJECT_NAME = "Appreciate";

    /**
     * Features that informAboutMessage always lists and always marks as working, whatever KudosKit
     * reports.
     */
    public final static String[] ALWAYS_WORKING_FEATURES = {"facebook", "mail", "twitter"};

    /**
     * Link the facebook command shares when its argument is empty.
     */
    public final static String KUDOSKIT_URL_STRING = "http://kudos-kit.com/";

    /**
     * Set the max size of the cached files, in bytes.
     */
    private final static long MAX_CACHE_SIZE = 4 * 1024 * 1024;

    /**
     * Display time of each loading frame, in milliseconds.
     */
    private static final int LOADING_ANIMATION_FRAME_DURATION = 45;

    /**
     * Set on the first "open" command so that the start event, the enter notification and the web
     * view fade-in each happen once.
     */
    private boolean mOpened;
    private String mRightspotName;
    /**
     * URL as registered with KudosKit, without the config suffix; rightspotEvent uses it to look
     * up an internal bundle name.
     */
    private String mRightspotURL;

    /**
     * One player is reused for every sound and is reset before each new source.
     */
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    /**
     * mFade covers the whole frame, fading it in at creation and out on close; mWebFade shows only
     * the WebView, once the page sends "open", so the loading animation stays visible until then.
     */
    private FadeAnimation mFade;
    private FadeAnimation mWebFade;

    /**
     * Frames are added in makeLoadingAnimationView, and the animation is stopped on the first
     * "open".
     */
    private final AnimationDrawable mLoadingAnimation = new AnimationDrawable();

    private InApps mInapps;

    /**
     * Allows one purchase flow at a time; the buy command sets it and onActivityResult clears it.
     */
    private boolean mCurrentlyPurchasing = false;

    private WebView mWebView;

    /**
     * Names of commands that a KudosKit listener reported as handled; informAboutMessage reports
     * these as working features.
     */
    private final Set<String> mHandledCommands = new HashSet<String>();

    private FrameLayout mFrame;

    /**
     * Orientation measured at creation; it decides the requested orientation and the orientation
     * sent with the start event.
     */
    private int mScreenOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Intent intent = getIntent();

        final String rightspotName = intent.getExtras().getString(RIGHTSPOT_NAME);
        String rightspotUrl = intent.getExtras().getString(RIGHTSPOT_URL);
        final String rawConfig = intent.getExtras().getString(RIGHTSPOT_CONFIG);

        // Measured before any orientation is requested, so it reflects the device as the activity
        // opened.
        this.mScreenOrientation = this.getScreenOrientation();

        int orientation = this.orientationToRequest(rawConfig, this.mScreenOrientation);

        this.setRequestedOrientation(orientation);

        // encodeConfig returns null only when UTF-8 encoding fails, and then the page loads
        // without a config.
        final String encodedConfig = encodeConfig(rawConfig);
        if (encodedConfig != null) {
            rightspotUrl += "?config=" + encodedConfig;
        }

        this.mOpened = false;
        this.mRightspotName = rightspotName;
        this.mRightspotURL = intent.getExtras().getString(RIGHTSPOT_URL); // Without the config, as KudosKit registered it.

        this.mMediaPlayer = new MediaPlayer();
        this.mHandler = new Handler();

        this.mWebView = this.makeWebView(rightspotName, rightspotUrl);
        this.mInapps = KudosKit.instance().getInApps();
        // Maps purchase results to the page: an action of "success" calls
        // AppreciateSDK_OnBuy(true), and any other action calls it with false.
        this.mInapps.addListener(new InApps.Listener() {

            @Override
            public void onConnected() {
            }

            @Override
            public void onPurchase(final String action, final String sku) {
                if (action.equals("success")) {
                    informAboutBuy();
                } else {
                    informAboutNoBuy();
                }
            }

        });

        // Delivers EVENT_INAPP_ITEMS and EVENT_SYNC_EXIT to onKudosKitEvent; onDestroy removes
        // this listener.
        KudosKit.instance().addListener(this);

        final FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // The loading view is added first so that the WebView, added later, draws on top of it
        // once visible.
        frame.addView(this.makeLoadingAnimationView(), lp);
        frame.addView(this.mWebView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The FadeAnimation constructor makes its view INVISIBLE, so the frame and the WebView
        // both start hidden; only the frame is faded in here.
        this.mFade = this.makeFadeAnimation(frame);
        this.mWebFade = this.makeFadeAnimation(this.mWebView);

        this.mFrame = frame;

        this.setContentView(this.mFrame);
        this.mFade.fadeIn();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        KudosKit.instance().removeListener(this);

        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
        }

        if (this.mFrame != null) {
            this.mFrame.removeAllViews();
        }

        if (this.mWebView != null) {
            // Timers are resumed before destroy because pauseTimers affects every WebView in the
            // process, and a pause left by buy or lost focus would otherwise stay in place.
            this.mWebView.resumeTimers();
            this.mWebView.destroy();
            this.mWebView = null;
        }
    }


    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (this.mWebView != null) {
            // Page script timers stop while another window, such as a purchase screen, holds
            // focus.
            if (hasFocus) {
                this.mWebView.resumeTimers();
            } else {
                this.mWebView.pauseTimers();
            }
        }
    }


    @Override
    public void onBackPressed() {
        this.closeActivity();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // InApps gets the result first so that its onPurchase callback can report success or
        // failure to the page; then the timers paused by buy resume and a new buy is allowed.
        this.mInapps.gotPurchaseResult(requestCode, resultCode, data);
        if (this.mWebView != null) {
            this.mWebView.resumeTimers();
        }
        this.mCurrentlyPurchasing = false;

    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView makeWebView(final String rightspotName, final String rightspotUrl) {
        final WebView webview = new WebView(this);

        webview.getSettings().setJavaScriptEnabled(true);

        // Page resources are cached in the app's cache directory, capped at MAX_CACHE_SIZE bytes.
        webview.getSettings().setAppCachePath(this.getCacheDir().getPath());
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setAppCacheMaxSize(MAX_CACHE_SIZE);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webview.getSettings().setGeolocationEnabled(false);
        webview.getSettings().setSaveFormData(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // With false, only the in-memory cache is cleared, and files on disk stay.
            webview.clearCache(false);

        }

        // The interface is added before loadUrl so the Appreciate object exists from the page's
        // first script.
        webview.addJavascriptInterface(this.getClient(webview, rightspotName, rightspotUrl), JAVASCRIPT_OBJECT_NAME);
        webview.loadUrl(rightspotUrl);

        return webview;
    }


    private Object getClient(final WebView view, final String rightspotName, final String url) {
        final Activity thisActivity = this;
        final RightspotWebInterface client = new RightspotWebInterface();

        client.setOnCommandListener(new RightspotWebInterface.OnCommandListener() {
            @Override
            public void onCommand(final String name, final String arg) {
                // runCommand is invoked on a WebView background thread, so each command is posted
                // to the Handler created in onCreate, and views and the WebView are touched on the
                // main thread.
                RightspotActivity.this.mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Every "open" resends the in-app items and the message, but the start
                            // event, enter notification, fade-in and animation stop happen only on
                            // the first one.
                            if (name.equals("open")) {
                                informAboutInapps();
                                informAboutMessage();

                                if (!RightspotActivity.this.mOpened) {

                                    rightspotEvent("start");
                                    KudosKit.instance().notifyListeners(KudosKit.EventId.EVENT_RIGHTSPOT_ENTER, rightspotName);

                                    RightspotActivity.this.mWebFade.fadeIn();

                                    // The rightspot is shown, so the loading animation is no longer needed.
                                    RightspotActivity.this.mLoadingAnimation.stop();

                                    RightspotActivity.this.mOpened = true;
                                }

                            } else if (name.equals("close")) {
                                closeActivity();

                            } else if (name.equals("sound")) {
                                playSound(base(url) + arg);

                            } else if (name.equals("buy")) {
                                // Page timers pause until onActivityResult resumes them, and the
                                // attempt is recorded before the purchase flow starts.
                                if (!mCurrentlyPurchasing) {
                                    mCurrentlyPurchasing = true;
                                    view.pauseTimers();
                                    KudosKit.instance().purchaseEvent("attempt", arg);
                                    mInapps.purchase(thisActivity, arg, "mypayload");
                                } else {
                                    KudosKit.whine(Log.WARN, "Buy command without an argument");
                                }

                            } else if (name.equals("rate")) {
                                rate(KudosKit.instance().getAppId());
                                KudosKit.instance().shareEvent("rate");
                            } else if (name.equals("twitter") && !userFeature("twitter")) {
                                tweet(arg);
                                KudosKit.instance().shareEvent("twitter");
                            } else if (name.equals("facebook") && !userFeature("facebook")) {
                                facebookShare(arg.length() == 0 ? KUDOSKIT_URL_STRING : arg);
                                KudosKit.instance().shareEvent("facebook");
                            } else if (name.equals("openurl")) {
                                openurl(arg);
                                KudosKit.instance().shareEvent("openurl", arg);
                            } else if (name.equals("mail")) {
                                mail("", arg);
                                KudosKit.instance().shareEvent("mail");
                            } else {
                                // When a listener claims the command, its name is remembered and
                                // the message is resent, so the page sees it in working_features.
                                if (KudosKit.instance().notifyRightspotCommand(name, arg)) {
                                    mHandledCommands.add(name);
                                }
                                informAboutMessage();
                            }
                        } catch (final Exception e) {
                            // Any failure in a command is printed and dropped, so one bad command
                            // does not end the activity.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        return client;
    }


    private void playSound(final String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

        final String scheme = "file://";
        final String src = url.startsWith(scheme) ? url.substring(scheme.length()) : url;
        // reset returns the player to its idle state, so a new source can be set even while an
        // earlier sound is playing.
        this.mMediaPlayer.reset();
        this.mMediaPlayer.setDataSource(src);
        this.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        // Preparing happens in the background, and the listener above starts playback when it is
        // ready.
        this.mMediaPlayer.prepareAsync();

    }


    private void rate(final String packageName) throws UnsupportedEncodingException {
        final Intent intent = new Intent("android.intent.action.VIEW");
        final String encodedPackageName = URLEncoder.encode(packageName, "UTF-8");
        intent.setData(this.parseUri("market://details?id=" + encodedPackageName));
        startActivity(intent);

    }


    /**
     * True when KudosKit lists the feature; the command handler then skips its native handling.
     */
    private boolean userFeature(final String name) {
        return KudosKit.instance().getFeatures().contains(name);
    }


    /**
     * Searches the ACTION_SEND handlers for the com.facebook.katana package and targets that
     * activity directly; if there are several matches the last one wins, and if there are none the
     * web sharer is used.
     */
    private void facebookShare(final String link) throws UnsupportedEncodingException {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);

        ActivityInfo fb = null;
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo info : resolveInfos) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo.packageName.equals("com.facebook.katana")) {
                fb = activityInfo;
            }
        }

        if (fb == null) {
            this.facebookWebShare(link);
            return;
        }

        intent.setComponent(new ComponentName(fb.packageName, fb.name));
        startActivity(intent);
    }


    private void facebookWebShare(final String link) throws UnsupportedEncodingException {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final String encodedLink = URLEncoder.encode(link, "UTF-8");
        // The link goes URL-encoded in the sharer's u parameter.
        final Uri uri = this.parseUri("https://www.facebook.com/sharer/sharer.php?u=" + encodedLink);
        intent.setData(uri);
        startActivity(intent);
    }


    private void tweet(final String message) throws UnsupportedEncodingException {
        // The message is URL-encoded into the text parameter of a tweet web intent opened in a
        // viewer.
        final String url = "https://twitter.com/intent/tweet?source=webclient&text=";
        final String encodedMessage = URLEncoder.encode(message, "UTF-8");
        final Uri uri = this.parseUri(url + encodedMessage);

        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);

        startActivity(intent);
    }


    private void openurl(final String arg) {
        final Intent intent = new Intent("android.intent.action.VIEW");
        final Uri uri = this.parseUri(arg);
        intent.setData(uri);

        startActivity(intent);
    }


    /**
     * The rfc822 type limits the chooser to mail apps; the command always passes an empty subject.
     */
    private void mail(final String subject, final String body) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        startActivity(intent);
    }


    /**
     * Keeps everything up to and including the last '/'; a string with no '/' gives lastIndex -1
     * and so an empty result.
     */
    private String base(String url) {
        final int lastIndex = url.lastIndexOf('/');
        url = url.substring(0, lastIndex + 1);

        return url;
    }


    private Uri parseUri(final String s) {
        String fixedUrl = s.indexOf(':') == -1 ? "http://" + s : s;
        return Uri.parse(fixedUrl);
    }


    private void closeActivity() {
        // The exit notification and the stop event are sent before the fade, so they go out even
        // though finish comes later.
        KudosKit.instance().notifyListeners(KudosKit.EventId.EVENT_RIGHTSPOT_EXIT, this.mRightspotName);

        this.rightspotEvent("stop");
        this.mFade.fadeOut(this);
    }


    /**
     * This activity claims no commands, so returning false leaves handling to other listeners.
     */
    @Override
    public boolean rightspotCommand(final String command, final String arg) {
        return false;
    }


    @Override
    public void onKudosKitEvent(final KudosKit.EventId event, final Object arg) {
        // Refreshes the page when in-app items arrive or a sync ends; other events are ignored.
        switch (event) {
        case EVENT_INAPP_ITEMS:
            this.informAboutInapps();
            break;
        case EVENT_SYNC_EXIT:
            this.informAboutMessage();
            break;
        }
    }


    private void informAboutInapps() {
        final List<InApps.Item> inappItems = KudosKit.instance().getInappItems();

        // Until KudosKit has an item list, nothing is sent; the "open" command and
        // EVENT_INAPP_ITEMS both call this again.
        if (inappItems == null) {
            return;
        }

        final List<String> ids = new ArrayList<String>();
        final List<String> prices = new ArrayList<String>();

        // Builds two parallel arrays in the same order, giving e.g. AppreciateSDK_OnInApps(["a",
        // "b"], ["1", "2"]).
        for (final InApps.Item item : inappItems) {
            ids.add(item.sku);
            prices.add(item.price);
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("javascript:");
        sb.append("AppreciateSDK_OnInApps");
        sb.append("(");
        buildStringArray(sb, ids);
        sb.append(", ");
        buildStringArray(sb, prices);
        sb.append(")");

        if (this.mWebView != null) {
            this.mWebView.loadUrl(sb.toString());
        }
    }


    /**
     * Tells the page the purchase succeeded; informAboutNoBuy sends the same call with false.
     */
    private void informAboutBuy() {
        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("AppreciateSDK_OnBuy");
        sb.append("(");
        sb.append("true");
        sb.append(")");

        if (this.mWebView != null) {
            this.mWebView.loadUrl(sb.toString());
        }
    }


    private void informAboutNoBuy() {
        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("AppreciateSDK_OnBuy");
        sb.append("(");
        sb.append("false");
        sb.append(")");

        if (this.mWebView != null) {
            this.mWebView.loadUrl(sb.toString());
        }
    }


    /**
     * Each element is escaped and quoted by JSONObject.quote and separated by ", "; an empty list
     * gives "[]", and ["a","b"] gives ["a", "b"].
     */
    private static void buildStringArray(final StringBuilder sb, final List<String> list) {
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(JSONObject.quote(list.get(i)));
            if (i < list.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
    }


    private void informAboutMessage() {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("javascript:");
            sb.append("AppreciateSDK_OnMessage");
            sb.append("(");

            final JSONObject obj = new JSONObject();
            obj.put("version", KudosKit.instance().getVersionString());
            obj.put("key_valid", KudosKit.instance().isKeyValid());
            // A copy, so appending the always-working features does not change the list held by
            // KudosKit.
            final ArrayList<String> features = new ArrayList<String>(KudosKit.instance().getFeatures());
            // Maps each feature name to whether it is handled.
            final JSONObject workingFeatures = new JSONObject();
            for (String feature : features) {
                workingFeatures.put(feature, this.mHandledCommands.contains(feature));
            }
            // Always-working features are appended if absent and forced to true; e.g. features
            // ["rate"] with no handled commands gives features
            // ["rate","facebook","mail","twitter"] and only "rate" false.
            for (String feature : ALWAYS_WORKING_FEATURES) {
                if (features.indexOf(feature) == -1) {
                    features.add(feature);
                }
                workingFeatures.put(feature, true);
            }
            obj.put("features", new JSONArray(features));
            obj.put("working_features", workingFeatures);

            sb.append(obj.toString());
            sb.append(")");

            if (this.mWebView != null) {
                this.mWebView.loadUrl(sb.toString());
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }


    private static String encodeConfig(final String config) {
        try {
            final String result = URLEncoder.encode(config, "UTF-8");
            // URLEncoder turns spaces into '+', and a literal '+' is encoded as %2B, so this swap
            // turns only spaces into %20, e.g. "a b" becomes "a%20b".
            return result.replaceAll("\\+", "%20");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }


    private void rightspotEvent(final String action) {
        // A non-null internal bundle name for the registered URL marks the page as "internal" and
        // becomes its identifier; otherwise the page name is used with type "normal".
        final String internalName = KudosKit.instance().getInternalBundleName(this.mRightspotURL);
        final String rightspotType;
        final String rightspotIdentifier;
        if (internalName == null) {
            rightspotType = "normal";
            rightspotIdentifier = this.mRightspotName;
        } else {
            rightspotType = "internal";
            rightspotIdentifier = internalName;

        }

        String screenOrientation = null;
        // Orientation is sent only with "start"; for "stop", or for an orientation outside the
        // four cases, it stays null.
        if (action.equals("start")) {
            switch (this.mScreenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                screenOrientation = "landscape";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                screenOrientation = "portrait";
                break;
            }

        }

        KudosKit.instance().rightspotEvent(action, rightspotType, rightspotIdentifier, screenOrientation);
    }


    private View makeLoadingAnimationView() {
        final RelativeLayout rel = new RelativeLayout(this);

        final ImageView im = new ImageView(this);
        // setBackground exists only from Jelly Bean, so older versions use the older setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            im.setBackgroundDrawable(this.mLoadingAnimation);
        } else {
            im.setBackground(this.mLoadingAnimation);
        }
        // The ids let the text be placed BELOW the image in the RelativeLayout.
        im.setId(1);

        // Each frame is decoded from one byte array in LoadAnimationData.Piggy and shown for
        // LOADING_ANIMATION_FRAME_DURATION.
        for (int i = 0; i < LoadAnimationData.Piggy.length; ++i) {
            final InputStream is = new ByteArrayInputStream(LoadAnimationData.Piggy[i]);
            final Drawable d = Drawable.createFromStream(is, "loadanimation");
            this.mLoadingAnimation.addFrame(d, LOADING_ANIMATION_FRAME_DURATION);
        }

        this.mLoadingAnimation.setOneShot(false);
        // Start the animation from the view's message queue.
        im.post(new Runnable() {
            @Override
            public void run() {
                RightspotActivity.this.mLoadingAnimation.start();
            }
        });

        final RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rel.addView(im, lp1);

        final TextView tv = new TextView(this);
        tv.setId(2);
        tv.setText("one moment...");
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, im.getId());
        rel.addView(tv, lp);

        return rel;
    }


    private FadeAnimation makeFadeAnimation(final View view) {
        // ViewPropertyAnimator is used from Honeycomb MR1 on; older versions get the plain
        // FadeAnimation, which only toggles visibility and finishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return new HoneycombFadeAnimation(view);
        }
        return new FadeAnimation(view);
    }

    /**
     * Shows and hides without animation; fadeOut ends the activity immediately.
     */
    private class FadeAnimation {
        protected final View mView;


        public FadeAnimation(final View v) {
            this.mView = v;
            this.mView.setVisibility(View.INVISIBLE);
        }


        public void fadeIn() {
            this.mView.setVisibility(View.VISIBLE);
        }


        public void fadeOut(final Activity activity) {
            activity.finish();
        }
    }

    @SuppressLint("NewApi")
    private class HoneycombFadeAnimation extends FadeAnimation {

        private final static int FADE_IN_DURATION = 500;
        private final static int FADE_OUT_DURATION = FADE_IN_DURATION;


        public HoneycombFadeAnimation(final View v) {
            super(v);
            this.mView.setVisibility(View.INVISIBLE);
        }


        public void fadeIn() {
            // Alpha is set to 0 before the view becomes visible, so it does not flash at full
            // opacity.
            this.mView.setAlpha(0);
            this.mView.setVisibility(View.VISIBLE);
            // Clearing the listener drops any fade-out listener left on the view's animator, so a
            // fade-in cannot call finish.
            this.mView.animate().alpha(1).setDuration(FADE_IN_DURATION).setListener(null);
        }


        @Override
        public void fadeOut(final Activity activity) {
            // finish waits until the alpha reaches 0.
            this.mView.animate().alpha(0).setDuration(FADE_OUT_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            activity.finish();
                        }
                    });

        }
    }

    /**
     * Returns one of the four ActivityInfo screen orientations from the display rotation and the
     * current shape of the display.
     */
    private int getScreenOrientation() {
        final Display display = getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        final int[] orientations = new int[4];

        // Maps the rotation, combined with the current shape of the display,
        // to the orientation of the screen.
        orientations[0] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        orientations[1] = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        orientations[2] = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        orientations[3] = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

        // A rotation outside ROTATION_0..ROTATION_270 falls back to portrait.
        if (rotation < Surface.ROTATION_0 || rotation > Surface.ROTATION_270) {
            return orientations[Surface.ROTATION_0];
        }

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // 0 when the display is at least as tall as it is wide, 1 otherwise.
        final int naturality = displayMetrics.heightPixels >= displayMetrics.widthPixels ? 0 : 1;

        // Index is rotation ^ naturality ^ (rotation & 1); for example, rotation 1 on a wide
        // display gives 1^1^1 = 1 (landscape), on a tall display 1^0^1 = 0 (portrait), and
        // rotation 2 on a tall display gives 2 (reverse portrait).
        return orientations[rotation ^ naturality ^ (rotation & 1)];

    }


    /**
     * Chooses the orientation to request from the config's "orientations" array and the current
     * screen orientation.
     */
    private int orientationToRequest(final String rawConfig, final int screenOrientation) {
        try {

            final JSONObject jsonObject = new JSONObject(rawConfig);
            final JSONArray orientations = jsonObject.getJSONArray("orientations");

            int portraitOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int landscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            int orientationFlags = 0;

            // The orientations array can have contents "portrait", "landscape"
            // or both.

            for (int i = 0; i < orientations.length(); i++) {
                if (orientations.getString(i).equals("portrait")) {
                    // Bit 1 means portrait is allowed and bit 2 means landscape, so both give 3
                    // and neither gives 0.
                    orientationFlags |= 1;
                } else if (orientations.getString(i).equals("landscape")) {
                    orientationFlags |= 2;
                }
            }

            final int[] choices = new int[3];
            choices[0] = portraitOrientation;
            choices[1] = landscapeOrientation;
            choices[2] = screenOrientation;

            // Given the orientations we support (from the argument), and the
            // current orientation, find a requested orientation value
            // that expresses that context.
            final int[] orientations_map = new int[] {0, 2, 0, 2, 2, 1, 2, 2};

            // The low bit is 1 for the portrait constants (1 and 9) and 0 for the landscape ones
            // (0 and 8); e.g. landscape-only while in portrait gives index 5, map value 1, so
            // landscape is requested, while landscape-only in landscape gives index 4 and keeps
            // the current orientation.
            final int index = (orientationFlags << 1) | (screenOrientation & 1);
            return choices[orientations_map[index]];

        } catch (final JSONException e) {
        }
        // Reached when the config is not JSON or lacks "orientations": reverse portrait is kept if
        // current, and anything else becomes portrait.
        return screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

}
