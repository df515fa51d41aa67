// Stands in for the Pangle ad network: once started, placeholder "Ad" views (a colour per format)
// and instant full-screen ads; before start or after stop, errors.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdNetwork {
    public enum Format {
        BANNER(0xFF1E88E5), MREC(0xFF43A047), NATIVE(0xFF8E24AA), SPLASH(0xFFE53935);

        final int color;

        Format(int color) {
            this.color = color;
        }
    }

    public interface Listener {
        void onShow();

        default void onReward() {
        }

        default void onClose() {
        }

        void onError(String message);
    }

    private static boolean started;

    public static void start() {
        started = true;
    }

    public static void stop() {
        started = false;
    }

    // Returns the ad's view after reporting it shown, or null after reporting an error.
    public static View load(Context context, Format format, Listener listener) {
        if (!started) {
            listener.onError("ad network not started");
            return null;
        }
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(format.color);
        listener.onShow();
        return view;
    }

    // Plays an interstitial, or a reward video when rewarded is true, over the activity to its end.
    public static void play(Activity activity, boolean rewarded, Listener listener) {
        if (!started) {
            listener.onError("ad network not started");
            return;
        }
        listener.onShow();
        if (rewarded) {
            listener.onReward();
        }
        listener.onClose();
    }
}
