/*
 * Singleton that keeps the registered home screen behavior so other code can close it. It also
 * records when the last key event arrived, so callers can measure how long the user has been idle.
 */
package com.dalnorix.evs.schedulingcontrol.eventnotice;

import android.view.KeyEvent;

import com.dalnorix.evs.schedulingcontrol.page.PaiPianHomeBehavior;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

public class PaiPianOperateMonitor {

    private static final PaiPianOperateMonitor ourInstance = new PaiPianOperateMonitor();

    public static PaiPianOperateMonitor getInstance() {
        return ourInstance;
    }
    private PaiPianHomeBehavior mPaiPianBehavior;
    private long mLastKeyEvent ;
    private PaiPianOperateMonitor() {
        // -1 means no key has been seen yet, so idleTime returns about the whole current
        // timestamp: at time 1000 it returns 1001.
        this.mLastKeyEvent = -1;
    }
    public void registerPaiPianBehavior(PaiPianHomeBehavior paiPian) {
        // A later registration replaces the earlier one.
        this.mPaiPianBehavior = paiPian;
        XulLog.d("opmonitor","registerPaiPianBehavior"+paiPian);
    }
    public void closePaiPianBehavior () {//关闭排片界面
        XulLog.d("opmonitor","closePaiPianBehavior"+mPaiPianBehavior);
        // Does nothing when no behavior has been registered.
        if(mPaiPianBehavior!=null){
            mPaiPianBehavior.finish();
        }

    }
    public void onKeyEvent(KeyEvent event) {
        mLastKeyEvent = XulTime.currentTimeMillis();
        XulLog.d("opmonitor","onKeyEvent = "+mLastKeyEvent);
    }
    public long idleTime () {
        long timestamp = XulTime.currentTimeMillis();
        XulLog.d("opmonitor","idleTime()  timestamp = "+timestamp+" lastKeyEvent = "+this.mLastKeyEvent);
        return timestamp - this.mLastKeyEvent;
    }
}
