/*
 * Converts an external ErrorBean into the SDK's private error bean and adds the current page and
 * user from the report context. It then posts the result for background reporting through the base
 * manager.
 */
package com.dalnorix.data.acquisition.manager2.error;

import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanInternal.ErrorBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;

public class ErrorManager extends BaseManager implements ErrorListener {
    private static volatile ErrorManager instance;

    private ErrorManager(ReportInfo context, ReportSink callback) {
        super(context, callback);
    }

    /**
     * The first caller's context and sink are kept; arguments passed on later calls are ignored.
     */
    public static ErrorManager getInstance(ReportInfo c, ReportSink callback) {
        if (instance == null) {
            synchronized (ErrorManager.class) {
                if (instance == null) {
                    instance = new ErrorManager(c, callback);
                }
            }
        }
        return instance;
    }

    @Override
    public void onError(ErrorBean bean) {
        // The bean is constructed from the ReportInfo singleton, while the page and user fields
        // below come from this manager's stored context.
        ErrorBean_SDKPrivate bean2 = new ErrorBean_SDKPrivate(ReportInfo.getInstance());
        bean2.setError_code(bean.getError_code());
        bean2.setError_desc(bean.getError_desc());
        bean2.setError_info(bean.getError_info());
        bean2.setError_type(bean.getError_type());
        bean2.setPage_id(getContext().getPageId2());
        bean2.setPage_sid(getContext().getPageSid2());
        bean2.setUser_id(getContext().getReportUserId());
        // Posting queues the report on the executor, so onError returns before the sink receives
        // the bean.
        post(bean2, ErrorBean_SDKPrivate.class);
    }
}
