/*
 * Runnable that delivers a heartbeat bean to the owner's report sink, passing false as the third
 * report argument where DispatchTask passes true.
 */
package com.dalnorix.data.acquisition.manager2.heartbeat;

class HeartBeatDispatchTask implements Runnable {
    final HeartBeatManager owner;
    final Object payload;
    final Class type;

    HeartBeatDispatchTask(HeartBeatManager owner, Object payload, Class type) {
        this.owner = owner;
        this.payload = payload;
        this.type = type;
    }

    @Override
    public void run() {
        owner.callback.report(payload, type, false);
    }
}
