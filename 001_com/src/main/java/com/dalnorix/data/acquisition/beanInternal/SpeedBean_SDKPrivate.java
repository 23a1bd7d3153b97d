/*
 * A speed report: the shared fields plus the speed log text, fixed at construction.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

public class SpeedBean_SDKPrivate extends BaseBean_SDKPrivate {
    public String speed_log;

    public SpeedBean_SDKPrivate(ReportInfo info, String speed_log) {
        super(info);
        this.speed_log = speed_log;
    }
}
