/*
 * Report holding only an error code and detail, plus BaseInfo's shared fields.
 */
package com.dalnorix.tianwei.sdk.bo;

public class AutoInfo extends BaseInfo {

    public AutoInfo(String errcode, String errdetail) {
        super(errcode, errdetail);
    }
}
