/*
 * Shows a still image in a poster XulView and reports completion after a display time. start binds
 * the URL as an "image" item into the poster render, together with a transition chosen by
 * getTransformer. It then posts onCompletion on a main-thread handler after the duration minus the
 * seek offset, and never sooner than one second. stop unbinds the image, drops the callback and
 * cancels pending posts, and release also clears the render's cached drawable. pause and resume do
 * nothing, so the timer keeps running.
 */
package com.dalnorix.plugin.ppfullscreen.multimedia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnorix.evs.utils.ObjUtil;
import com.dalnorix.plugin.ppfullscreen.transformer.AlphaPageTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.BaseTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.CardingInTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.DoorTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.HorizontalCubeTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.JigsawTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.PullOutTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.Slide2BottomTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.Slide2LeftTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.Slide2RightTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.Slide2TopTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.SplitOutTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.VerticalCubeTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.ZoomInTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.ZoomOutTransformer;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImagePlayer extends Player {

    private CustomPosterImageWrapper wrapper;
    private XulView posterView;
    /**
     * Shared by all instances; the order matters because getTransformer picks an entry by index.
     */
    private static List<BaseTransformer> transformers = new ArrayList<>();
    /**
     * Default display time of 10 s; setDuration replaces it only with a positive value.
     */
    private long duration = TimeUnit.SECONDS.toMillis(10);

    public ImagePlayer(String contentId, String url) {
        super(contentId, url);
    }

    public static final String TAG = "ImagePlayer";

    static {
        transformers.add(new AlphaPageTransformer());

        transformers.add(new CardingInTransformer());

        transformers.add(new Slide2BottomTransformer());

        transformers.add(new Slide2LeftTransformer());

        transformers.add(new Slide2RightTransformer());

        transformers.add(new Slide2TopTransformer());

        transformers.add(new DoorTransformer());

        transformers.add(new HorizontalCubeTransformer());

        transformers.add(new JigsawTransformer());

        transformers.add(new PullOutTransformer());

        transformers.add(new SplitOutTransformer());

        transformers.add(new VerticalCubeTransformer());

        transformers.add(new ZoomInTransformer());

        transformers.add(new ZoomOutTransformer());
    }

    @Override
    public String getType() {
        // Matches MultiPlayer.RES_TYPE_IMAGE, which MultiPlayer compares against to detect a
        // change of resource type.
        return "0";
    }

    @Override
    public void setPlayer(Object player) {

        // Only a XulView is accepted. If its render isn't a CustomPosterRender, wrapper stays
        // null, and start then schedules completion without binding any image.
        if (!(player instanceof XulView)) {
            throw new RuntimeException("Illegal arguments type, need com.dalnorix.xul.XulView, but " + player.getClass().getName());
        }
        posterView = (XulView) player;
        wrapper = CustomPosterImageWrapper.fromXulView(posterView);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {
        if (ObjUtil.notNull(wrapper)) {
            wrapper.updateBindingData(null);
        }
        // Dropping the callback and removing queued posts together ensures that a display timer
        // already queued never reports completion after stop.
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        XulLog.d(TAG, "destroy image player.");
        this.stop();
        if (ObjUtil.notNull(wrapper)) {
            wrapper.clearCacheDrawable();
        }
    }

    private long seek;

    @Override
    public void seekTo(long seek) {
        // Only stored here; start subtracts it from the duration.
        this.seek = seek;
    }

    @Override
    public void start() {
        final String url = getUrl();
        // An empty URL reports error code -1 and schedules no completion.
        if (TextUtils.isEmpty(url)) {
            if (ObjUtil.notNull(callback)) {
                callback.onError(null, -1, "url is empty.");
            }
        } else {
            XulDataNode dataNode = XulDataNode.obtainDataNode("result");
            XulDataNode item = dataNode.appendChild("item");
            item.appendChild("image", getUrl());
            if (ObjUtil.notNull(wrapper)) {
                wrapper.updateBindingData(dataNode, getTransformer(getUrl()));
            }

            long ONE_SEC = TimeUnit.SECONDS.toMillis(1);

            // Example: duration 10000 and seek 4000 give a 6000 ms timer; seek 9500 leaves 500,
            // which is raised to 1000 ms.
            long dur = duration - seek;
            if (dur < ONE_SEC) {
                runOnUiThreadDelay(onCompletion, ONE_SEC);
            } else {
                runOnUiThreadDelay(onCompletion, dur);
            }
        }
    }

    @Override
    public void setDuration(long duration) {
        if (duration > 0) {
            this.duration = duration;
        }
    }

    private void runOnUiThreadDelay(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Bound to the main looper, so onCompletion runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable onCompletion = new Runnable() {
        @Override
        public void run() {
            // The callback is read when the timer fires, so a caller that sets it to null in the
            // meantime suppresses the report.
            if (!ObjUtil.isNull(callback)) {
                callback.onCompletion(null);
            }
        }
    };

    /**
     * The same URL within the same hour of day always gets the same transition, while another hour
     * usually gives a different one.
     */
    public BaseTransformer getTransformer(String url) {
        int size = transformers.size();
        if (size <= 0) {
            return null;
        }

        // 相同的素材，尽量按不同的方式显示
        int index = getIndex(url);
        // getIndex yields 0..65535; modulo the 14 listed transitions, this selects an entry.
        index = index % size;
        if (index >= size) {
            index = 0;
        }

        return transformers.get(index);
    }

    /**
     * The key is the hour of day (0–23) followed by the URL, e.g. hour 9 and "a.jpg" give
     * "9a.jpg". The first four characters of its MD5 hex are read as base 16, giving 0..65535.
     */
    private int getIndex(String url) {
        Date date = new Date(
                XulTime.currentTimeMillis());
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);

        int index = cal.get(Calendar.HOUR_OF_DAY);

        String keyType = index + url;

        Integer seed = Integer.valueOf(XulUtils.calMD5(keyType).substring(0, 4), 16);

        return seed;
    }
}
