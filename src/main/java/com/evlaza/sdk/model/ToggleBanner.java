/*
 * A show or hide request: status 1 shows the channel's ad, and 0 hides it.
 */
package com.evlaza.sdk.model;

public class ToggleBanner {
    public String channel;
    public int status;

    public ToggleBanner(String channel, int status) {
        this.channel = channel;
        this.status = status;
    }
}
