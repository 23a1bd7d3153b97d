/*
 * Builds the SDK's user-action bean by copying the page session id, event time, source, target and
 * value map from a UserActionData object. Unlike the other builders, it stamps no time of its own
 * and takes no extra arguments.
 */
package com.dalnorix.data.acquisition.manager2.builder;

import com.dalnorix.data.acquisition.beanInternal.UserActionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.data2.ReportInfo;

public class UserActionBuilder extends BeanBuilder<UserActionData, UserActionBean_SDKPrivate> {
  public UserActionBuilder(ReportInfo core, UserActionData bean) {
    super(core, bean);
  }

  @Override
  protected UserActionBean_SDKPrivate createBean(ReportInfo core, UserActionData bean) {
    UserActionBean_SDKPrivate b = new UserActionBean_SDKPrivate(core);
    b.setPage_sid(bean.page_sid);
    b.setEvent_time(bean.event_time);
    b.setEvent_source(bean.event_source);
    b.setEvent_target(bean.event_target);
    // The value map is merged in through putEventValueAll rather than set as a field.
    b.putEventValueAll(bean.event_value);
    return b;
  }
}
