/*
 * Defines the abstract player contract. Subclasses implement opening, playing, pausing, seeking,
 * stopping, destroying and the position queries, and report back through a XulMediaPlayerEvents
 * listener given to setEventListener. Scale mode, commands and next-URL setting are optional and
 * return false by default, so a caller can read false as not handled. Surface refresh does nothing
 * unless a subclass overrides it.
 */
package com.dalnorix.evs.utils.player.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class XulMediaPlayer {
    /**
     * Callbacks from a player to its listener, each taking the reporting player as its first
     * argument. Most return a boolean to the caller, and what it means is up to each
     * implementation.
     */
    public interface XulMediaPlayerEvents {
        boolean onError(XulMediaPlayer xmp, int err_code, String err_msg);

        boolean onPrepared(XulMediaPlayer xmp);

        boolean onSeekComplete(XulMediaPlayer xmp, long pos);

        boolean onComplete(XulMediaPlayer xmp);

        boolean onBuffering(XulMediaPlayer xmp, boolean start, float percentage);

        boolean onProgress(XulMediaPlayer xmp, long pos);

        void onDestroy(XulMediaPlayer xmp);

        void onVideoSizeChanged(XulMediaPlayer xmp, int width, int height);

        boolean onFirstFrame(XulMediaPlayer xmp);
    }


    /**
     * setTag appends to this prefix instead of replacing it, so tags add up across calls: "a" then
     * "b" gives "dalnorix_player_ab".
     */
    protected String PLAYERTAG = "dalnorix_player_";

    public abstract View init(Context ctx, ViewGroup vg);

    public boolean setScaleMode(int scale) {
        return false;
    }

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract boolean seekTo(long pos);

    public abstract boolean stop();

    public abstract boolean pause();

    public abstract boolean play();

    public abstract boolean open(String url);

    public abstract void destroy();

    public abstract void updateProgress();

    public abstract void setEventListener(XulMediaPlayerEvents eventHandler);

    /**
     * The default does nothing, so players without a surface to refresh need not override it.
     */
    public void refreshSurface(boolean force) {
    }

    public abstract boolean isPlaying();

    public abstract Bitmap getBitmap();

    public boolean sendCommand(String command, Bundle params) {
        return false;
    }

    protected String tag;

    /**
     * getTag returns only the latest tag, while PLAYERTAG keeps every tag passed so far, in order.
     */
    public void setTag(String tag) {
        this.tag = tag;
        PLAYERTAG = PLAYERTAG + tag;
    }

    public String getTag() {
        return tag;
    }

    public boolean setNextUrl(String url) {
        return false;
    }
}
