/*
 * Runs a countdown on the main looper beside a splash ad load and reports to one Consumer. The
 * ad's onShow sends DISPLAY; the timeout or a load error sends FINISH, which first clears the
 * timer and the listener. onPause and onResume hold and restart the countdown with the time left,
 * and all of this state is static and shared by every call.
 */
package com.evlaza.provider;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdNetwork;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

// Shows a splash ad for a set time: DISPLAY when it shows, FINISH when the time is up or the ad fails.
public class SplashProvider {
    public enum SplashState { DISPLAY, FINISH }

    /**
     * One shared Runnable, so removeCallbacks can match and cancel the posted timeout.
     */
    private static final Runnable FINISH = () -> report(SplashState.FINISH);
    private static Handler handler;
    private static Consumer<SplashState> listener;
    private static long deadline;
    // The time left while the countdown is held by a pause, or -1 while it runs.
    private static long remaining = -1;

    public static void showSplash(Activity activity, FrameLayout container, int timeoutMs, Bundle extras, Consumer<SplashState> listener) {
        SplashProvider.listener = listener;
        remaining = -1;
        handler = new Handler(Looper.getMainLooper());
        deadline = SystemClock.uptimeMillis() + timeoutMs;
        // postAtTime uses the uptimeMillis clock: a 3000 ms timeout started at uptime 10000 fires
        // at 13000.
        handler.postAtTime(FINISH, deadline);
        // The timeout is posted before loading because the listener may run inside load; an error
        // there calls onDestroy, which removes this post and nulls the handler.
        View ad = AdNetwork.load(activity, AdNetwork.Format.SPLASH, new AdNetwork.Listener() {
            @Override
            public void onShow() {
                report(SplashState.DISPLAY);
            }

            @Override
            public void onError(String message) {
                report(SplashState.FINISH);
            }
        });
        if (ad != null) {
            container.addView(ad);
        }
    }

    private static void report(SplashState state) {
        // Read before onDestroy nulls the field, so FINISH still reaches its Consumer.
        Consumer<SplashState> current = listener;
        if (state == SplashState.FINISH) {
            onDestroy();
        }
        try {
            current.accept(state);
        } catch (Exception e) {
            Timber.e(e, "splash listener failed");
        }
    }

    public static void onPause() {
        // Only a running countdown is held, and a second pause is ignored. With a deadline of
        // 13000 and a pause at 11000, 2000 is kept; resuming at 20000 then fires at 22000.
        if (listener != null && remaining < 0) {
            handler.removeCallbacks(FINISH);
            remaining = deadline - SystemClock.uptimeMillis();
        }
    }

    public static void onResume() {
        if (listener != null && remaining >= 0) {
            deadline = SystemClock.uptimeMillis() + remaining;
            remaining = -1;
            handler.postAtTime(FINISH, deadline);
        }
    }

    public static void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(FINISH);
        }
        handler = null;
        listener = null;
    }
}
