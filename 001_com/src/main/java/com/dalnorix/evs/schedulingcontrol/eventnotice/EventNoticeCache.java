/*
 * Holds at most one schedule node in a process-wide singleton and drops it once TimeLineHelper
 * reports it no longer available. storeCache replaces the held node, removeCache clears it only
 * when given that same instance, and autoRun hands a still-valid node to ControllerCenter for a
 * forced start.
 */
package com.dalnorix.evs.schedulingcontrol.eventnotice;

import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.timeline.TimeLineHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

public enum  EventNoticeCache implements NoticeCache {
    INSTANCE();

    private XulDataNode mLastNode;
    private static final String TAG = "EventNoticeCache";

    @Override
    public void storeCache(XulDataNode dataNode) {
        mLastNode = dataNode;
    }

    @Override
    public void removeCache(XulDataNode dataNode) {
        if (mLastNode != null && dataNode == mLastNode) {
            XulLog.d(TAG, "删除当前排片");
            mLastNode = null;
        }
    }

    @Override
    public void autoRun() {
        if (isEmpty()) {
            XulLog.d(TAG, "autoRun node is empty");
            return;
        }
        ControllerCenter.INSTANCE.forceStartControllable(mLastNode);
    }

    /**
     * Runs only from isEmpty, so expiry is noticed only when the cache is checked.
     */
    private void checkExpired(){
        if(mLastNode != null && !TimeLineHelper.checkTaskAvailability(mLastNode)){
            mLastNode = null;
        }
    }

    public boolean isEmpty() {
        checkExpired();
        return mLastNode == null;
    }
}
