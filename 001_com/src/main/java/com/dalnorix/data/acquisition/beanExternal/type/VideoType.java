package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * The kind of video played; reported lower-cased as video_type and heartbeat_type.
 */
public enum VideoType {
    vod, live, playbill
}
