/*
 * Reward outcome sent to the game: status 1 after a reward, 0 otherwise.
 */
package com.evlaza.sdk.model;

public class ShowVideo {
    public String channel;
    public int status;

    public ShowVideo(String channel, int status) {
        this.channel = channel;
        this.status = status;
    }
}
