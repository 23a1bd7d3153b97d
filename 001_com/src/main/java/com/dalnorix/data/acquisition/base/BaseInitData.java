/*
 * Answers IInitData from values the app passes in. The constructor takes the sp id and platform
 * id, and setters can replace the other fields at any time. The getters either read the current
 * field or ask DeviceUtils afresh on every call. Nothing is cached, so a change made through a
 * setter shows up on the next read.
 */
package com.dalnorix.data.acquisition.base;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.util.AppContext;
import com.dalnorix.data.acquisition.util.DeviceUtils;

/**
 * The init data the SDK can change later (region, platform, location, user). What is set as
 * versionNo, terminalType and cmsId is read as the apk version, client type and sp id; the device
 * fields are read from the device when asked. Province, city, model and token are kept only.
 */
public class BaseInitData implements IInitData {
    /**
     * Returned by getSpId. Only the constructor sets it, since there is no setter for it.
     */
    private String cmsId;
    private String platformId;
    /**
     * The String fields from here on start empty, so their getters return "" rather than null
     * until a setter runs.
     */
    private String versionNo = "";
    private String model = "";
    /**
     * Null until setTerminalType is called; getClientType falls back to the device's own type
     * while it stays null.
     */
    private ClientType terminalType;
    private String accessToken = "";
    private String province = "";
    private String city = "";
    private String regionCode = "";
    private String userId = "";

    public BaseInitData(String cmsId, String platformId) {
        this.cmsId = cmsId;
        this.platformId = platformId;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTerminalType(ClientType terminalType) {
        this.terminalType = terminalType;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * Replaces the platform id given to the constructor.
     */
    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getApkVersion() {
        return versionNo;
    }

    @Override
    public String getSpId() {
        return cmsId;
    }

    @Override
    public String getDeviceId() {
        // Read from the device on each call rather than stored, so it cannot be overridden here.
        return DeviceUtils.getDeviceId2(AppContext.getContext());
    }

    @Override
    public String getMacId() {
        return DeviceUtils.getMacAddress();
    }

    @Override
    public ClientType getClientType() {
        // An explicitly set type wins; with none set, DeviceUtils.getClientType decides on each
        // call.
        return terminalType != null ? terminalType : DeviceUtils.getClientType();
    }

    @Override
    public String getSystemVersion() {
        return DeviceUtils.getOsVersion();
    }

    @Override
    public String getSystemName() {
        return "android";
    }

    @Override
    public String getNetWorkType() {
        return DeviceUtils.getNetworkType();
    }

    @Override
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Latitude and longitude are not tracked here; both getters always return an empty string.
     */
    @Override
    public String getLatitude() {
        return "";
    }

    @Override
    public String getLongitude() {
        return "";
    }

    @Override
    public String getPlatformId() {
        return platformId;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
