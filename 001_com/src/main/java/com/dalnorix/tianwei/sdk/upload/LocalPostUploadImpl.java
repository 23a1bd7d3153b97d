/*
 * Saves the upload as a local zip through ZipFlieTools and always reports success (1).
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

public class LocalPostUploadImpl extends BaseUploadImpl{
    @Override
    public int doUpload(UploadInfo info) {
        // 存储本地文件
        ZipFlieTools.saveZipFile(info);
        return 1;
    }
}
