/*
 * Runnable posted by STCBigDataConfig.setDebug; it writes the DEBUG flag when TaskExecutor runs
 * it.
 */
package com.dalnorix.data.acquisition;

final class SetDebugTask implements Runnable {
    final boolean debug;

    SetDebugTask(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void run() {
        STCBigDataConfig.DEBUG = debug;
    }
}
