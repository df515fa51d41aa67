/*
 * Groups static helpers for analytics, reward videos, native ads and cross-promotion. Events go to
 * MobclickAgent with Bundle parameters flattened to a string map. The ad helpers give
 * PangleAdManager a listener that calls back into logEvent when the ad shows. One shared Gson
 * instance is handed out to callers.
 */
package base.lib.app.sdk.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

import base.lib.app.sdk.ad.listener.InterstitialAdListener;
import base.lib.app.sdk.ad.listener.MrecAdListener;

import com.evlaza.pangle.PangleAdManager;
import com.evlaza.sdk.App;
import com.evlaza.sdk.R;
import com.evlaza.sdk.model.CrossInstallApp;
import com.evlaza.sdk.model.NativeAdInfo;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class SdkHelper {
    /**
     * Gson is thread-safe, so one instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static void logEvent(String name, String channel) {
        Bundle params = new Bundle();
        params.putString("channel", channel);
        logEvent(name, params);
    }

    public static void logEvent(String name, Bundle params) {
        // App.getInstance is null until App.onCreate runs, so events can only be sent after that.
        Context context = App.getInstance();
        if (params == null) {
            MobclickAgent.onEvent(context, name);
            return;
        }
        Map<String, String> map = new HashMap<>();
        for (String key : params.keySet()) {
            // String.valueOf turns every value into text: an int 2 becomes "2", and a null value
            // becomes "null".
            map.put(key, String.valueOf(params.get(key)));
        }
        MobclickAgent.onEvent(context, name, map);
    }

    public static void showRewardVideo(String channel, Consumer<Boolean> onResult) {
        PangleAdManager.showRewardVideo(new InterstitialAdListener(channel, onResult));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 requests no extra data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The native ad shares the mrec's remote switch, so its events go under the mrec's name.
    public static void showNativeAd(FrameLayout container, NativeAdInfo info) {
        PangleAdManager.showNative(container, new MrecAdListener("native_ad"));
    }

    public static void showCrossInstallApp(CrossInstallApp app, FrameLayout container) {
        Button button = new Button(container.getContext());
        button.setText(R.string.cross_install);
        // The market URI opens the store page for the package, and NEW_TASK lets startActivity
        // work even when the view's context isn't an activity.
        button.setOnClickListener(v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + app.androidPackageId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        container.addView(button);
    }
}
