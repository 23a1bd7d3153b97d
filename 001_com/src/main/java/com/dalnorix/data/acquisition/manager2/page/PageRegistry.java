/*
 * Tracks which page sessions are open and which one was added last. pageCreate hands out
 * PageSession objects bound to this registry. Each session adds itself through addPage and removes
 * itself through removePage. The current-page getters read the newest page through a weak
 * reference and cache its id and sid, so they keep returning the last known values after that page
 * is collected. The registry listens to EventDispatcher from construction on.
 */
package com.dalnorix.data.acquisition.manager2.page;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.event.EventDispatcher;
import com.dalnorix.data.acquisition.manager2.event.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 统计页面的总manager,实现IPageManager 为实际使用pageManger外部接口对象,实现getCurrentPage,getCurrentPageSid等外部调用方法，实现EventListener接口，收到事件1后清除所有页面信息
 */
public class PageRegistry implements EventListener, IPageManager {
  private ReportInfo dataCore;
  private ReportSink dataConfig;
  /**
   * Holds the last value read from the current page. It is empty until a page is seen and again
   * after event 1.
   */
  private String currentPageSid = "";
  private String currentPageId = "";
  private ArrayList<WeakReference<ISTCPageInternal>> pages;
  /**
   * Set by addPage and cleared only by event 1. removePage leaves it alone, so a page that has
   * left stays current until it is collected or another page is added.
   */
  private WeakReference<ISTCPageInternal> currentPageRef;

  private static volatile PageRegistry instance;

  private PageRegistry(ReportInfo dataCore, ReportSink dataConfig) {
    this.dataCore = dataCore;
    this.dataConfig = dataConfig;
    pages = new ArrayList<>();
    // Runs once, because the constructor only runs for the single instance.
    EventDispatcher.getInstance().addListener(this);
  }

  /**
   * The arguments are used only by the first call. Later calls return the existing instance and
   * ignore them.
   */
  public static PageRegistry getInstance(ReportInfo dataCore, ReportSink dataConfig) {
    if (instance == null) {
      synchronized (PageRegistry.class) {
        if (instance == null) {
          instance = new PageRegistry(dataCore, dataConfig);
        }
      }
    }
    return instance;
  }

  @Override
  public ISTCPage pageCreate(IPageData data) {
    return new PageSession(this, dataCore, dataConfig, data);
  }

  @Override
  public ISTCPageInternal getCurrentPage() {
    return currentPageRef == null ? null: currentPageRef.get();
  }

  @Override
  public String getCurrentPageId() {
    // If any link in the chain is missing, the previously cached id is returned unchanged.
    if (currentPageRef != null && currentPageRef.get() != null &&
        currentPageRef.get().getData() != null && currentPageRef.get().getData().getPageParams() != null) {
      currentPageId = currentPageRef.get().getData().getPageParams().getPageId();
    }
    return currentPageId;
  }

  @Override
  public String getCurrentPageSid() {
    if (currentPageRef != null && currentPageRef.get() != null) {
      currentPageSid = currentPageRef.get().getPageSid();
    }
    return currentPageSid;
  }

  @Override
  public boolean hasPage() {
    // Counts entries whose page was collected but not yet purged, since only removePage drops
    // cleared references.
    return pages.size()>0;
  }

  public void addPage(ISTCPageInternal page) {
    // Appends even if the page is already listed, and makes it the current page.
    pages.add(new WeakReference<>(page));
    currentPageRef = new WeakReference<>(page);
  }

  public void removePage(ISTCPageInternal page) {
    // Removes every entry for this page and, in the same pass, any entry whose page has been
    // collected.
    Iterator<WeakReference<ISTCPageInternal>> iterator = pages.iterator();
    while (iterator.hasNext()) {
      WeakReference<ISTCPageInternal> reference = iterator.next();
      if(reference.get() != null){
        if (reference.get() == page) {
          iterator.remove();
        }
      } else {
        iterator.remove();
      }
    }
  }

  @Override
  public void onEvent(int event, Object data) {
    switch (event) {
      case 1:
        currentPageRef = null;
        currentPageSid = "";
        currentPageId = "";
        pages.clear();
        break;
      default:
        break;
    }
  }
}
