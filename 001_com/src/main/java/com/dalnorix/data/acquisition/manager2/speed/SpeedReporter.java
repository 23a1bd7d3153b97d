/*
 * A singleton that turns each SpeedBean it receives into the SDK's speed bean and posts it through
 * the BaseManager it extends. Every callback leads to one post, with no filtering or
 * deduplication.
 */
package com.dalnorix.data.acquisition.manager2.speed;

import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.beanInternal.SpeedBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;

public class SpeedReporter extends BaseManager implements SpeedListener {
  private static volatile SpeedReporter instance;

  private SpeedReporter(ReportInfo rpt, ReportSink sink) {
    super(rpt, sink);
  }

  /**
   * rpt and sink take effect only on the first call; later calls return the existing instance and
   * ignore them.
   */
  public static SpeedReporter getInstance(ReportInfo rpt, ReportSink sink) {
    if (instance == null) {
      synchronized (SpeedReporter.class) {
        if (instance == null) {
          instance = new SpeedReporter(rpt, sink);

        }
      }
    }
    return instance;
  }

  @Override
  public void onSpeed(SpeedBean speedbean) {
    // Only the speed_log of the incoming bean is carried over, and the bean is built with
    // ReportInfo.getInstance(), not the rpt given to getInstance.
    SpeedBean_SDKPrivate speedBean_sdkPrivate = new SpeedBean_SDKPrivate(ReportInfo.getInstance(), speedbean.speed_log);
    post(speedBean_sdkPrivate, SpeedBean_SDKPrivate.class);
  }
}
