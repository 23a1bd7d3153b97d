/*
 * Runnable that stores an already range-checked heartbeat interval, in seconds, into
 * DEFAULT_HEARTBEAT_CYCLE when executed.
 */
package com.dalnorix.data.acquisition;

final class SetHeartTimeTask implements Runnable {
    final int heartTime;

    SetHeartTimeTask(int heartTime) {
        this.heartTime = heartTime;
    }

    @Override
    public void run() {
        STCBigDataConfig.DEFAULT_HEARTBEAT_CYCLE = heartTime;
    }
}
