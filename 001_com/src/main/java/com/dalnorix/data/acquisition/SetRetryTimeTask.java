/*
 * Runnable that stores an already range-checked retry count, from 0 to 10, into
 * DEFAULT_RETRY_TIME.
 */
package com.dalnorix.data.acquisition;

final class SetRetryTimeTask implements Runnable {
    final int retryTime;

    SetRetryTimeTask(int retryTime) {
        this.retryTime = retryTime;
    }

    @Override
    public void run() {
        STCBigDataConfig.DEFAULT_RETRY_TIME = retryTime;
    }
}
