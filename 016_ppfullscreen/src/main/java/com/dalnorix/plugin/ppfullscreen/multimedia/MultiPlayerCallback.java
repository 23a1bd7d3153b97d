/*
 * No-op base listener for MultiPlayer events, so subclasses override only what they need.
 * MultiPlayer's inner callback calls these super versions before forwarding. preload returns null
 * here.
 */
package com.dalnorix.plugin.ppfullscreen.multimedia;

import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;

public class MultiPlayerCallback {

    public void onError(MultiPlayer player, int what, String params) {
    }

    public void onBuffering(MultiPlayer player, boolean isBuffering) {
    }

    public void onPrepared(MultiPlayer player) {
    }

    public void onCompletion(MultiPlayer player) {
    }

    public void onVideoSizeChanged(XulMediaPlayer xmp, int width, int height) {

    }

    public void onFirstFrame(XulMediaPlayer xmp) {

    }

    public ScheduleResource preload() {
        return null;
    }
}
