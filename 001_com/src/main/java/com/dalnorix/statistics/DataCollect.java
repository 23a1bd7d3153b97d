/*
 * Singleton enum that forwards player lifecycle events from the XUL message center to the
 * data-acquisition play action. After init registers the instance, a message with tag 114689 that
 * carries an IPlayData creates the current ISTCPlayAction. Each other subscribed tag calls one
 * step on that action: API start or end, prepare, play, pause, buffer, drag, error, complete or
 * close. Handlers run in ASYNC mode and, apart from the create handler, ignore their payload.
 * Until a play action exists, every step handler does nothing.
 */
package com.dalnorix.statistics;

import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 这个类主要用于播放数据的收集
 */
public enum DataCollect {
    INSTANCE;

    private static final String TAG = "DataCollect";
    /**
     * Shared by every handler and written only by playActionCreate.
     */
    protected ISTCPlayAction mStcPlayAction;

    public void init() {
        XulLog.d(TAG, "DataCollector register");
        // Registers this instance so the XulSubscriber methods below can be matched by their tags.
        XulMessageCenter.getDefault().register(this);
    }

    @XulSubscriber(tag = 114689, mode = XulThreadMode.ASYNC)
    private void playActionCreate(Object obj) {
        // Payloads that are not IPlayData are ignored and leave any previous action in place.
        if (obj instanceof IPlayData) {
            XulLog.d(TAG, "DataCollector playActionCreate");
            // Overwrites any earlier action without closing it; all later events go to the new
            // one.
            mStcPlayAction = STCBigData.playActionCreate((IPlayData)obj);
        }
    }

    @XulSubscriber(tag = 114690, mode = XulThreadMode.ASYNC)
    private void onReportStartApi(Object obj) {
        // Events that arrive before any create event are dropped silently; the same guard applies
        // to every step handler below.
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onReportStartApi");
            mStcPlayAction.startApi();
        }
    }

    @XulSubscriber(tag = 114691, mode = XulThreadMode.ASYNC)
    private void onReportEndApi(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onReportEndApi");
            mStcPlayAction.endApi();
        }
    }

    @XulSubscriber(tag = 114692, mode = XulThreadMode.ASYNC)
    private void onStartPrepare(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onStartPrepare");
            mStcPlayAction.startPrepare();
        }
    }

    @XulSubscriber(tag = 114693, mode = XulThreadMode.ASYNC)
    private void onEndPrepare(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onEndPrepare");
            mStcPlayAction.endPrepare();
        }
    }

    @XulSubscriber(tag = 114694, mode = XulThreadMode.ASYNC)
    private void onStartPlay(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onStartPlay");
            mStcPlayAction.play();
        }
    }

    @XulSubscriber(tag = 114695, mode = XulThreadMode.ASYNC)
    private void onStarPause(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onStarPause");
            mStcPlayAction.startPause();
        }
    }

    @XulSubscriber(tag = 114696, mode = XulThreadMode.ASYNC)
    private void onEndPause(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onEndPause");
            mStcPlayAction.endPause();
        }
    }

    @XulSubscriber(tag = 114697, mode = XulThreadMode.ASYNC)
    private void onStartBuffer(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onStartBuffer");
            mStcPlayAction.startBuffer();
        }
    }

    /**
     * Handlers are matched by their exact tag value, not by their position in this class.
     */
    @XulSubscriber(tag = 114704, mode = XulThreadMode.ASYNC)
    private void onEndBuffer(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onEndBuffer");
            mStcPlayAction.endBuffer();
        }
    }

    @XulSubscriber(tag = 114705, mode = XulThreadMode.ASYNC)
    private void onStartDrag(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onStartDrag");
            mStcPlayAction.startDrag();
        }
    }

    @XulSubscriber(tag = 114706, mode = XulThreadMode.ASYNC)
    private void onEndDrag(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onEndDrag");
            mStcPlayAction.endDrag();
        }
    }

    @XulSubscriber(tag = 114707, mode = XulThreadMode.ASYNC)
    private void onError(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onError");
            mStcPlayAction.error();
        }
    }

    @XulSubscriber(tag = 114708, mode = XulThreadMode.ASYNC)
    private void onComplete(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onComplete");
            mStcPlayAction.complete();
        }
    }

    @XulSubscriber(tag = 114709, mode = XulThreadMode.ASYNC)
    private void onRelease(Object obj) {
        if (mStcPlayAction != null) {
            XulLog.d(TAG, "DataCollector onRelease");
            // Closes the action but keeps the reference, so later events still reach it until
            // another create event replaces it.
            mStcPlayAction.close();
        }
    }
}
