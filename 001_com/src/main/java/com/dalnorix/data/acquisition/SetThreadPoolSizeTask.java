/*
 * Runnable that stores a thread-pool size, already checked to be in 1..50, into
 * DEFAULT_THREAD_POOL_SIZE when executed.
 */
package com.dalnorix.data.acquisition;

final class SetThreadPoolSizeTask implements Runnable {
    final int threadPoolSize;

    SetThreadPoolSizeTask(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    @Override
    public void run() {
        STCBigDataConfig.DEFAULT_THREAD_POOL_SIZE = threadPoolSize;
    }
}
