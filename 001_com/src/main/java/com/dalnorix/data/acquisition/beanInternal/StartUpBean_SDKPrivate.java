/*
 * A start-up report: the shared fields plus the total and ad durations, both stored as text and
 * set after construction.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

public class StartUpBean_SDKPrivate extends BaseBean_SDKPrivate {
    public String duration;
    public String ad_duration;

    public StartUpBean_SDKPrivate(ReportInfo info) {
        super(info);
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setAd_duration(String ad_duration) {
        this.ad_duration = ad_duration;
    }
}
