/*
 * Reports mrec shows under their own event name, with the channel.
 */
package base.lib.app.sdk.ad.listener;

public class MrecAdListener extends BannerAdListener {
    public MrecAdListener(String channel) {
        super(channel, "custom_ad_mrec_show");
    }
}
