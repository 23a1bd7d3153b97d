/*
 * Turns UserActionData records into UserActionBean_SDKPrivate beans and posts them through a
 * single shared instance. Before each report it asks the engine's session manager whether the time
 * since the last action has expired, and refreshes the session if so. Each report, and event 0,
 * resets that clock.
 */
package com.dalnorix.data.acquisition.manager2.useraction;

import com.dalnorix.data.acquisition.beanInternal.UserActionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.manager2.builder.UserActionBuilder;

/**
 * 用户操作数据报操作
 */
public class UserActionReporter extends BaseManager implements UserActionListener {
  /**
   * Milliseconds derived from nanoTime. It is -1 before any action, and that value is passed to
   * isExpired as is.
   */
  private long lastActionTime = -1;
  private static volatile UserActionReporter instance;

  private UserActionReporter(ReportInfo dataCore, ReportSink dataConfig) {
    super(dataCore, dataConfig);
  }

  /**
   * The arguments are used only by the first call.
   */
  public static UserActionReporter getInstance(ReportInfo dataCore, ReportSink dataConfig) {
    if (instance == null) {
      synchronized (UserActionReporter.class) {
        if (instance == null) {
          instance = new UserActionReporter(dataCore, dataConfig);
        }
      }
    }
    return instance;
  }

  @Override
  public void report(UserActionData data) {
    // The refresh happens before the bean is built and its session id is read.
    if (AcquisitionEngine.getInstance().getSessionManager().isExpired(lastActionTime)) {
      AcquisitionEngine.getInstance().getSessionManager().refresh();
    }
    UserActionBean_SDKPrivate bean = new UserActionBuilder(getContext(), data).build();
    bean.setEvent_name(data.event_name);
    bean.setEvent_source(data.event_source);
    bean.setEvent_target(data.event_target);
    bean.setEvent_time(data.event_time);
    bean.setPage_sid(data.page_sid);
    bean.putEventValueAll(data.event_value);
    bean.setSession_id(getContext().getUserTag());
    post(bean, UserActionBean_SDKPrivate.class);
    // Stamped after posting, so the next report measures its gap from this one.
    lastActionTime = System.nanoTime() / 1000000;
  }

  @Override
  public void onEvent(int event, Object data) {
    switch (event) {
      case 0:
        // Event 0 restarts the activity clock without reporting anything.
        lastActionTime = System.nanoTime() / 1000000;
        break;
      default:
        break;
    }
  }
}
