/*
 * The error report: the shared fields from ReportInfo plus the app error's four fields and a page
 * id. Each of these is filled through its setter after construction and stays null until then.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

public class ErrorBean_SDKPrivate extends BaseBean_SDKPrivate {
    public String error_type;
    public String error_code;
    public String error_desc;
    public String error_info;
    public String page_id;

    public ErrorBean_SDKPrivate(ReportInfo info) {
        super(info);
    }

    public void setError_type(String error_type) {
        this.error_type = error_type;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setError_desc(String error_desc) {
        this.error_desc = error_desc;
    }

    public void setError_info(String error_info) {
        this.error_info = error_info;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    /**
     * Overwrites the user_id that the base constructor copied from ReportInfo.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
