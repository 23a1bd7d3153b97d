/*
 * Read-only view of a page: its data, its page sid and two performance beans, the ready one and
 * the loaded one.
 */
package com.dalnorix.data.acquisition.manager2.page;

import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;

/**
 * What the SDK reads of a page.
 */
public interface ISTCPageInternal {
    IPageData getData();

    String getPageSid();

    PerformanceBean_SDKPrivate getReadyData();

    PerformanceBean_SDKPrivate getLoadedData();
}
