/*
 * Turns ad network callbacks for view ads into analytics: each show logs an event carrying the
 * channel, and each failure is only logged. Subclasses pick the event name through the protected
 * constructor.
 */
package base.lib.app.sdk.ad.listener;

import base.lib.app.sdk.helper.SdkHelper;

import com.bytedance.sdk.openadsdk.AdNetwork;

import timber.log.Timber;

public class BannerAdListener implements AdNetwork.Listener {
    private final String channel;
    private final String showEvent;

    public BannerAdListener(String channel) {
        this(channel, "custom_ad_banner_show");
    }

    protected BannerAdListener(String channel, String showEvent) {
        this.channel = channel;
        this.showEvent = showEvent;
    }

    @Override
    public void onShow() {
        SdkHelper.logEvent(showEvent, channel);
    }

    @Override
    public void onError(String message) {
        Timber.w("%s failed, channel %s: %s", showEvent, channel, message);
    }
}
