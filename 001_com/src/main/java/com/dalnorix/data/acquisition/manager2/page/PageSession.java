/*
 * Records one page visit: a performance record when it is ready and when it is loaded, plus an
 * open_page user action. The constructor starts the clock. pageReady creates the sid, builds the
 * ready record, reports the open page and registers with PageRegistry. pageLoaded builds the
 * loaded record and sends both records, and pageLeave sends them if that has not happened yet and
 * then unregisters. The reported flag lets the performance records go out at most once.
 */
package com.dalnorix.data.acquisition.manager2.page;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.type.PerformanceEventType;
import com.dalnorix.data.acquisition.beanExternal.type.UserActionType;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.manager2.builder.PerformanceBuilder;
import com.dalnorix.data.acquisition.util.DeviceUtils;

import java.util.ArrayList;

/**
 * 统计一个页面的数据
 */
public class PageSession extends BaseManager implements ISTCPage, ISTCPageInternal {
  /**
   * nanoTime at construction. It is the start passed to PerformanceBuilder for both records.
   */
  private long startTime = 0;
  private String pageSid = "";
  /**
   * Set once the records are posted. After that, no more performance records are built or sent.
   */
  private boolean reported;
  private PageRegistry manager;
  private IPageData pageData;
  private PerformanceBean_SDKPrivate readyData = null;
  private PerformanceBean_SDKPrivate loadedData = null;

  public PageSession(PageRegistry manager, ReportInfo dataCore, ReportSink dataConfig, IPageData pageData) {
    super(dataCore, dataConfig);
    this.manager = manager;
    this.pageData = pageData;
    startTime = System.nanoTime();
    reported = false;
  }

  @Override
  public void pageReady() {
    if(!STCBigDataConfig.isREPORT()) return;
    // Each call creates a new sid. This is the value PageRegistry later reads as the current page
    // sid.
    pageSid = DeviceUtils.generateUuid();
    if (!reported && getData() != null && getData().getPageParams() != null) {
      readyData = new PerformanceBuilder(getContext(), getData(), pageSid, startTime, PerformanceEventType.ready_page.name().toLowerCase()).build();
    }
    // Must come after the sid is set, because the open_page action copies getPageSid.
    reportOpenPage();
    // Registering makes this session the registry's current page.
    manager.addPage(this);
  }

  @Override
  public void pageLoaded() {
    if(!STCBigDataConfig.isREPORT()) return;
    // Without an earlier pageReady, loadedData is built with an empty sid. It is not sent, because
    // reportPerformance needs readyData.
    if (!reported && getData() != null && getData().getPageParams() != null) {
      loadedData = new PerformanceBuilder(getContext(), getData(), pageSid, startTime, PerformanceEventType.loaded_page.name().toLowerCase()).build();
      reportPerformance();
    }
  }

  @Override
  public void pageLeave() {
    if(!STCBigDataConfig.isREPORT()) return;
    // If the user leaves before pageLoaded, only the ready record is sent. If pageLoaded already
    // sent the records, reported makes this a no-op.
    reportPerformance();
    manager.removePage(this);
  }

  @Override
  public IPageData getData() {
    return pageData;
  }

  @Override
  public String getPageSid() {
    return pageSid;
  }

  @Override
  public PerformanceBean_SDKPrivate getReadyData() {
    return readyData;
  }

  @Override
  public PerformanceBean_SDKPrivate getLoadedData() {
    return loadedData;
  }

  private void reportPerformance() {
    // Nothing is sent until pageReady has built readyData, so a pageLoaded alone leaves reported
    // false.
    if (!reported && readyData != null){
      ArrayList<PerformanceBean_SDKPrivate> performances = new ArrayList<>(2);
      if (readyData != null){
        // The session id is stamped when the record is sent, not when it is built.
        readyData.setSession_id(getContext().getUserTag());
        performances.add(readyData);
      }
      if (loadedData != null){
        loadedData.setSession_id(getContext().getUserTag());
        performances.add(loadedData);
      }
      // Posts a list of one record (ready only) or two (ready then loaded).
      post(performances, PerformanceBean_SDKPrivate.class);
      reported = true;
    }
  }

  void reportOpenPage() {
    // With no second event source, no open_page action is reported at all.
    if (!TextUtils.isEmpty(getContext().getEventSource2())){
      UserActionData uad = new UserActionData();
      uad.event_name = UserActionType.open_page.name().toLowerCase();
      uad.event_source = getContext().getEventSource2();
      if (getData() != null && getData().getPageParams() != null){
        uad.event_target = getData().getPageParams().getEventSource();
      }
      // Wall-clock milliseconds, unlike the nanoTime start used for durations.
      uad.event_time = String.valueOf(System.currentTimeMillis());
      uad.page_sid = getPageSid();
      if (getData() != null && getData().getPageParams() != null){
        uad.putAllEventValue(DeviceUtils.pageParamsToMap(getData()));
      }
      AcquisitionEngine.getInstance().getUserActionListener().report(uad);
    }
  }
}
