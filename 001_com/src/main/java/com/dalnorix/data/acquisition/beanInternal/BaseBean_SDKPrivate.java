package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.data2.ReportInfo;

import java.io.Serializable;

/**
 * The fields every report carries, copied from ReportInfo when the bean is built. The public
 * fields are the report's JSON keys. The session id is the one SessionManager keeps as the user tag.
 */
public class BaseBean_SDKPrivate implements Serializable {
    public String sdk_version;
    public String apk_version;
    public String sp_id;
    public String platform_id;
    public String device_id;
    public String mac_id;
    public String client_type;
    public String system_version;
    public String system_name;
    public String network_type;
    public String region_code;
    public String user_id;
    public String session_id;
    public String page_sid;

    public BaseBean_SDKPrivate(ReportInfo info) {
        sdk_version = info.getSdkVersion();
        apk_version = info.getApkVersion();
        sp_id = info.getSpId();
        platform_id = info.getPlatformId();
        device_id = info.getDeviceId();
        mac_id = info.getMacId();
        ClientType clientType = info.getClientType();
        client_type = clientType == null ? "" : clientType.name().toLowerCase();
        system_version = info.getSystemVersion();
        system_name = info.getSystemName();
        network_type = info.getNetWorkType();
        region_code = info.getRegionCode();
        user_id = info.getReportUserId();
        session_id = info.getUserTag();
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public void setPage_sid(String page_sid) {
        this.page_sid = page_sid;
    }
}
