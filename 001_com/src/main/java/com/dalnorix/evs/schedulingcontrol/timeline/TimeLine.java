/*
 * Process-wide singleton that stores, per mode string, the list of priority timelines and the set
 * of runnables posted to a main-looper Handler. Incoming nodes are routed by their
 * arrange_film_mode attribute to a freshly created mode object, which reads and writes these
 * shared maps. The one registered TimeEvent receives the start and stop notices.
 */
package com.dalnorix.evs.schedulingcontrol.timeline;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.evs.schedulingcontrol.timeline.mode.NormalMode;
import com.dalnorix.evs.schedulingcontrol.timeline.mode.PushMode;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum TimeLine {
    INSTANCE;
    private static final String TAG = TimeLine.class.getSimpleName();
    private Map<String, List<PriorityTimeline>> lines = new HashMap<>();
    private Map<String, Set<Runnable>> eventMap = new HashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held, so setting a new one replaces the old one; mode code checks it
     * for null before calling it.
     */
    private TimeEvent mTimeEvent;


    TimeLine() {

    }

    /**
     * 注册事件监听器 只有一个也只有一个
     */
    public void setTimeEvent(TimeEvent timeEvent) {
        this.mTimeEvent = timeEvent;
    }

    public TimeEvent getTimeEvent() {
        return mTimeEvent;
    }

    /**
     * 收到服务器返回的数据
     */
    public void receiveEvent(XulDataNode eventNode) {
        // The order matters: the timeline is merged first, then start callbacks are reposted
        // against it, then the next two hours are handed to content management.
        DealEvent dealEvent = selectEvent(eventNode);
        if (dealEvent != null) {
            dealEvent.arrangeEvent(eventNode);
            dealEvent.sentDelayEvent();
            dealEvent.checkTimeLine();
        }
    }

    private DealEvent selectEvent(XulDataNode eventNode) {
        DealEvent dealEvent = null;
        String mode = eventNode.getAttributeValue("arrange_film_mode");
        // A mode other than push or normal leaves dealEvent null, so the event is dropped; a null
        // attribute value would make the String switch throw NullPointerException.
        switch (mode) {
            case PushMode.MODE:

                dealEvent = new PushMode();
                break;
            case NormalMode.MODE:
                dealEvent = new NormalMode();
                break;
        }
        return dealEvent;
    }


    public List<PriorityTimeline> getTimeLine(String type) {
        return lines.get(type);
    }

    public void addTimeLine(String type, List<PriorityTimeline> wrapper) {
        this.lines.put(type, wrapper);
    }


    public Map<String, Set<Runnable>> getEventMap() {
        return eventMap;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * 清空所有的时间线数据/任务
     */
    public void clearAll() {
        XulLog.w(TAG, "clearAll");
        // Only the pending callbacks are cancelled; the runnable sets stay in eventMap until a
        // mode's clearDelayMessage removes them.
        lines.clear();
        Collection<Set<Runnable>> sets = eventMap.values();
        for (Set<Runnable> runnables : sets) {
            for (Runnable runnable : runnables) {
                mHandler.removeCallbacks(runnable);
            }
        }
    }

    public interface TimeEvent<T> {
        /**
         * 任务到达开始时间时通知
         */
        void eventNotice(T task);

        /**
         * 任务需要停止时通知
         */
        void failureNotice(T task);
    }


}
