/*
 * Error report for a failed network request or playback. The constructor stores every argument in
 * its own field, then fills parameters with BaseInfo's shared device fields plus the error code,
 * detail, network type, domain, HTTP code and API name. The play type and the media ids and names
 * are kept in fields but are not put in the map.
 */
package com.dalnorix.tianwei.sdk.bo;

import java.io.Serializable;
import java.util.HashMap;

public class PullInfo extends BaseInfo implements Serializable {
    private String nettype = "";//网络类型 wifi,ethernet...
    private String req_domain = "";//请求域名 url 服务ip地址
    private String req_httpcode = "";//返回码>=400
    /**
     * Shadows BaseInfo.errdetail. The constructor sets both to the same value, but code reading
     * through a BaseInfo reference sees only the parent's field.
     */
    private String errdetail = "";//错误详情

    // 播放类型（直播、点播、回看、时移），必须是以下几种之一：
    // 直播：live
    // 点播：vod
    // 回看：playback
    // 时移：timeshift
    private String playtype = "";

    private String liveid = "";//直播id
    private String livename = "";//直播名称
    private String video_id = "";//点播id
    private String index_id = "";//点播子集的id
    private String playhist = "";//剧集名 标识媒资类型 直播，点播，回看
    private String apiname = "";//API 接口表示哪个接口错误
    private HashMap<String, String> parameters = new HashMap<>();

    public PullInfo(String errcode, String errdetail, String nettype,
                    String req_domain, String req_httpcode, String playtype,
                    String liveid, String livename, String video_id,
                    String index_id, String playhist, String apiname) {
        super(errcode, errdetail);

        this.nettype = nettype;
        this.req_domain = req_domain;
        this.req_httpcode = req_httpcode;
        this.errdetail = errdetail;

        this.playtype = playtype;
        this.liveid = liveid;
        this.livename = livename;
        this.video_id = video_id;
        this.index_id = index_id;
        this.playhist = playhist;
        this.apiname = apiname;

        // Runs after super, so local_ip, which the BaseInfo constructor sets, is already filled.
        putParameters(errcode, errdetail, nettype, req_domain, req_httpcode,
                apiname);
    }

    private void putParameters(String errcode, String errdetail,
                               String nettype, String req_domain, String req_httpcode,
                               String apiname) {

        // Values are read once here, so later changes to the static fields do not reach this map,
        // and unset ones go in as null.
        parameters.put("appversion", appversion);
        parameters.put("device_id", device_id);
        parameters.put("device_mac", device_mac);
        parameters.put("manufac", manufac);
        parameters.put("model", model);
        parameters.put("device_resolution", device_resolution);
        parameters.put("project_id", project_id);
        parameters.put("os_type", os_type);
        parameters.put("os_version", os_version);
        parameters.put("local_ip", local_ip);
        parameters.put("errcode", errcode);
        parameters.put("errdetail", errdetail);
        parameters.put("nettype", nettype);
        parameters.put("req_domain", req_domain);
        parameters.put("req_httpcode", req_httpcode);
        parameters.put("apiname", apiname);
    }

    /**
     * Returns the map itself, so changes made by a caller alter this report.
     */
    public HashMap<String, String> getParameters() {
        return parameters;
    }
}
