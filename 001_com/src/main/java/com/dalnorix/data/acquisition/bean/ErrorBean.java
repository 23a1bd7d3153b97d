package com.dalnorix.data.acquisition.bean;

/**
 * The older name of the error bean, kept for STCBigData.sendErrorData's older overload.
 */
public class ErrorBean extends com.dalnorix.data.acquisition.beanExternal.ErrorBean {
    public ErrorBean(String error_type, String error_code, String error_desc, String error_info) {
        super(error_type, error_code, error_desc, error_info);
    }
}
