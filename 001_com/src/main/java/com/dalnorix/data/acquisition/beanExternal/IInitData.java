/*
 * BaseInitData implements it. AcquisitionEngine.init hands the instance to ReportInfo, and only a
 * BaseInitData can later be changed through updateUserInfo.
 */
package com.dalnorix.data.acquisition.beanExternal;

import com.dalnorix.data.acquisition.beanExternal.type.ClientType;

/**
 * The app's and the device's fields that every report carries.
 */
public interface IInitData {
    String getApkVersion();

    String getSpId();

    String getDeviceId();

    String getMacId();

    ClientType getClientType();

    String getSystemVersion();

    String getSystemName();

    String getNetWorkType();

    String getRegionCode();

    String getLatitude();

    String getLongitude();

    String getPlatformId();

    String getUserId();
}
