/*
 * Wraps another XulMediaPlayer and forwards each call to it, so the host does the actual playback.
 * With no host, either null at construction or after destroy, queries return neutral values: 0 for
 * times, false for actions and flags, and null for views, bitmaps and tags. Host events pass
 * through an inner filter, which forwards each one to the handler most recently set on this proxy.
 */
package com.dalnorix.evs.utils.player.core.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.evs.utils.player.core.XulMediaPlayer;

public class ProxyPlayer extends XulMediaPlayer {
    /**
     * The filter reads this field at each event, so a new handler takes effect as soon as it is
     * stored here.
     */
    protected XulMediaPlayerEvents _eventHandler;
    protected XulMediaPlayer _hostPlayer;
    /**
     * This is set as a field initializer, so createEventFilter runs before the constructor body
     * and before any subclass constructor. An override therefore cannot rely on subclass fields
     * being set yet.
     */
    private XulMediaPlayerEvents _eventFilter = createEventFilter();

    public ProxyPlayer(XulMediaPlayer hostPlayer) {
        _hostPlayer = hostPlayer;
    }

    /**
     * An overridable hook that supplies the listener this proxy registers with the host.
     */
    protected XulMediaPlayerEvents createEventFilter() {
        return new MediaPlayerEventFilter();
    }

    @Override
    public View init(Context ctx, ViewGroup vg) {
        return _hostPlayer == null ? null : _hostPlayer.init(ctx, vg);
    }

    @Override
    public boolean setScaleMode(int scale) {
        return _hostPlayer != null && _hostPlayer.setScaleMode(scale);
    }

    @Override
    public long getDuration() {
        return _hostPlayer == null ? 0 : _hostPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return _hostPlayer == null ? 0 : _hostPlayer.getCurrentPosition();
    }

    @Override
    public boolean seekTo(long pos) {
        return _hostPlayer != null && _hostPlayer.seekTo(pos);

    }

    @Override
    public boolean stop() {
        return _hostPlayer != null && _hostPlayer.stop();
    }

    @Override
    public boolean pause() {
        return _hostPlayer != null && _hostPlayer.pause();
    }

    @Override
    public boolean play() {
        return _hostPlayer != null && _hostPlayer.play();
    }

    @Override
    public boolean open(String url) {
        return _hostPlayer != null && _hostPlayer.open(url);
    }

    @Override
    public void destroy() {
        // Clearing the host after destroying it turns every later call into a no-op that returns
        // default results, instead of reaching the destroyed player.
        if (_hostPlayer != null) {
            _hostPlayer.destroy();
            _hostPlayer = null;
        }
    }

    @Override
    public void updateProgress() {
        if (_hostPlayer != null) {
            _hostPlayer.updateProgress();
        }
    }

    @Override
    public void refreshSurface(boolean force) {
        if (_hostPlayer != null) {
            _hostPlayer.refreshSurface(force);
        }
    }

    @Override
    public boolean sendCommand(String command, Bundle params) {
        return _hostPlayer != null && _hostPlayer.sendCommand(command, params);
    }

    @Override
    public void setEventListener(XulMediaPlayerEvents eventHandler) {
        _eventHandler = eventHandler;
        if (_hostPlayer != null) {
            // The host always receives the shared filter, never the caller's handler directly. A
            // null handler clears the host's listener instead of leaving the filter attached.
            _hostPlayer.setEventListener(eventHandler == null ? null : _eventFilter);
        }
    }

    @Override
    public boolean isPlaying() {
        return _hostPlayer != null && _hostPlayer.isPlaying();
    }

    @Override
    public Bitmap getBitmap() {
        return _hostPlayer == null ? null : _hostPlayer.getBitmap();
    }

    @Override
    public void setTag(String tag) {
        // This does not call super, so the proxy's own tag and PLAYERTAG stay unchanged. The tag
        // lives only on the host, which is also where getTag reads it.
        if (_hostPlayer != null) {
            _hostPlayer.setTag(tag);
        }

    }

    @Override
    public String getTag() {
        return _hostPlayer != null ? _hostPlayer.getTag() : null;
    }

    @Override
    public boolean setNextUrl(String nextUrl) {
        return _hostPlayer != null && _hostPlayer.setNextUrl(nextUrl);
    }

    /**
     * A non-static inner class, so it reads the enclosing proxy's current _eventHandler. With no
     * handler set, boolean callbacks return false and void ones do nothing. The xmp argument is
     * passed on exactly as the host supplied it, not replaced by this proxy.
     */
    public class MediaPlayerEventFilter implements XulMediaPlayerEvents {
        @Override
        public boolean onError(XulMediaPlayer xmp, int err_code, String err_msg) {
            return _eventHandler != null && _eventHandler.onError(xmp, err_code, err_msg);
        }

        @Override
        public boolean onPrepared(XulMediaPlayer xmp) {
            return _eventHandler != null && _eventHandler.onPrepared(xmp);
        }

        @Override
        public boolean onSeekComplete(XulMediaPlayer xmp, long pos) {
            return _eventHandler != null && _eventHandler.onSeekComplete(xmp, pos);
        }

        @Override
        public boolean onComplete(XulMediaPlayer xmp) {
            return _eventHandler != null && _eventHandler.onComplete(xmp);
        }

        @Override
        public boolean onBuffering(XulMediaPlayer xmp, boolean start, float percentage) {
            return _eventHandler != null && _eventHandler.onBuffering(xmp, start, percentage);
        }

        @Override
        public boolean onProgress(XulMediaPlayer xmp, long pos) {
            return _eventHandler != null && _eventHandler.onProgress(xmp, pos);
        }

        @Override
        public void onDestroy(XulMediaPlayer xmp) {
            if (_eventHandler != null) {
                _eventHandler.onDestroy(xmp);
            }
        }

        @Override
        public void onVideoSizeChanged(XulMediaPlayer xmp, int width, int height) {
            if (_eventHandler != null) {
                _eventHandler.onVideoSizeChanged(xmp, width, height);
            }
        }

        @Override
        public boolean onFirstFrame(XulMediaPlayer xmp) {
            return _eventHandler != null && _eventHandler.onFirstFrame(xmp);
        }
    }
}
