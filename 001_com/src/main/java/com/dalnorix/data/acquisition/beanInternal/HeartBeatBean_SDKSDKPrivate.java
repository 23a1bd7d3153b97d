/*
 * A heartbeat report: the shared fields plus the playback's identity, meaning its play session id,
 * page, asset, category, video, episode and media ids, playbill data, heartbeat kind and location.
 * All of these are public text fields that start null and are filled only through the setters
 * after construction.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

public class HeartBeatBean_SDKSDKPrivate extends BaseBean_SDKPrivate {
    public String play_sid;
    public String page_id;
    public String asset_id;
    public String category_id;
    public String video_id;
    public String video_name;
    /**
     * Plain text rather than the VideoType enum, so whatever string the setter receives is what
     * the bean holds, unchecked.
     */
    public String video_type;
    public String episode_id;
    public String media_id;
    /**
     * Playbill start time and length are kept as text, so numeric values such as the longs in
     * PlayParams must be turned into strings before they are set.
     */
    public String playbill_start_time;
    public String playbill_length;
    public String playbill_name;
    public String heartbeat_type;
    /**
     * Latitude and longitude get no value from the base constructor and stay null unless these
     * setters are called.
     */
    public String latitude;
    public String longitude;

    public HeartBeatBean_SDKSDKPrivate(ReportInfo info) {
        super(info);
    }

    public void setPlay_sid(String play_sid) {
        this.play_sid = play_sid;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public void setAsset_id(String asset_id) {
        this.asset_id = asset_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public void setVideo_type(String video_type) {
        this.video_type = video_type;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    public void setPlaybill_start_time(String playbill_start_time) {
        this.playbill_start_time = playbill_start_time;
    }

    public void setPlaybill_length(String playbill_length) {
        this.playbill_length = playbill_length;
    }

    public void setPlaybill_name(String playbill_name) {
        this.playbill_name = playbill_name;
    }

    public void setHeartbeat_type(String heartbeat_type) {
        this.heartbeat_type = heartbeat_type;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
