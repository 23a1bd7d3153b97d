/*
 * Plays a video gasket from the local gasket cache on a ProxyPlayer and turns the player's events
 * into GasketRender callbacks. setView must come first: it stores the view and the player and
 * registers this object as the player's event listener. playSchedule keeps the callback, looks up
 * the cached file by content id, then opens, rewinds and plays it. Completion or a player error is
 * reported to the callback. stop halts the player, detaches the listener and drops the callback.
 */
package com.dalnorix.plugin.ppfullscreen.content;

import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketVideosCache;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;

public class VideoGasketRender implements GasketRender, XulMediaPlayer.XulMediaPlayerEvents {
    public static final String TAG = "VideoGasketRender";
    //垫片播放结果的回调
    private GasketRender.RenderCallback callback;
    private ProxyPlayer player;
    private View playerView;

    @Override
    public void playSchedule(GasketResource gasketResource, RenderCallback callback) {
        XulLog.d(TAG, "展示视频垫片");

        // The callback is set before playResource because a missing file is reported through it
        // straight away.
        this.callback = callback;

        playResource(gasketResource);
    }

    @Override
    public void setView(Object renderView, Object player) {
        playerView = (View) renderView;
        this.player = (ProxyPlayer) player;
        this.player.setEventListener(this);
    }

    @Override
    public void setRenderContext(XulRenderContext context) {

    }


    @Override
    public void stop() {
        XulLog.d(TAG, "视频垫片停止播放。");

        if (player != null) {
            player.stop();
            // Detaching the listener keeps late player events from reaching this render after it
            // has stopped.
            player.setEventListener(null);
        }

        callback = null;
    }

    @Override
    public boolean onError(XulMediaPlayer mediaPlayer, int errCode, String extra) {
        if (callback != null) {
            // Player errors are reported as code -1, while a missing cached file is reported as
            // -2.
            callback.onError(-1);
        }
        return true;
    }

    @Override
    public boolean onPrepared(XulMediaPlayer mediaPlayer) {
        return true;
    }

    @Override
    public boolean onSeekComplete(XulMediaPlayer mediaPlayer, long l) {
        return true;
    }

    @Override
    public boolean onComplete(XulMediaPlayer mediaPlayer) {
        if (callback != null) {
            callback.onFinished();
        }
        // The callback is cleared after finishing, so a repeated completion event cannot report
        // twice.
        callback = null;
        return true;
    }

    @Override
    public boolean onBuffering(XulMediaPlayer mediaPlayer, boolean b, float v) {
        return true;
    }

    @Override
    public boolean onProgress(XulMediaPlayer mediaPlayer, long l) {
        return true;
    }

    @Override
    public void onDestroy(XulMediaPlayer mediaPlayer) {

    }

    @Override
    public boolean onFirstFrame(XulMediaPlayer mediaPlayer) {
        return true;
    }

    @Override
    public void onVideoSizeChanged(XulMediaPlayer mediaPlayer, int videoWidth, int videoHeight) {

        XulLog.d(TAG, "player callback ---> onVideoSizeChanged " + videoWidth + " x " + videoHeight);

        // Fits the video into the page while keeping its aspect ratio, taking 16:9 as the dividing
        // shape. Wider videos keep the full page width, and others keep the full page height. For
        // example, a 4:3 video on a 1920×1080 page gets (int)(1080 × 1.333) = 1440 wide.
        float ratio = videoWidth * 1.0f / videoHeight;
        int realWidth = XulManager.getPageWidth();
        int realHeight = XulManager.getPageHeight();
        if (ratio > (16.0f / 9)) {
            realHeight = (int) (realWidth / ratio);
        } else {
            realWidth = (int) (realHeight * ratio);
        }

        XulLog.d(TAG, "player callback ---> onVideoSizeChanged fixed " + realWidth + " x " + realHeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(realWidth, realHeight);
        // Centring splits the leftover space evenly on both sides, or at top and bottom.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(layoutParams);
    }


    /**
     * 开始播放
     *
     * @param resource
     */
    private void playResource(GasketResource resource) {
        String id = resource.getcId();
        File file = GasketVideosCache.getFile(id);
        // With no cached file, -2 is reported if a callback is set, and nothing is played.
        if (file == null) {
            if (callback != null) {
                callback.onError(-2);
                return;
            }
            ///垫片文件为空
            return;
        }

        if (player != null) {
            Uri pathUri = Uri.fromFile(file);

            player.open(pathUri.toString());
            // Seeking to 0 before play makes the gasket start from its beginning.
            player.seekTo(0);
            player.play();
        }
    }

}
