/*
 * One heartbeat step, run on the owner's handler: it schedules the next step first, then sends a
 * beat and flushes the engine when reporting is enabled and the owner is active.
 */
package com.dalnorix.data.acquisition.manager2.heartbeat;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;

class HeartBeatTick implements Runnable {
    final HeartBeatManager owner;
    HeartBeatTick(HeartBeatManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Rescheduling before the checks keeps the cycle alive even while reporting is turned off.
        owner.handler.postDelayed(owner.tick, STCBigDataConfig.getHeartTime() * 1000);
        if (!STCBigDataConfig.isREPORT()) {
            return;
        }
        if (owner.active) {
            owner.sendHeartBeat();
            AcquisitionEngine.getInstance().flush();
        }
    }
}
