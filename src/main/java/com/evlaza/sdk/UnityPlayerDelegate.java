/*
 * Connects a game running in this activity to ad, analytics, permission and vibration services.
 * onStart lays an overlay of banner, MREC, native-ad and splash containers over the activity
 * content and calls checkCompliance. If consent is already stored, ads start at once; otherwise a
 * ComplianceDialog decides, and refusing finishes the activity. Either path then goes through
 * requestPhonePermission into showSplashThenInit, which starts the SDKs and ads after a fresh
 * consent or shows a remotely enabled splash. The exported game* methods take JSON strings, most
 * ad calls do nothing until initAd sets adInitialized, and reward results go back through
 * UnitySendMessage.
 */
package com.evlaza.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import base.lib.app.config.AppConfig;
import base.lib.app.dialog.ComplianceDialog;
import base.lib.app.sdk.ad.listener.BannerAdListener;
import base.lib.app.sdk.ad.listener.CrossInstallAppListToken;
import base.lib.app.sdk.ad.listener.InterstitialAdListener;
import base.lib.app.sdk.ad.listener.MrecAdListener;
import base.lib.app.sdk.helper.SdkHelper;
import base.lib.app.util.AppPrefs;
import base.lib.app.util.RandomUtils;
import base.lib.app.util.prefs.GamePrefs;

import com.google.gson.Gson;
import com.evlaza.pangle.PangleAdManager;
import com.evlaza.provider.SplashProvider;
import com.evlaza.sdk.model.CrossInstallApp;
import com.evlaza.sdk.model.NativeAdInfo;
import com.evlaza.sdk.model.ShowVideo;
import com.evlaza.sdk.model.ToggleBanner;
import com.reyun.tracking.sdk.Tracking;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.cconfig.UMRemoteConfig;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;


public class UnityPlayerDelegate {
    /**
     * Set by onCreate and cleared by onDestroy; gameVibrator is the only method here that checks
     * it for null.
     */
    public Activity activity;
    /**
     * These views are null until onStart inflates the overlay and looks them up, so the show
     * methods need onStart to have run first.
     */
    public FrameLayout bannerContainer;
    public FrameLayout mrecContainer;
    public FrameLayout nativeAdContainer;
    public FrameLayout splashContainer;
    public View splashLayout;
    public View bottomLogo;
    /**
     * Set only by initAd and cleared by onDestroy; every ad-showing game* method returns early
     * while it is false.
     */
    public boolean adInitialized;
    /**
     * Set true only by onComplianceResult, not when consent is read from preferences, so
     * showSplashThenInit can tell a consent just given in this session from one stored earlier.
     */
    public boolean complianceChecked;
    /**
     * Looked up lazily by the first gameVibrator call and released in onDestroy.
     */
    public Vibrator vibrator;


    /**
     * Reports a reward-video result to the Unity object "EvlaZaSystem", echoing the request's
     * channel with 1 for success and 0 otherwise. success must be non-null because it is unboxed.
     */
    public static void notifyUnityRewardVideo(ShowVideo showVideo, Boolean success) throws Exception {
        String data = SdkHelper.getGson().toJson(new ShowVideo(showVideo.channel, success ? 1 : 0));
        Timber.d("native call unity,game object name is %s,method is %s,data is %s", "EvlaZaSystem", "NativeShowRewardVideoAd", data);
        UnityPlayer.UnitySendMessage("EvlaZaSystem", "NativeShowRewardVideoAd", data);
    }

    /**
     * Receives splash state changes from showSplashThenInit: DISPLAY reveals the bottom logo, and
     * any other state empties the splash container and hides the whole splash layout.
     */
    private void updateSplashVisibility(SplashProvider.SplashState state) {
        if (state == SplashProvider.SplashState.DISPLAY) {
            bottomLogo.setVisibility(View.VISIBLE);
        } else {
            splashContainer.removeAllViews();
            splashLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A result of 1 means consent was given; result is unboxed, so it must not be null. The flag
     * is written with commit so the next checkCompliance skips the dialog, and complianceChecked
     * makes showSplashThenInit start the SDKs and ads, since initAd was skipped on this path.
     */
    private void onComplianceResult(Integer result) {
        if (result == 1) {
            SharedPreferences.Editor editor = AppPrefs.get().edit();
            editor.putBoolean("compliance_check", true);
            editor.commit();
            complianceChecked = true;
            requestPhonePermission();
        } else {
            activity.finish();
        }
    }

    public void checkCompliance() {
        // This local shadows the field, which stays false on this path; that leaves
        // showSplashThenInit showing the splash instead of running initAd a second time.
        boolean complianceChecked = AppPrefs.get().getBoolean("compliance_check", false);
        if (complianceChecked) {
            initAd();
            requestPhonePermission();
        } else {
            Timber.d("checkCompliance show dialog");
            ComplianceDialog dialog = new ComplianceDialog();
            // The dialog reports its outcome through onComplianceResult, which either continues
            // startup or finishes the activity.
            dialog.onResult = this::onComplianceResult;
            dialog.show(activity.getFragmentManager(), "dialog");
        }
    }

    public final void applyBannerToggle(ToggleBanner toggleBanner) {
        Timber.d("android gameToggleBanner impl");

        // Any status other than 1 hides the container but keeps the loaded banner in it for a
        // later toggle.
        if (toggleBanner.status != 1) {
            bannerContainer.setVisibility(View.GONE);
            return;
        }

        String remoteValue = "";
        try {
            remoteValue = UMRemoteConfig.getInstance()
                    .getConfigValue(AppConfig.DEBUG ? "remote_unity_show_banner_debug" : "remote_unity_show_banner");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The banner shows only when the remote value is exactly 1; an empty value or a lookup
        // exception counts as off, and when off the container's visibility is left as it was.
        boolean enable = !TextUtils.isEmpty(remoteValue) && Integer.parseInt(remoteValue) == 1;

        if (enable) {
            bannerContainer.setVisibility(View.VISIBLE);
            // A new banner is requested only into an empty container, so repeated toggles reuse
            // the existing one while the path event is still logged each time.
            if (bannerContainer.getChildCount() == 0) {
                SdkHelper.logEvent("custom_ad_banner_path", toggleBanner.channel);
                PangleAdManager.showBanner(activity, bannerContainer, new BannerAdListener(toggleBanner.channel));
            } else {
                SdkHelper.logEvent("custom_ad_banner_path", toggleBanner.channel);
            }
        }
    }

    public final void requestPhonePermission() {
        // Ask at most twice, and not again while the previous request is still within the interval
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only API 23 to 28 reach the request; other versions go straight on to
            // showSplashThenInit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                SharedPreferences sp = AppPrefs.get();
                int requestCount = sp.getInt("user_request_phone_permission", 0);
                if (requestCount < 2) {
                    boolean interval = false;
                    // Three days is 259200 seconds, the window during which a previous request
                    // blocks a new one.
                    long duration = Duration.ofDays(3L).getSeconds();
                    long intervalTime = GamePrefs.get().getLong("user_request_phone_permission_interval", 0);
                    if (intervalTime != 0) {
                        ZonedDateTime requestDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(intervalTime), ZoneId.systemDefault());
                        ZonedDateTime currentDateTime = ZonedDateTime.now(ZoneId.systemDefault());
                        // Example: a request stored 1 day ago gives 86400 < 259200, so no new
                        // request; one 4 days ago gives 345600, so it asks again if the count is
                        // below 2. A stored time in the future fails isAfter and also lets it ask.
                        interval = currentDateTime.isAfter(requestDateTime) && ((currentDateTime.toEpochSecond() - requestDateTime.toEpochSecond()) < duration);
                    }
                    if (!interval) {
                        // The timestamp and the count are committed before the system dialog
                        // opens, so the attempt counts even if the activity stops before the user
                        // answers.
                        GamePrefs.get().edit().putLong("user_request_phone_permission_interval", Instant.now().toEpochMilli()).commit();
                        SharedPreferences.Editor editor = AppPrefs.get().edit();
                        editor.putInt("user_request_phone_permission", requestCount + 1);
                        editor.commit();
                        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1024);
                    }
                }
            }
        }
        // Runs whether or not permission was requested, keeping startup moving without waiting for
        // the permission result.
        showSplashThenInit();
    }

    public final void showSplashThenInit() {
        // True only right after the dialog was accepted; startup then initializes the SDKs and ads
        // and skips the splash.
        if (complianceChecked) {
            App.getInstance().initSdks();
            this.initAd();
            return;
        }
        String remoteValue = "";
        try {
            remoteValue = UMRemoteConfig.getInstance()
                    .getConfigValue(AppConfig.DEBUG ? "remote_unity_show_splash_debug" : "remote_unity_show_splash");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean enable = !TextUtils.isEmpty(remoteValue) && Integer.parseInt(remoteValue) == 1;
        if (enable) {
            splashLayout.setVisibility(View.VISIBLE);
            // The splash is shown only when the remote flag is exactly 1, and
            // updateSplashVisibility hides the layout again once the splash stops displaying.
            SplashProvider.showSplash(activity, splashContainer, 3000, null, this::updateSplashVisibility);
        }
    }

    // All exported api
    public void gameCompleteLevel(int levelId) {
        // event_1 fires on every completion, while milestone events fire only when the level beats
        // the stored maximum. Example: with max 4, finishing 5 fires event_3 and stores 5, and
        // replaying 5 fires nothing; finishing 7 from max 4 stores 7, so a later first clear of 5
        // never fires event_3.
        Timber.d("android gameCompleteLevel %s", levelId);
        Tracking.setEvent("event_1");
        UMGameAgent.finishLevel(String.valueOf(levelId));

        int maxLevel = GamePrefs.get().getInt("pref_finished_max_level", 0);
        if (levelId > maxLevel) {
            String platformLevel = null;
            switch (levelId) {
                case 1: platformLevel = "event_2"; break;
                case 5: platformLevel = "event_3"; break;
                case 10: platformLevel = "event_4"; break;
                case 50: platformLevel = "event_5"; break;
            }
            if (platformLevel != null) {
                Tracking.setEvent(platformLevel);
            }
            GamePrefs.get().edit().putInt("pref_finished_max_level", levelId).commit();
            UMGameAgent.setPlayerLevel(levelId);
        }
    }

    public void gameEnterLevel(int levelId) {
        Timber.d("android gameEnterLevel %s", levelId);
        UMGameAgent.startLevel(String.valueOf(levelId));
    }

    public void gameExitLevel(int levelId) {
        Timber.d("android gameExitLevel %s", levelId);
        // Leaving a level is reported to the game agent as a failed level.
        UMGameAgent.failLevel(String.valueOf(levelId));
    }

    public void gameInitCompleted() {
        Timber.d("android gameInitCompleted");
    }

    public void gameOpenAppRate() {
        Timber.d("gameOpenAppRate not impl");
    }

    public void gameShowInterstitialAd(String data) {
        Timber.d("android gameShowInterstitialAd %s", data);
        // Requests made before initAd are dropped rather than queued, so the game gets no callback
        // for them.
        if (!adInitialized) {
            Timber.w("android gameShowInterstitialAd, Ad not init success");
            return;
        }

        ShowVideo request = SdkHelper.getGson().fromJson(data, ShowVideo.class);
        // Only the channel of the request is passed on, as the listener's label.
        PangleAdManager.showInterstitial(new InterstitialAdListener(request.channel, null));
    }

    public void gameShowRewardVideoAd(String data) {
        Timber.d("android gameShowRewardVideoAd " + data);
        if (!adInitialized) {
            Timber.w("android gameShowRewardVideoAd, Ad not init success");
            return;
        }

        ShowVideo request = SdkHelper.getGson().fromJson(data, ShowVideo.class);
        SdkHelper.logEvent("custom_unity_game_need_video", (Bundle)null);
        // The callback turns the ad result into the reply sent to the game with the same channel;
        // before initialization no reply is sent at all.
        SdkHelper.showRewardVideo(request.channel, success -> notifyUnityRewardVideo(request, success));
    }

    public void gameToggleBanner(String data) {
        Timber.d("android gameToggleBanner %s", data);
        // The request is parsed before the initialization check, so bad JSON raises an exception
        // even when ads are not ready.
        ToggleBanner request = SdkHelper.getGson().fromJson(data, ToggleBanner.class);
        if (!adInitialized) {
            Timber.w("android gameToggleBanner, Ad not init success");
            return;
        }
        applyBannerToggle(request);
    }

    public void gameToggleMrec(String data) {
        Timber.d("android gameToggleMrec %s", data);
        if (!adInitialized) {
            Timber.w("android gameToggleMrec, Ad not init success");
            return;
        }

        ToggleBanner request = SdkHelper.getGson().fromJson(data, ToggleBanner.class);
        // Works like applyBannerToggle but without a remote-config gate: status 1 shows the
        // container and loads an MREC only into an empty one, any other status hides it.
        if (request.status == 1) {
            mrecContainer.setVisibility(View.VISIBLE);
            if (mrecContainer.getChildCount() == 0) {
                SdkHelper.logEvent("custom_ad_mrec_path", request.channel);
                PangleAdManager.showMrec(activity, mrecContainer, new MrecAdListener(request.channel));
            } else {
                SdkHelper.logEvent("custom_ad_mrec_path", request.channel);
            }
        } else {
            mrecContainer.setVisibility(View.GONE);
        }
    }

    public void gameToggleNativeAd(String data) {
        Timber.d("android gameToggleNativeAd %s", data);
        if (!adInitialized) {
            Timber.w("android gameToggleNativeAd, Ad not init success");
            return;
        }

        NativeAdInfo request = SdkHelper.getGson().fromJson(data, NativeAdInfo.class);
        // Any previous native or cross-promotion view is dropped first, so each call rebuilds the
        // content.
        nativeAdContainer.removeAllViews();
        if (request.status == 0) {
            // INVISIBLE keeps the container's layout space, unlike the GONE used for banner and
            // MREC.
            nativeAdContainer.setVisibility(View.INVISIBLE);
        } else {
            nativeAdContainer.setVisibility(View.VISIBLE);
            if (request.position != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nativeAdContainer.getLayoutParams();
                // position is a fraction of screen height; 0.25 on a 1920-pixel display gives a
                // top margin of 480. The cast needs the container's parent to be a RelativeLayout.
                layoutParams.topMargin = (int) (activity.getResources().getDisplayMetrics().heightPixels * request.position);
            }

            String remoteKey = AppConfig.DEBUG ? "remote_unity_show_mrec_debug" : "remote_unity_show_mrec";
            // A missing or non-numeric value leaves 0, which hides the container below.
            int remoteConfig = 0;
            try {
                remoteConfig = Integer.parseInt(UMRemoteConfig.getInstance().getConfigValue(remoteKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Timber.d("getRemoteConfigInt(%s), defaultValue = %s, return %s", remoteKey, 0, remoteConfig);

            Timber.d("Cross Apps remote config %s", remoteConfig);
            if (remoteConfig == 0) {
                nativeAdContainer.removeAllViews();
                nativeAdContainer.setVisibility(View.INVISIBLE);
                return;
            }
            // Any value other than 0 or 1 first tries cross-promotion; 1 goes straight to the
            // native ad.
            if (remoteConfig != 1) {
                // The stored list defaults to an empty JSON array, which falls through to the
                // native ad.
                String json = GamePrefs.get().getString("pref_cross_install_app", "[]");
                List<CrossInstallApp> crossApps = new Gson().fromJson(json, new CrossInstallAppListToken().getType());
                if (crossApps.isEmpty()) {
                    Timber.d("Cross Apps are empty, show native ad.");
                } else {
                    ArrayList<CrossInstallApp> uninstallApps = new ArrayList<>();
                    for (CrossInstallApp app: crossApps) {
                        if (!SdkHelper.isAppInstalled(nativeAdContainer.getContext(), app.androidPackageId)) {
                            uninstallApps.add(app);
                        }
                    }
                    if (!uninstallApps.isEmpty()) {
                        // Example: with three stored apps of which only one is not installed, that
                        // one is always chosen and no native ad is requested.
                        int index = RandomUtils.nextInt(uninstallApps.size());
                        CrossInstallApp installApp = uninstallApps.get(index);
                        SdkHelper.showCrossInstallApp(installApp, nativeAdContainer);
                        return;
                    }
                    Timber.d("All Cross Apps are installed, show native ad.");
                }
            }
            SdkHelper.showNativeAd(nativeAdContainer, request);
        }
    }

    public void gameVibrator(long milliseconds) {
        Timber.d("android gameVibrator duration: %s", milliseconds);
        // After onDestroy the activity is null, so late calls are ignored instead of failing.
        if (activity == null) return;
        if (vibrator == null) {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator.hasVibrator()) {
            // API 26 and later need a VibrationEffect; older versions use the deprecated duration
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(milliseconds);
            }
        }
    }

    public String gameObtainRemoteConfig(String key) {
        String result = "";
        if (AppConfig.DEBUG) {
            // In debug builds the key gets a suffix, so "show_banner" is looked up as
            // "show_banner_debug".
            key = key + "_debug";
        }
        Timber.d("android gameObtainRemoteConfig %s", key);
        try {
            result = UMRemoteConfig.getInstance().getConfigValue(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string if the lookup throws, so callers must treat empty as unset.
        return result;
    }

    public void gameLogEvent(String eventName, String data) {
        Timber.d("android gameLogEvent %s, %s", eventName, data);

        Map<String, String> map;
        Timber.d("android client log event -- [event] %s -- [params] %s", eventName, data);
        // An empty payload or the literal "undefined" sends the event with no parameters.
        if (TextUtils.isEmpty(data) || TextUtils.equals(data, "undefined")) {
            map = new HashMap<>();
        } else {
            map = new HashMap<>();
            try {
                JSONObject reader = new JSONObject(data);
                Iterator<String> iter = reader.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = reader.get(key);
                    // Only top-level String, Integer, Double and Float values are kept as strings;
                    // booleans, nested objects and arrays, and numbers org.json parses as Long are
                    // dropped. Example: {"level":3,"mode":"hard","ok":true} yields level="3",
                    // mode="hard".
                    if (!(value instanceof String) && !(value instanceof Integer) && !(value instanceof Double) && !(value instanceof Float)) {
                        Timber.d("Value for key " + key + " not one of [String, Integer, Double]");
                    } else {
                        map.put(key, String.valueOf(value));
                        Timber.d("The value is String or Integer or Double or float");
                    }
                }
            } catch (JSONException e) {
                // Invalid JSON leaves the map empty, so the event is still sent, just without
                // parameters.
                Timber.e(e, "Failed to parse JSON, returning empty Map.");
            }
        }

        // An empty map selects the overload without parameters, whether the payload was absent,
        // invalid or held only dropped types.
        if (map.isEmpty()) {
            MobclickAgent.onEvent(App.getInstance().getApplicationContext(), eventName);
        } else {
            MobclickAgent.onEvent(App.getInstance().getApplicationContext(), eventName, map);
        }
    }

    // Life callback

    public void onCreate(Activity activity) {
        // Must run before onStart, which uses this activity to find the content root and inflate
        // the overlay.
        this.activity = activity;
    }

    public void onStart() {
        FrameLayout rootLayout = activity.findViewById(android.R.id.content);
        // Inflation and checkCompliance run only while no view with id game_window is under the
        // content root, so once the overlay holding it is attached, later onStart calls change
        // nothing.
        if (rootLayout.findViewById(R.id.game_window) == null) {
            View sdkView = LayoutInflater.from(activity).inflate(R.layout.game_window, null, false);
            bannerContainer = sdkView.findViewById(R.id.ad_container);
            mrecContainer = sdkView.findViewById(R.id.mrec_container);
            nativeAdContainer = sdkView.findViewById(R.id.nativeAd);
            splashContainer = sdkView.findViewById(R.id.splash_container);
            splashLayout = sdkView.findViewById(R.id.splash_layout);
            bottomLogo = sdkView.findViewById(R.id.bottom_logo);
            rootLayout.addView(sdkView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            checkCompliance();
        }
    }

    public void initAd() {
        PangleAdManager.init(activity);
        adInitialized = true;
        // Right after initialization a bottom banner is requested on channel "game_bottom"; it
        // still shows only if the remote banner flag is on.
        applyBannerToggle(new ToggleBanner("game_bottom", 1));
    }

    public void onResume() {
        // Pause and resume are forwarded only to the splash provider; the ad views are not paused
        // here.
        SplashProvider.onResume();
    }

    public void onPause() {
        SplashProvider.onPause();
    }

    public void onDestroy() {
        // Clearing the flag makes later ad calls return early; the container fields keep their
        // views until the next onStart replaces them.
        activity = null;
        adInitialized = false;
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        SplashProvider.onDestroy();
        PangleAdManager.destroy();
    }
}
