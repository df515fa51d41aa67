/*
 * Holds the ad network's lifetime and its ads in static state. init starts the network and stores
 * the activity that full-screen ads play over. The show methods load view ads into a caller's
 * container, and destroy undoes both. Every view added is remembered so destroy can detach it, and
 * the network reports an error for any load or play before init or after destroy.
 */
package com.evlaza.pangle;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import base.lib.app.sdk.ad.listener.BannerAdListener;
import base.lib.app.sdk.ad.listener.InterstitialAdListener;
import base.lib.app.sdk.ad.listener.MrecAdListener;

import com.bytedance.sdk.openadsdk.AdNetwork;

import java.util.ArrayList;
import java.util.List;

public class PangleAdManager {
    private static Activity activity;
    private static final List<View> loadedAds = new ArrayList<>();

    public static void init(Activity activity) {
        AdNetwork.start();
        PangleAdManager.activity = activity;
    }

    public static void showBanner(Activity activity, FrameLayout container, BannerAdListener listener) {
        show(activity, container, AdNetwork.Format.BANNER, listener);
    }

    public static void showMrec(Activity activity, FrameLayout container, MrecAdListener listener) {
        show(activity, container, AdNetwork.Format.MREC, listener);
    }

    public static void showNative(FrameLayout container, AdNetwork.Listener listener) {
        show(container.getContext(), container, AdNetwork.Format.NATIVE, listener);
    }

    private static void show(Context context, FrameLayout container, AdNetwork.Format format, AdNetwork.Listener listener) {
        View ad = AdNetwork.load(context, format, listener);
        // A failed load returns null after calling the listener's onError, so nothing is added or
        // tracked.
        if (ad != null) {
            loadedAds.add(ad);
            container.addView(ad);
        }
    }

    public static void showInterstitial(InterstitialAdListener listener) {
        AdNetwork.play(activity, false, listener);
    }

    public static void showRewardVideo(InterstitialAdListener listener) {
        AdNetwork.play(activity, true, listener);
    }

    public static void destroy() {
        for (View ad : loadedAds) {
            // Views already taken out of their container are skipped.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
        }
        loadedAds.clear();
        AdNetwork.stop();
        // Dropped so the static field doesn't hold on to the finished activity.
        activity = null;
    }
}
