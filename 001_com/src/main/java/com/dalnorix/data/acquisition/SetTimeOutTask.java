/*
 * Runnable that stores an already range-checked timeout, in seconds, into DEFAULT_TIMEOUT.
 */
package com.dalnorix.data.acquisition;

final class SetTimeOutTask implements Runnable {
    final int timeOut;

    SetTimeOutTask(int timeOut) {
        this.timeOut = timeOut;
    }

    @Override
    public void run() {
        STCBigDataConfig.DEFAULT_TIMEOUT = timeOut;
    }
}
