/*
 * Plain data carrier with public fields, getters and no logic. The long fields default to 0 and
 * the others to null until the player assigns them, and nothing checks their values.
 */
package com.dalnorix.data.acquisition.beanExternal;

import com.dalnorix.data.acquisition.beanExternal.type.VideoType;

/**
 * What the player tells of one playback. The player fills the public fields.
 */
public class PlayParams implements BaseBeanExternal {
    public String page_id;
    public String asset_id;
    public String category_id;
    public String video_id;
    public String video_name;
    /**
     * The enum form; the internal play and heartbeat beans keep video_type as a string.
     */
    public VideoType video_type;
    public String episode_id;
    public String media_id;
    /**
     * Longs here, whereas the internal play and heartbeat beans hold the playbill start time and
     * length as text, so they must be turned into strings on the way.
     */
    public long playbill_start_time;
    public long playbill_length;
    public String playbill_name;
    public String ext_info;
    public String event_status;
    public long current_position;

    public String getPage_id() {
        return page_id;
    }

    public String getAsset_id() {
        return asset_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getVideo_id() {
        return video_id;
    }

    public String getVideo_name() {
        return video_name;
    }

    public VideoType getVideo_type() {
        return video_type;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public String getMedia_id() {
        return media_id;
    }

    public long getPlaybill_start_time() {
        return playbill_start_time;
    }

    public long getPlaybill_length() {
        return playbill_length;
    }

    public String getPlaybill_name() {
        return playbill_name;
    }

    public String getExt_info() {
        return ext_info;
    }

    public String getEvent_status() {
        return event_status;
    }

    public long getCurrent_position() {
        return current_position;
    }
}
