/*
 * Turns the system's close-system-dialogs broadcast into home-key callbacks. A caller sets a
 * HomeKeyWatchListener, then calls startWatch to register the inner receiver and stopWatch to
 * remove it. The receiver reads the reason extra and forwards "homekey" as a press and
 * "recentapps" as a long press.
 */
package com.dalnorix.evs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dalnorix.xulapp.utils.XulLog;

public class HomeKeyWatcher {
    private static final String TAG = HomeKeyWatcher.class.getSimpleName();
    private Context mContext;
    private HomeKeyWatchListener mHomeKeyWatchListener;

    public HomeKeyWatcher(Context pContext) {
        this.mContext = pContext;

    }
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts with no reason, or with any reason other than the two below, are
                // ignored.
                if (TextUtils.isEmpty(reason)) {
                    return;
                }
                XulLog.i(TAG, "reason:" + reason);
                if ("homekey".equals(reason)) {
                    HomeKeyWatcher.this.onHomeBtnPress();
                } else if ("recentapps".equals(reason)) {
                    HomeKeyWatcher.this.onHomeBtnLongPress();
                }
            }
        }
    };

    /**
     * Events that arrive while no listener is set are dropped, so set the listener before
     * startWatch to see every one.
     */
    public void setHomeKeyWatchListener(final HomeKeyWatchListener pListener) {
        this.mHomeKeyWatchListener = pListener;
    }

    /**
     * Registration errors are swallowed, so a failed start leaves the watcher inactive without any
     * sign.
     */
    public void startWatch() {
        try {
            mContext.registerReceiver(intentReceiver, new IntentFilter(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception err) {

        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and that error is swallowed here,
     * so calling stopWatch twice or before startWatch has no effect.
     */
    public void stopWatch() {
        try {
            mContext.unregisterReceiver(intentReceiver);
        } catch (Exception err) {
        }

    }

    public interface HomeKeyWatchListener {
        /**
         * 用户点击Home键
         */
        void onHomeBtnPress();

        /**
         * 用户长按Home键
         */
        void onHomeBtnLongPress();
    }

    private void onHomeBtnPress() {
        if (mHomeKeyWatchListener != null) {
            mHomeKeyWatchListener.onHomeBtnPress();
        }
    }

    private void onHomeBtnLongPress() {
        if (mHomeKeyWatchListener != null) {
            mHomeKeyWatchListener.onHomeBtnLongPress();
        }
    }
}
