/*
 * A singleton that reports the boot time at most once until it is reset. onStartUp checks the
 * durations and posts a single bean. Dispatched event 0 records a start time, and event 1 clears
 * both the start time and the uploaded flag, so a new report may be sent.
 */
package com.dalnorix.data.acquisition.manager2.startup;

import com.dalnorix.data.acquisition.beanInternal.StartUpBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.util.DebugLog;

public class StartUpReporter extends BaseManager implements StartUpListener {
  private static volatile StartUpReporter instance;


  /**
   * -1 means no start has been marked since creation or the last reset.
   */
  long startNanos = -1;

  /**
   * Set after a successful post; it blocks repeat reports until reset() clears it.
   */
  boolean uploaded;


  private StartUpReporter(ReportInfo rpt, ReportSink sink) {
    super(rpt, sink);
  }

  public static StartUpReporter getInstance(ReportInfo rpt, ReportSink sink) {
    if (instance == null) {
      synchronized (StartUpReporter.class) {
        if (instance == null) {
          instance = new StartUpReporter(rpt, sink);
        }
      }
    }
    return instance;
  }


  @Override
  public void onStartUp(long totalDuration, long adDuration) {

    // Only the first valid call between resets is reported.
    if (uploaded) {
      DebugLog.logError("-STARTUP ", "has upload start up");
      return;
    }

    // The ad time must be non-negative and strictly less than the total. For example, total 5000
    // and ad 1200 passes, while total 3000 and ad 3000 is rejected and does not set uploaded.
    if (totalDuration < 0 || adDuration < 0 || adDuration >= totalDuration) {
      DebugLog.logError("-STARTUP ", "upload start up error--->total_duration=" + totalDuration + ",ad_duration=" + adDuration);
      return;
    }
    StartUpBean_SDKPrivate startUpBean = new StartUpBean_SDKPrivate(getContext());
    startUpBean.setAd_duration(String.valueOf(adDuration));
    startUpBean.setDuration(String.valueOf(totalDuration));

    post(startUpBean, StartUpBean_SDKPrivate.class);
    // The flag is set only after post, so an invalid call leaves the next call free to report.
    uploaded = true;
  }


  @Override
  public void onEvent(int type, Object msg) {
    // The base class handles the event first, then this class adds its own meaning for types 0 and
    // 1; other types do nothing more here.
    super.onEvent(type, msg);
    switch (type) {
      case 0:
        markStart();
        break;
      case 1:
        reset();
        break;
    }
  }

  /**
   * 记录起始时间
   */
  void markStart() {
    // nanoTime is monotonic, so a later difference from it gives elapsed time that is unaffected
    // by wall-clock changes.
    startNanos = System.nanoTime();
  }

  void reset() {
    uploaded = false;
    startNanos = -1;
  }
}
