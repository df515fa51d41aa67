/*
 * Robolectric tests build MainActivity through a controller and call the delegate's game methods.
 * The Events shadow captures analytics calls, and the Remote shadow overrides chosen remote config
 * keys. Each test starts with empty captures and DEBUG off. returningUser sets the compliance flag
 * and reruns App.onCreate so the SDKs start before the activity exists. Results are read from
 * views, preferences, shadow dialogs and activities, and the log lines that Tracking, UMGameAgent
 * and UnityPlayer write.
 */
package com.evlaza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import base.lib.app.config.AppConfig;
import base.lib.app.util.AppPrefs;
import base.lib.app.util.prefs.GamePrefs;

import com.bytedance.sdk.openadsdk.AdNetwork;
import com.umeng.analytics.MobclickAgent;
import com.umeng.cconfig.UMRemoteConfig;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Events.class, MainActivityTest.Remote.class})
public class MainActivityTest {
    /** Events sent: a name, then its parameters or null. */
    @Implements(MobclickAgent.class)
    public static class Events {
        /**
         * Static, so clear() empties it before each test; every call adds two entries, keeping
         * names and parameters paired in order.
         */
        static final List<Object> sent = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String name) {
            // A null entry keeps the name, parameters pairing when there are no parameters.
            Collections.addAll(sent, name, null);
        }

        @Implementation
        protected static void onEvent(Context context, String name, Map<String, String> params) {
            Collections.addAll(sent, name, params);
        }
    }

    /** Remote values a test sets, else the app's defaults. */
    @Implements(UMRemoteConfig.class)
    public static class Remote {
        static final Map<String, String> values = new HashMap<>();
        /**
         * Robolectric injects the real UMRemoteConfig that this shadow is attached to.
         */
        @RealObject UMRemoteConfig real;

        @Implementation
        protected String getConfigValue(String key) {
            // Keys not in values reach the real method through the Direct reflector, which runs
            // the original code without re-entering this shadow.
            return values.containsKey(key) ? values.get(key) : reflector(Direct.class, real).getConfigValue(key);
        }

        @ForType(UMRemoteConfig.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            String getConfigValue(String key);
        }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void clear() {
        Events.sent.clear();
        Remote.values.clear();
        // One test sets this static flag, so it is reset to keep the others reading plain keys.
        AppConfig.DEBUG = false;
    }

    private UnityPlayerDelegate start() {
        // setup() runs create, start, postCreate, resume and visible, so the delegate has seen
        // onCreate, onStart and onResume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get().delegate;
    }

    private UnityPlayerDelegate returningUser() {
        // commit() writes synchronously, so App.onCreate reads the flag straight away.
        AppPrefs.get().edit().putBoolean("compliance_check", true).commit();
        // onCreate plants a new DebugTree on each run; uprooting first keeps messages from being
        // logged twice.
        Timber.uprootAll();
        // Rerunning onCreate with the flag set calls initSdks, as a returning user's launch would.
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }

    private static void answerConsent(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what is already queued on the paused main looper, such as the dialog's work after
        // the click.
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs each task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean askedPhonePermission() {
        // Each start() builds a new activity, so only a request from the latest launch counts.
        return shadowOf(controller.get()).getLastRequestedPermission() != null;
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // The newest message for the tag, or null when the tag never logged.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void firstLaunchShowsOverlayOnceAndConsentDialog() {
        UnityPlayerDelegate delegate = start();
        // A stop and restart must not add a second overlay: content holds the game view plus one
        // child.
        controller.stop().start();
        assertEquals(2, ((FrameLayout) controller.get().findViewById(android.R.id.content)).getChildCount());
        // No answer has been given yet, so the mrec toggle below is expected to add no view.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        delegate.gameToggleMrec("{\"channel\":\"m\",\"status\":1}");
        assertEquals(0, delegate.mrecContainer.getChildCount());
    }

    @Test
    public void agreeStartsSdksAndAds() {
        UnityPlayerDelegate delegate = start();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppPrefs.get().getBoolean("compliance_check", false));
        // With no override, the value comes from the bundled defaults, which shows that remote
        // config started after agreeing.
        assertEquals("1", delegate.gameObtainRemoteConfig("remote_unity_show_banner"));
        assertEquals(1, delegate.bannerContainer.getChildCount());
    }

    @Test
    public void disagreeFinishes() {
        start();
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void returningUserGetsAdsAndSplashUntilTimeout() {
        UnityPlayerDelegate delegate = returningUser();
        // The flag was already set, so no consent dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, delegate.bannerContainer.getChildCount());
        assertEquals(View.VISIBLE, delegate.bottomLogo.getVisibility());
        controller.pause();
        // While paused, even 5000 ms must leave the splash on screen, because the countdown is
        // held.
        idle(5000);
        assertEquals(View.VISIBLE, delegate.splashLayout.getVisibility());
        controller.resume();
        // After resuming, the time left runs out within 3000 ms, and the splash is removed and
        // hidden.
        idle(3000);
        assertEquals(0, delegate.splashContainer.getChildCount());
        assertEquals(View.GONE, delegate.splashLayout.getVisibility());
    }

    @Test
    public void remoteZeroShowsNoSplashNorBanner() {
        // Both switches are set to "0" before the activity is built.
        Remote.values.put("remote_unity_show_splash", "0");
        Remote.values.put("remote_unity_show_banner", "0");
        UnityPlayerDelegate delegate = returningUser();
        assertEquals(View.GONE, delegate.splashLayout.getVisibility());
        assertEquals(0, delegate.bannerContainer.getChildCount());
    }

    @Test
    public void phonePermissionAskedTwiceAtMostAndNotWithinThreeDays() {
        // Runs as API 28; the finally restores 35 for the last check and for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            returningUser();
            assertEquals(1024, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
            // The number of asks lives in app prefs, while the time of the last ask lives in game
            // prefs.
            assertEquals(1, AppPrefs.get().getInt("user_request_phone_permission", 0));
            start();
            // The last ask was moments ago, so a launch within three days asks nothing.
            assertFalse(askedPhonePermission());
            long fourDaysAgo = System.currentTimeMillis() - Duration.ofDays(4).toMillis();
            // Moving the last ask four days back puts it past the three-day gap, so a second ask
            // is allowed.
            GamePrefs.get().edit().putLong("user_request_phone_permission_interval", fourDaysAgo).commit();
            start();
            assertTrue(askedPhonePermission());
            GamePrefs.get().edit().putLong("user_request_phone_permission_interval", fourDaysAgo).commit();
            start();
            // The gap has passed again, but two asks have already been made, so no third one
            // comes.
            assertFalse(askedPhonePermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        returningUser();
        // At API 35 no phone permission request is expected at all.
        assertFalse(askedPhonePermission());
    }

    @Test
    public void levelsSendMilestonesOnceAndStoreHighest() {
        UnityPlayerDelegate delegate = start();
        delegate.gameCompleteLevel(1);
        // A first completion of level 1 sends event_2 and stores 1 as the highest level.
        assertEquals("setEvent event_2", lastLog("Tracking"));
        assertEquals(1, GamePrefs.get().getInt("pref_finished_max_level", 0));
        delegate.gameCompleteLevel(1);
        // Repeating level 1 sends event_1; level 5 then sends event_3 and becomes the highest, and
        // level 3, below it, sends event_1.
        assertEquals("setEvent event_1", lastLog("Tracking"));
        delegate.gameCompleteLevel(5);
        assertEquals("setEvent event_3", lastLog("Tracking"));
        delegate.gameCompleteLevel(3);
        assertEquals("setEvent event_1", lastLog("Tracking"));
        delegate.gameEnterLevel(6);
        assertEquals("startLevel 6", lastLog("UMGameAgent"));
        delegate.gameExitLevel(6);
        // Exiting a level is logged as failLevel, not finishLevel.
        assertEquals("failLevel 6", lastLog("UMGameAgent"));
    }

    @Test
    public void fullScreenAdsOnlyBetweenAdStartAndDestroy() {
        // Without consent the SDKs never started, so a reward request sends nothing to Unity.
        start().gameShowRewardVideoAd("{\"channel\":\"c1\"}");
        assertNull(lastLog("Unity"));
        UnityPlayerDelegate delegate = returningUser();
        // Drops the events from startup, so only the interstitial's show event remains.
        Events.sent.clear();
        delegate.gameShowInterstitialAd("{\"channel\":\"i1\"}");
        // The interstitial listener has no Consumer, hence the interstitial event name with its
        // channel.
        assertEquals(Arrays.asList("custom_ad_interstitial_show", Map.of("channel", "i1")), Events.sent);
        delegate.gameShowRewardVideoAd("{\"channel\":\"c1\"}");
        // AdNetwork.play calls onShow, onReward and onClose in turn, so status 1 comes back.
        assertEquals("EvlaZaSystem.NativeShowRewardVideoAd({\"channel\":\"c1\",\"status\":1})", lastLog("Unity"));
        // Stopping the network directly makes the next play fail through onError, which gives
        // status 0.
        AdNetwork.stop();
        delegate.gameShowRewardVideoAd("{\"channel\":\"c2\"}");
        assertEquals("EvlaZaSystem.NativeShowRewardVideoAd({\"channel\":\"c2\",\"status\":0})", lastLog("Unity"));
        controller.destroy();
        delegate.gameShowRewardVideoAd("{\"channel\":\"c3\"}");
        // After destroy, requests are expected to be ignored: the last Unity message still names
        // c2, and the banner is gone.
        assertTrue(lastLog("Unity").contains("c2"));
        assertEquals(0, delegate.bannerContainer.getChildCount());
    }

    @Test
    public void bannerAndMrecLoadOnceAndHide() {
        UnityPlayerDelegate delegate = returningUser();
        delegate.gameToggleBanner("{\"channel\":\"b\",\"status\":1}");
        delegate.gameToggleMrec("{\"channel\":\"m\",\"status\":1}");
        // A second toggle on must not load another view, so each container keeps one child.
        delegate.gameToggleMrec("{\"channel\":\"m\",\"status\":1}");
        assertEquals(1, delegate.bannerContainer.getChildCount());
        assertEquals(1, delegate.mrecContainer.getChildCount());
        delegate.gameToggleBanner("{\"channel\":\"b\",\"status\":0}");
        delegate.gameToggleMrec("{\"channel\":\"m\",\"status\":0}");
        // Hiding sets GONE and keeps the loaded view.
        assertEquals(View.GONE, delegate.bannerContainer.getVisibility());
        assertEquals(View.GONE, delegate.mrecContainer.getVisibility());
    }

    @Test
    public void nativeAdAtPositionOrHidden() {
        UnityPlayerDelegate delegate = returningUser();
        delegate.gameToggleNativeAd("{\"status\":1,\"position\":0.25}");
        assertEquals(1, delegate.nativeAdContainer.getChildCount());
        int height = controller.get().getResources().getDisplayMetrics().heightPixels;
        // Position 0.25 becomes a top margin of a quarter of the screen height: a screen 2000 px
        // tall gives 500.
        assertEquals(height / 4, ((RelativeLayout.LayoutParams) delegate.nativeAdContainer.getLayoutParams()).topMargin);
        delegate.gameToggleNativeAd("{\"status\":0}");
        // The native slot hides as INVISIBLE, unlike banner and mrec, which go GONE.
        assertEquals(View.INVISIBLE, delegate.nativeAdContainer.getVisibility());
    }

    @Test
    public void remoteTwoCrossPromotesAnAppNotInstalled() {
        // Value 2 of the mrec switch makes the native slot show a cross-install button when an app
        // qualifies.
        Remote.values.put("remote_unity_show_mrec", "2");
        // App.initSdks copies this list into game prefs during returningUser.
        Remote.values.put("remote_cross_install_app", "[{\"androidPackageId\":\"a.in\"},{\"androidPackageId\":\"b.out\"}]");
        UnityPlayerDelegate delegate = returningUser();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "a.in";
        // Only a.in is installed, so the button must open the store page for b.out, the one app
        // not installed.
        shadowOf(controller.get().getPackageManager()).installPackage(installed);
        delegate.gameToggleNativeAd("{\"status\":1}");
        delegate.nativeAdContainer.getChildAt(0).performClick();
        assertEquals("market://details?id=b.out", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        installed.packageName = "b.out";
        // Reusing the PackageInfo registers b.out as well, so with both installed a regular native
        // ad appears instead of a button.
        shadowOf(controller.get().getPackageManager()).installPackage(installed);
        delegate.gameToggleNativeAd("{\"status\":1}");
        assertFalse(delegate.nativeAdContainer.getChildAt(0) instanceof Button);
        // With no stored list, the slot also shows the native ad.
        GamePrefs.get().edit().remove("pref_cross_install_app").commit();
        delegate.gameToggleNativeAd("{\"status\":1}");
        assertFalse(delegate.nativeAdContainer.getChildAt(0) instanceof Button);
        Remote.values.put("remote_unity_show_mrec", "0");
        delegate.gameToggleNativeAd("{\"status\":1}");
        // Switch 0 leaves the native container empty.
        assertEquals(0, delegate.nativeAdContainer.getChildCount());
    }

    @Test
    public void vibratesForGivenTime() {
        start().gameVibrator(50);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the requested duration.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void debugBuildReadsDebugKeys() {
        // Only the _debug key is set, so reading "0" shows that DEBUG appends the suffix.
        Remote.values.put("remote_unity_show_banner_debug", "0");
        AppConfig.DEBUG = true;
        assertEquals("0", start().gameObtainRemoteConfig("remote_unity_show_banner"));
    }

    @Test
    public void logEventKeepsStringsIntsAndDoubles() {
        UnityPlayerDelegate delegate = start();
        // Strings, ints and doubles are kept as text; the boolean, the object and 12345678901,
        // beyond the int maximum 2147483647, are dropped.
        delegate.gameLogEvent("e1", "{\"s\":\"x\",\"i\":2,\"d\":1.5,\"b\":true,\"o\":{},\"l\":12345678901}");
        delegate.gameLogEvent("e2", "undefined");
        delegate.gameLogEvent("e3", "{bad");
        // Input that isn't a JSON object, such as "undefined" or "{bad", sends the event with null
        // parameters.
        assertEquals(Arrays.asList("e1", Map.of("s", "x", "i", "2", "d", "1.5"), "e2", null, "e3", null), Events.sent);
    }
}
