/*
 * Wraps a ProxyPlayer, forwards its events to the inherited callback, and keeps playback in step
 * with a wall-clock schedule. start() records when playback began and derives a planned end time
 * from the duration and the last seek position. onSeekComplete() then compares the media time left
 * with the scheduled time left, and either pauses briefly or jumps ahead. setPlayer must run
 * before the other calls do anything, and setDuration and seekTo should come before start so the
 * planned end time is right.
 */
package com.dalnorix.plugin.ppfullscreen.multimedia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnorix.evs.utils.ObjUtil;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

public class VideoPlayer extends Player implements XulMediaPlayer.XulMediaPlayerEvents {

    public static final String TAG = "VideoPlayer";
    private ProxyPlayer player;
    /**
     * Last requested seek position in ms; start() subtracts it from the duration when planning the
     * end time.
     */
    private long seekPos;
    private long duration;
    private long startTime;
    /**
     * Wall-clock time at which playback should finish, set only in start().
     */
    private long endTime;
    /**
     * Bound to the main looper, so the delayed play and seek runnables run on the main thread;
     * stop and release clear them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 构造视频播放对象
     *
     * @param contentId 播放项id
     * @param url       播放地址
     */
    public VideoPlayer(String contentId, String url) {
        super(contentId, url);
    }

    @Override
    public String getType() {
        return "1";
    }

    @Override
    public void setPlayer(Object player) {
        // Any object other than a ProxyPlayer is rejected with a RuntimeException.
        if (!(player instanceof ProxyPlayer)) {
            throw new RuntimeException("Illegal arguments type, need com.dalnorix.demo.multimedia.core.impl.ProxyPlayer, but " + player.getClass().getName());
        }
        this.player = (ProxyPlayer) player;
        // Registers this object for the player's events, which are then relayed to the callback.
        this.player.setEventListener(this);
    }

    @Override
    public void pause() {
        if (!ObjUtil.isNull(player)) {
            player.pause();
        }
    }

    @Override
    public void resume() {
        if (!ObjUtil.isNull(player)) {
            player.play();
        }
    }

    @Override
    public void stop() {
        // Drops pending delayed play or seek runnables so they cannot act on a stopped player.
        handler.removeCallbacksAndMessages(null);
        if (ObjUtil.notNull(player)) {
            player.stop();
        }
        // Clearing the callback means later player events are no longer forwarded.
        callback = null;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (!ObjUtil.isNull(player)) {
            // Detaches this listener before destroying; nulling the field turns every later
            // control call into a no-op.
            player.setEventListener(null);
            player.destroy();
            player = null;
            XulLog.d(TAG, "destroy video player.");
        }
    }

    @Override
    public void seekTo(long seek) {
        // Negative positions are ignored and leave seekPos unchanged.
        if (!ObjUtil.isNull(player) && seek >= 0) {
            seekPos = seek;
            player.seekTo(seek);
            XulLog.d(TAG, "seekTo " + seekPos);
        }
    }

    @Override
    public void start() {
        if (!ObjUtil.isNull(player)) {
            String url = getUrl();
            // An empty URL is reported through the callback with code -1, and nothing is opened.
            if (TextUtils.isEmpty(url)) {
                XulLog.e(TAG, "url is empty.");
                if (ObjUtil.notNull(callback)) {
                    callback.onError(null, -1, "url is empty.");
                }
                return;
            }
            startTime = XulTime.currentTimeMillis();
            // Example: duration 60000, seekPos 20000, start at 1000 gives endTime 41000. If
            // duration was never set it is 0.
            endTime = startTime + duration - seekPos;
            player.open(url);
            player.play();
        }
    }

    @Override
    public boolean onError(final XulMediaPlayer xmp, int what, String extra) {
        if (ObjUtil.notNull(callback)) {
            callback.onError(null, what, extra);
        }
        return true;
    }

    @Override
    public boolean onPrepared(final XulMediaPlayer xmp) {

        XulLog.d(TAG, "video duration is " + xmp.getDuration());

        if (ObjUtil.notNull(callback)) {
            callback.onPrepared(null);
        }

        return true;
    }

    // 按预定结束时间校正进度：播放超前则暂停等待，落后则向前跳转
    @Override
    public boolean onSeekComplete(final XulMediaPlayer xmp, final long pos) {
        String info = "onSeekComplete  duration:" + xmp.getDuration() + "   pos:" + pos;
        // Example: duration 60000 and pos 20000 leave 40000 ms of media; if 40500 ms of schedule
        // remain, playback pauses for 500 ms.
        long leftPlayingTime = duration - pos;
        long leftActualTime = endTime - XulTime.currentTimeMillis();
        if (leftActualTime > leftPlayingTime) {
            long delay = leftActualTime - leftPlayingTime;
            info += "   delay:" + delay;
            // Gaps of 100 ms or less are ignored in either direction.
            if (delay > 100) {
                xmp.pause();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                xmp.play();
                            }
                        }, delay
                );
            }
        } else {
            // Example: 40000 ms of media left but only 39000 ms of schedule gives diff 1000, so
            // after 100 ms it seeks to 20000 + 1000 + 1000 = 22000.
            final long diff = leftPlayingTime - leftActualTime;
            info += "   diff:" + diff;
            if (diff > 100) {
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                xmp.seekTo(pos + diff + 1000);
                            }
                        }, 100
                );
            }
        }
        XulLog.d(TAG, info);
        return true;
    }

    @Override
    public boolean onComplete(final XulMediaPlayer xmp) {

        if (ObjUtil.notNull(callback)) {
            callback.onCompletion(null);
        }
        return true;
    }

    @Override
    public boolean onBuffering(final XulMediaPlayer xmp, final boolean buffering, final float percentage) {
        if (ObjUtil.notNull(callback)) {
            callback.onBuffering(null, buffering);
        }
        return true;
    }


    @Override
    public boolean onProgress(final XulMediaPlayer xmp, final long progress) {
        return true;
    }

    @Override
    public void onDestroy(final XulMediaPlayer xmp) {
        XulLog.d(TAG, "media player destroyed.");
    }

    @Override
    public void onVideoSizeChanged(XulMediaPlayer player, int mVideoWidth, int mVideoHeight) {
        if (ObjUtil.notNull(callback)) {
            callback.onVideoSizeChanged(player, mVideoWidth, mVideoHeight);
        }
    }

    @Override
    public boolean onFirstFrame(XulMediaPlayer player) {
        if (ObjUtil.notNull(callback)) {
            callback.onFirstFrame(player);
        }
        return true;
    }

    @Override
    public void setDuration(long duration) {
        super.setDuration(duration);
        // Kept locally because start() and onSeekComplete() read it for the schedule arithmetic.
        this.duration = duration;
    }
}
