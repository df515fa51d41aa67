/*
 * Receives the network's callbacks for one full-screen play: onShow logs an analytics event,
 * onReward only records a flag, and onClose or onError hand the outcome to the optional Consumer.
 */
package base.lib.app.sdk.ad.listener;

import base.lib.app.sdk.helper.SdkHelper;

import com.bytedance.sdk.openadsdk.AdNetwork;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

// Serves interstitials and, with a result Consumer, reward videos: true after a reward, false otherwise.
public class InterstitialAdListener implements AdNetwork.Listener {
    private final String channel;
    private final Consumer<Boolean> onResult;
    /**
     * Only onReward sets it, and SdkHelper.showRewardVideo builds a new listener for each play.
     */
    private boolean rewarded;

    public InterstitialAdListener(String channel, Consumer<Boolean> onResult) {
        this.channel = channel;
        this.onResult = onResult;
    }

    @Override
    public void onShow() {
        // A null Consumer marks an interstitial, and that choice picks between the two event
        // names.
        SdkHelper.logEvent(onResult == null ? "custom_ad_interstitial_show" : "custom_ad_video_show", channel);
    }

    @Override
    public void onReward() {
        rewarded = true;
    }

    @Override
    public void onClose() {
        deliver(rewarded);
    }

    @Override
    public void onError(String message) {
        Timber.w("full screen ad failed, channel %s: %s", channel, message);
        // A failure counts as no reward, so the caller still gets an answer.
        deliver(false);
    }

    private void deliver(boolean success) {
        if (onResult == null) {
            return;
        }
        try {
            onResult.accept(success);
        } catch (Exception e) {
            Timber.e(e, "ad result failed, channel %s", channel);
        }
    }
}
