/*
 * Runnable that sets the REPORT flag, which STCBigDataConfig.isREPORT reads, when executed.
 */
package com.dalnorix.data.acquisition;

final class SetReportTask implements Runnable {
    final boolean report;

    SetReportTask(boolean report) {
        this.report = report;
    }

    @Override
    public void run() {
        STCBigDataConfig.REPORT = report;
    }
}
