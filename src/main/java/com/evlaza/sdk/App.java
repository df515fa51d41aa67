/*
 * Stores itself as the static instance that the preference and analytics helpers read, and plants
 * a debug log tree. It starts Umeng analytics and remote config only for a user whose compliance
 * flag is set. initSdks also copies the remote cross-install list into game preferences.
 */
package com.evlaza.sdk;

import android.app.Application;
import android.text.TextUtils;

import base.lib.app.util.AppPrefs;
import base.lib.app.util.prefs.GamePrefs;

import com.umeng.cconfig.RemoteConfigSettings;
import com.umeng.cconfig.UMRemoteConfig;
import com.umeng.commonsdk.UMConfigure;

import timber.log.Timber;

public class App extends Application {
    // Placeholders: the real app key and channel come with a release build.
    private static final String UMENG_APP_KEY = "umeng_app_key";
    private static final String UMENG_CHANNEL = "umeng_channel";

    /**
     * Null until onCreate runs; AppPrefs, GamePrefs and SdkHelper.logEvent all read it.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before AppPrefs.get below, which reads it.
        instance = this;
        Timber.plant(new Timber.DebugTree());
        // A returning user accepted the compliance dialog before; a new user starts after it.
        if (AppPrefs.get().getBoolean("compliance_check", false)) {
            initSdks();
        }
    }

    public void initSdks() {
        UMConfigure.init(this, UMENG_APP_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMRemoteConfig remoteConfig = UMRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(false).build());
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        remoteConfig.init(this);
        String crossInstallApps = remoteConfig.getConfigValue("remote_cross_install_app");
        // isEmpty covers both null and "", so a missing value keeps whatever list was stored
        // before.
        if (!TextUtils.isEmpty(crossInstallApps)) {
            GamePrefs.get().edit().putString("pref_cross_install_app", crossInstallApps).apply();
        }
    }
}
