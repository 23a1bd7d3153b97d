/*
 * Runnable that hands the report URL to ReportUrlConfig and switches reporting on or off according
 * to that URL.
 */
package com.dalnorix.data.acquisition;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.util.ReportUrlConfig;

final class SetReportUrlTask implements Runnable {
    final String reportUrl;

    SetReportUrlTask(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(reportUrl) || !reportUrl.startsWith("http://")) {
            STCBigDataConfig.setREPORT(false);
        } else {
            STCBigDataConfig.setREPORT(true);
        }
        ReportUrlConfig.setReportUrl(reportUrl);
    }
}
