/*
 * Base for error reports. The constructor captures the error code, the detail, the key from
 * Logger.reportTerminalLogSecretPrefix and the local IP for each instance, while the device and
 * app details are static fields shared by every report. Each report also carries an upload failure
 * count and a trigger flag, which only their accessors here read and set.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.os.Build;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.utils.AppUtils;

import java.io.Serializable;

public abstract class BaseInfo implements Serializable {
    public String errcode;
    public String errdetail;
    public String key;
    public String local_ip;
    /**
     * Static fields without an initializer stay null until assigned, and as static fields they are
     * left out when an instance is serialized.
     */
    public static String appversion;
    public static String device_id;
    public static String device_mac;
    public static String manufac = android.os.Build.MANUFACTURER;
    public static String model = Build.MODEL;
    public static String os_type = "android_stb";
    public static String os_version = "android " + Build.VERSION.RELEASE;
    public static String device_resolution;
    public static String project_id;
    public static String uuid;
    public static String uname;

    private int uploadFailCount;//上传失败次数
    private boolean isTriggerUploadToService = false;

    public BaseInfo(String errcode, String errdetail) {
        this.errcode = errcode;
        this.errdetail = errdetail;
        // Copied at construction, so a later change to the prefix does not alter reports that
        // already exist.
        key = Logger.reportTerminalLogSecretPrefix;
        local_ip = AppUtils.getLocalIpAddress();
    }

    public String getErrcode() {
        return errcode;
    }

    public String getKey() {
        return key;
    }

    public int getUploadFailCount() {
        return uploadFailCount;
    }

    public void setUploadFailCount(int uploadFailCount) {
        this.uploadFailCount = uploadFailCount;
    }

    public boolean isTriggerUploadToService() {
        return isTriggerUploadToService;
    }

    public void setTriggerUploadToService(boolean triggerUploadToService) {
        isTriggerUploadToService = triggerUploadToService;
    }
}
