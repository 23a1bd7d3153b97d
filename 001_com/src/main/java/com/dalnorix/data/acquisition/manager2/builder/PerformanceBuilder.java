/*
 * Builds a performance report bean for a page event. The page's parameters become the event
 * values, while the page session id, event name and start time come from the constructor. The
 * duration is worked out when createBean runs, so it measures up to the moment of build().
 */
package com.dalnorix.data.acquisition.manager2.builder;

import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.util.DeviceUtils;

import java.util.Map;

public class PerformanceBuilder extends BeanBuilder<IPageData, PerformanceBean_SDKPrivate> {
  private String pageSid;
  private long startNanos;
  private String eventName;

  public PerformanceBuilder(ReportInfo core, IPageData bean, String pageSid, long startNanos, String eventName) {
    super(core, bean);
    this.pageSid = pageSid;
    this.startNanos = startNanos;
    this.eventName = eventName;
  }

  @Override
  protected PerformanceBean_SDKPrivate createBean(ReportInfo core, IPageData pageData) {
    Map<String, Object> eventValue = DeviceUtils.pageParamsToMap(pageData);
    PerformanceBean_SDKPrivate bean = new PerformanceBean_SDKPrivate(core);//用于报单的对象
    //==================================处理事件参数====================================
    bean.setPage_sid(pageSid);
    bean.setP_event_name(eventName);
    bean.setP_event_source(pageData.getPageParams().getEventSource());
    // The target is always an empty string for this report.
    bean.setP_event_target("");
    // The event time is wall-clock milliseconds at build time, not when startNanos was taken.
    bean.setP_event_time(String.valueOf(System.currentTimeMillis()));
    // startNanos must come from System.nanoTime, since only differences of that clock mean
    // anything. Integer division by 1,000,000 turns nanoseconds into whole milliseconds, so
    // 2,500,000 ns elapsed gives "2".
    bean.setP_event_duration(String.valueOf((System.nanoTime() - startNanos) / 1000000));

    bean.putEventValueAll(eventValue);

    return bean;
  }
}
