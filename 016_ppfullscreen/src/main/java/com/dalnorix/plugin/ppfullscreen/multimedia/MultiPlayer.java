/*
 * Switches one full-screen slot between video and image playback. play stops or detaches the
 * current Player, builds a VideoPlayer on the ProxyPlayer or an ImagePlayer on the poster view,
 * shows the matching view and starts it. Events go through innerCallback, which forwards them to
 * the outer MultiPlayerCallback. setMediaPlayer adds a black ImageView cover as the last child of
 * the player view's parent. On video completion the cover holds the last frame, and it fades out
 * once the next video reports its size. When the type changes from image to video, the previous
 * ImagePlayer stays on screen until that moment.
 */
package com.dalnorix.plugin.ppfullscreen.multimedia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnorix.evs.utils.ObjUtil;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;

public class MultiPlayer {

    private ProxyPlayer mPlayer;
    private static final String TAG = "MultiPlayer";
    public static final String RES_TYPE_IMAGE = "0";
    public static final String RES_TYPE_VIDEO = "1";

    private Player player;
    /**
     * The previous ImagePlayer, kept after a switch to video so its image remains visible until
     * the video shows frames.
     */
    private Player imagePlayer = null;
    private XulView posterView;
    private View playerView;

    public void setMediaPlayer(View playerView, ProxyPlayer player) {
        this.playerView = playerView;
        this.mPlayer = player;

        // playerView must already be attached to a ViewGroup, because the cover is added to that
        // same parent.
        final ViewGroup parent = (ViewGroup) this.playerView.getParent();
        coverView = new ImageView(playerView.getContext());
        coverView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        coverView.setFocusable(false);
        // Opaque black, so while its alpha is 1 it fully hides whatever lies underneath.
        coverView.setBackgroundColor(0xff000000);

        parent.addView(coverView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPosterView(XulView posterView) {
        this.posterView = posterView;
    }

    private MultiPlayerCallback callback;

    public void setPlayerCallback(MultiPlayerCallback callback) {
        this.callback = callback;
    }

    public void pause() {
        if (!ObjUtil.isNull(player)) {
            player.pause();
        }
    }

    public void resume() {
        if (!ObjUtil.isNull(player)) {
            player.resume();
        }
    }

    public void stop() {
        if (!ObjUtil.isNull(player)) {
            player.stop();
        }
    }

    /**
     * Releases the current player and any kept image player, detaches the cover and recycles its
     * bitmap, then cancels the pending preload post.
     */
    public void release() {
        if (ObjUtil.notNull(player)) {
            player.release();
        }

        innerCallback = null;
        callback = null;

        if (ObjUtil.notNull(imagePlayer)) {
            imagePlayer.release();
        }

        if (ObjUtil.notNull(coverView)) {
            Drawable drawable = coverView.getDrawable();
            coverView.setImageDrawable(null);
            ViewGroup coverParent = (ViewGroup) coverView.getParent();
            if (coverParent != null) {
                coverParent.removeView(coverView);
            }
            // The bitmap is recycled only after the cover has let go of it and left the layout, so
            // nothing draws a recycled bitmap.
            recycleDrawable(drawable);
            coverView = null;
        }

        mHandler.removeCallbacksAndMessages(null);
    }

    public void seek(long seek) {
        if (!ObjUtil.isNull(player)) {
            player.seekTo(seek);
        }
    }

    /**
     * ID is passed as the player's URL. An unknown type still stops or detaches the current player
     * and updates the cover before returning, and player keeps its old value.
     */
    public void play(String ID, String type, long duration, long seek) {
        try2StopPlayer();
        onNewResource(type);

        if (RES_TYPE_VIDEO.equals(type)) {
            player = new VideoPlayer(null, ID);
            player.setPlayer(mPlayer);
            setMediaPlayerBlock();
        } else if (RES_TYPE_IMAGE.equals(type)) {
            player = new ImagePlayer(null, ID);
            player.setPlayer(posterView);
            setImageViewBlock();
        } else {
            return;
        }

        // The duration and seek must be set before start, because ImagePlayer computes its timer
        // inside start.
        player.setDuration(duration);
        player.setCallback(innerCallback);
        player.seekTo(seek);
        player.start();
        // Cancels any preload queued by an earlier play, so only the latest play's post stays
        // queued.
        mHandler.removeCallbacksAndMessages(null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                schedulePreLoad();
            }
        }, 2000);
    }

    /**
     * Acts only when the type changes. Image then video: the ImagePlayer is saved into imagePlayer
     * and any older one is released. Video then image: only the cover is hidden.
     */
    private void onNewResource(String newResType) {
        if (player != null && !newResType.equals(player.getType())) {
            // 资源类型变化时，保留上一个图片播放器，并释放更早的那个
            if (player instanceof ImagePlayer) {
                if (ObjUtil.notNull(imagePlayer)) {
                    imagePlayer.release();
                }
                imagePlayer = player;
            }

            // Hides a last-frame cover from a previous video so it does not sit over the new
            // resource.
            displayCoverView(false);
        }
    }

    private void try2StopPlayer() {
        if (!ObjUtil.isNull(player)) {
            if (player instanceof VideoPlayer) {
                player.stop();
            } else {
                // The image stays shown, but its pending display timer no longer reports completion.
                player.setCallback(null);
            }
        }
    }

    private void setMediaPlayerBlock() {
        if (ObjUtil.notNull(playerView)) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    private void setImageViewBlock() {
        if (ObjUtil.notNull(playerView)) {
            playerView.setVisibility(View.GONE);
        }
        if (ObjUtil.notNull(posterView)) {
            posterView.removeClass("hide");
            posterView.resetRender();
        }
    }

    /**
     * Guards against repeated size-change events starting overlapping fades.
     */
    private boolean animating = false;
    private void animateCoverViewDisappear() {
        if (animating) {
            return;
        }

        animating = true;
        XulLog.d(TAG_COVER, "start cover view disappear animation.");
        // Fades from the cover's current alpha to 0 over 300 ms; the end listener then sets alpha
        // 0 explicitly.
        float alpha = coverView.getAlpha();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(alpha, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // coverView can be set to null by release while the fade is running.
                if (ObjUtil.notNull(coverView)) {
                    coverView.setAlpha(value);
                }
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                displayCoverView(false);
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private static final String TAG_COVER = "MultiPlayer.CoverView";

    private void displayCoverView(boolean display) {

        XulLog.d(TAG_COVER, "set cover view visible " + display);

        float alpha = display ? 1 : 0;
        if (ObjUtil.notNull(coverView)) {
            coverView.setAlpha(alpha);
        }
    }

    private ImageView coverView;

    private void setCoverViewImage(Bitmap bitmap) {
        if (ObjUtil.notNull(bitmap)) {
            // The old drawable is recycled only after the new bitmap has replaced it on the cover.
            if (ObjUtil.notNull(coverView) && player instanceof VideoPlayer) {//仅视频时使用封面
                XulLog.d(TAG_COVER, "set cover view bitmap " + bitmap.getWidth() + " x " + bitmap.getHeight());

                Drawable oldDrawable = coverView.getDrawable();
                if (ObjUtil.notNull(bitmap)) {
                    coverView.setImageBitmap(bitmap);
                }

                recycleDrawable(oldDrawable);
                displayCoverView(true);
            }
        }
    }

    private void recycleDrawable(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private MultiPlayerCallback innerCallback = new MultiPlayerCallback() {

        // Every forwarded event carries this MultiPlayer, whatever player argument the inner
        // Player passed.
        private MultiPlayer player = MultiPlayer.this;

        @Override
        public void onError(MultiPlayer player, int what, String params) {
            super.onError(this.player, what, params);
            if (!ObjUtil.isNull(callback)) {
                callback.onError(this.player, what, params);
            }
        }

        @Override
        public void onBuffering(MultiPlayer player, boolean isBuffering) {
            super.onBuffering(this.player, isBuffering);
            if (!ObjUtil.isNull(callback)) {
                callback.onBuffering(this.player, isBuffering);
            }
        }

        @Override
        public void onPrepared(MultiPlayer player) {
            super.onPrepared(this.player);
            if (!ObjUtil.isNull(callback)) {
                callback.onPrepared(this.player);
            }
        }

        @Override
        public void onCompletion(MultiPlayer player) {
            super.onCompletion(this.player);
            // The last video frame is put on the cover before completion is forwarded, so it
            // bridges the gap until the next resource shows.
            setCoverViewImage(mPlayer.getBitmap());
            if (!ObjUtil.isNull(callback)) {
                callback.onCompletion(this.player);
            }
        }

        @Override
        public void onVideoSizeChanged(XulMediaPlayer player, int width, int height) {
            if (ObjUtil.notNull(callback)) {
                // Forwards the size with a null XulMediaPlayer, then treats the first size report
                // as the video being ready to show.
                callback.onVideoSizeChanged(null, width, height);
            }
            showVideo();
        }

        // Releases the held image player, hides the poster view with the "hide" class and fades
        // out the cover, so the video becomes visible.
        private void showVideo() {
            if (ObjUtil.notNull(imagePlayer)) {
                imagePlayer.release();
                imagePlayer = null;
            }

            if (ObjUtil.notNull(posterView)) {
                posterView.addClass("hide");
                posterView.resetRender();
            }

            animateCoverViewDisappear();
        }
    };

    private void schedulePreLoad() {
        if (callback != null) {
        }
    }

}
