/*
 * Upload strategy base class: doUpload returns one of these status constants, and UploadService
 * uses it to decide whether to delete, retry or drop the item.
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;

public abstract class BaseUploadImpl {
    public static final int STATUS_UPLOAD_SUCCESS = 1;//成功
    public static final int STATUS_UPLOAD_FAIL = 2;//失败
    public static final int STATUS_UPLOAD_UNNEED = 3;//无需上传
    public static final int STATUS_UPLOAD_ABANDON = 4;//放弃上报
    public static final int STATUS_UPLOAD_CRASHED = 5;//上报时崩溃

    public abstract int doUpload(UploadInfo info);
}
