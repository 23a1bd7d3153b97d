/*
 * A report that has only the shared BaseBean_SDKPrivate fields and adds none of its own.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

public class AppSessionBean_SDKPrivate extends BaseBean_SDKPrivate {
    public AppSessionBean_SDKPrivate(ReportInfo info) {
        super(info);
    }
}
