/*
 * Holds one upload: data stream, file name, path, key and source report.
 */
package com.dalnorix.tianwei.sdk.bo;

import java.io.ByteArrayOutputStream;

public class UploadInfo {
    public ByteArrayOutputStream byteArrayOutputStream;
    public String fileName;
    public BaseInfo info;
    public String filePath;
    public String fileKey;
}
