/*
 * Keeps one MediaPlayer, created by init(), and turns its callbacks into XulMediaPlayerEvents
 * calls through the inner Listener, which also hands the player its display when the surface is
 * created and takes it away when the surface is destroyed. The public controls and onPrepared
 * share the fields prepared, playWhenPrepared and seekWhenPrepared. open() returns false until
 * init() has run, and again once destroy() has released the player. The getters return 0 whenever
 * the player is not prepared.
 */
package com.dalnorix.evs.utils.player.core.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Player backend over android.media.MediaPlayer, drawing into a SurfaceView that init() adds to
 * the given container. play() and seekTo() asked for before the media is prepared are done once
 * it is; stop() drops them.
 */
public class XulAndroidPlayer extends XulMediaPlayer {
    private static final String TAG = "XulAndroidPlayer";
    private final boolean keepScreenOn;
    private final boolean mediaOverlay;
    private MediaPlayer mediaPlayer;
    private XulMediaPlayerEvents events;
    private boolean prepared;
    private boolean playWhenPrepared;
    /**
     * -1 means no seek is pending; onPrepared applies only values of 0 or more, so a queued seek
     * to 0 still happens.
     */
    private long seekWhenPrepared = -1;
    /**
     * Stays 0 until the first buffering update; it is handed on with the buffering start and end
     * info events.
     */
    private float bufferPercent;

    /**
     * Every caller passes (true, true); what the flags meant first is not in the repo. Here
     * keepScreenOn keeps the screen on while the video view shows, and mediaOverlay puts the video
     * surface above the window's other surfaces (still below the page itself).
     */
    public XulAndroidPlayer(boolean keepScreenOn, boolean mediaOverlay) {
        this.keepScreenOn = keepScreenOn;
        this.mediaOverlay = mediaOverlay;
    }

    @Override
    public View init(Context ctx, ViewGroup vg) {
        mediaPlayer = new MediaPlayer();
        // One Listener object serves all seven player callbacks and the surface callback, so every
        // event reads and writes this instance's fields.
        Listener listener = new Listener();
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnSeekCompleteListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);

        SurfaceView surfaceView = new SurfaceView(ctx);
        surfaceView.setKeepScreenOn(keepScreenOn);
        surfaceView.setZOrderMediaOverlay(mediaOverlay);
        // The player gets its display only in surfaceCreated, which runs after the view is
        // attached, not during init().
        surfaceView.getHolder().addCallback(listener);
        // -1 is MATCH_PARENT.
        vg.addView(surfaceView, -1, -1);
        return surfaceView;
    }

    @Override
    public long getDuration() {
        // Outside the prepared state (before onPrepared, after stop, an error or destroy)
        // MediaPlayer is not asked, and 0 stands for unknown.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean seekTo(long pos) {
        if (prepared) {
            // MediaPlayer takes the position as int milliseconds.
            mediaPlayer.seekTo((int) pos);
        } else {
            // Only the latest pending seek is kept; seekTo(5000) then seekTo(9000) before
            // preparation seeks once, to 9000.
            seekWhenPrepared = pos;
        }
        return true;
    }

    @Override
    public boolean stop() {
        if (mediaPlayer == null) {
            return false;
        }
        // reset() returns the player to idle, so open() is needed again; the pending flags are
        // cleared so that an earlier play() or seek does not carry over to the next media.
        mediaPlayer.reset();
        prepared = false;
        playWhenPrepared = false;
        seekWhenPrepared = -1;
        return true;
    }

    @Override
    public boolean pause() {
        // Clearing the flag also cancels a play() that is still waiting for preparation.
        playWhenPrepared = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        return true;
    }

    @Override
    public boolean play() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            playWhenPrepared = true;
        }
        return true;
    }

    /**
     * Prepares asynchronously; onPrepared or onError follows. A seek asked for before open is kept.
     */
    @Override
    public boolean open(String url) {
        if (mediaPlayer == null) {
            return false;
        }
        try {
            // reset() lets open() replace a data source that was set before; clearing prepared
            // makes the controls queue until onPrepared.
            mediaPlayer.reset();
            prepared = false;
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            // Listeners get code -1 with the exception message, which is "null" when the exception
            // has none.
            XulLog.e(TAG, e);
            if (events != null) {
                events.onError(this, -1, String.valueOf(e.getMessage()));
            }
            return false;
        }
    }

    @Override
    public void destroy() {
        if (mediaPlayer != null) {
            // Nulling the field makes open() and stop() return false and the surface callbacks
            // skip the player.
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        if (events != null) {
            events.onDestroy(this);
        }
    }

    @Override
    public void updateProgress() {
        if (events != null) {
            // While the player is not prepared, the reported position is 0.
            events.onProgress(this, getCurrentPosition());
        }
    }

    @Override
    public void setEventListener(XulMediaPlayerEvents eventHandler) {
        events = eventHandler;
    }

    @Override
    public boolean isPlaying() {
        // prepared is tested first, so no MediaPlayer call is made before preparation or after
        // destroy().
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * A SurfaceView's frames cannot be read back, so there is no picture; callers accept null.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    private class Listener implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // prepared is set before the event, so the handler can already read the duration; the
            // queued seek is issued before start(), so playback begins at the queued position.
            prepared = true;
            if (seekWhenPrepared >= 0) {
                mp.seekTo((int) seekWhenPrepared);
                seekWhenPrepared = -1;
            }
            if (events != null) {
                events.onPrepared(XulAndroidPlayer.this);
            }
            if (playWhenPrepared) {
                playWhenPrepared = false;
                mp.start();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (events != null) {
                events.onComplete(XulAndroidPlayer.this);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Clearing prepared makes later controls queue and the getters return 0 until open()
            // prepares again.
            prepared = false;
            if (events != null) {
                events.onError(XulAndroidPlayer.this, what, String.valueOf(extra));
            }
            // Handled, so MediaPlayer does not also report a completion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returning false tells MediaPlayer the info was not handled; for the three handled
            // kinds, the event handler's answer is passed back.
            if (events == null) {
                return false;
            }
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    return events.onFirstFrame(XulAndroidPlayer.this);
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    return events.onBuffering(XulAndroidPlayer.this, true, bufferPercent);
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    return events.onBuffering(XulAndroidPlayer.this, false, bufferPercent);
            }
            return false;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Only stored here; it reaches listeners with the next buffering start or end.
            bufferPercent = percent;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (events != null) {
                // The reported position is the one the player actually reached, read back after
                // the seek.
                events.onSeekComplete(XulAndroidPlayer.this, mp.getCurrentPosition());
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // 0 x 0 means the size is not known yet.
            if (events != null && width > 0 && height > 0) {
                events.onVideoSizeChanged(XulAndroidPlayer.this, width, height);
            }
        }
    }
}
