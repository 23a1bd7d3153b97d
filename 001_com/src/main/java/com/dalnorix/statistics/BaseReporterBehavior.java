/*
 * Ties page lifecycle reporting to a XUL behavior. It reports page ready on start, page loaded on
 * resume (once per instance) and page leave on stop. Reporting happens only when the concrete
 * subclass also implements StcBigDataPageReportObj, which supplies the page type, id and event
 * source. Otherwise stcPage stays null and the loaded and leave calls do nothing. PageParams are
 * built anew on each getPageParams call, so id and source are read from the subclass each time,
 * while one PageEventValue instance is shared and exposed to subclasses.
 */
package com.dalnorix.statistics;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.PageEventValue;
import com.dalnorix.data.acquisition.beanExternal.PageParams;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 上报数据的基本行为类
 */
public class BaseReporterBehavior extends XulUiBehavior {
    public static final String TAG = "BaseReporterBehavior";

    private StcBigDataPageReportObj pageReportObj;

    protected ISTCPage stcPage;
    private IPageData pageData;
    private PageEventValue pageEventValue;
    private boolean loaded = false;

    public BaseReporterBehavior(XulPresenter presenter) {
        super(presenter);
    }

    @Override
    public void xulOnStart() {
        super.xulOnStart();
        onPageReady();
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
        onPageLeave();
    }

    private void onPageReady() {
        // Subclasses opt in by implementing the interface; this check is what makes the cast below
        // hold.
        if (!(this instanceof StcBigDataPageReportObj)) {
            XulLog.d(TAG, "非上报对象，取消上报。");
            return;
        }
        pageReportObj = (StcBigDataPageReportObj) this;

        pageEventValue = new PageEventValue(pageReportObj.getPageType());
        pageData = new IPageData() {
            @Override
            public PageParams getPageParams() {
                return new PageParams(pageReportObj.getPageId(),
                        pageReportObj.getEventSource(), pageEventValue);
            }
        };
        // A new page object is created on every start, replacing any one from an earlier start.
        stcPage = STCBigData.pageCreate(pageData);
        stcPage.pageReady();
    }

    /**
     * 获取当前页面事件值
     * @return PageEventValue
     */
    public PageEventValue getPageEventValue() {
        // Null until xulOnStart has run on a reporting subclass.
        return pageEventValue;
    }

    /**
     * 页面加载完成上报，只上报一次
     */
    public void onPageLoaded() {
        if (stcPage != null && !loaded) {
            stcPage.pageLoaded();
        }
        // Never reset. After a stop and a second start, the recreated stcPage gets pageReady but
        // no pageLoaded.
        loaded = true;
    }

    /**
     * 页面离开上报
     */
    private void onPageLeave() {
        // Also null when leave arrives for a page that never reported ready.
        if (stcPage != null) {
            stcPage.pageLeave();
        }
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        onPageLoaded();
    }
}
