/*
 * Integer ids that name cache domains: a block just above 8192 for API, provider and page data,
 * and widely spaced high values for per-user and channel data.
 */
package com.dalnorix.evs.entity;

public class CommonCacheId {
    private static final int CACHE_ID_BASE = 8192;
    /**
     * API缓存
     */
    public static final int CACHE_ID_API = CACHE_ID_BASE + 1;

    /**
     * Provider内存数据缓存
     */
    public static final int CACHE_ID_PROVIDER_MEMORY = CACHE_ID_BASE + 2;

    /**
     * Provider持久化缓存
     */
    public static final int CACHE_ID_PROVIDER_PERSISTENT = CACHE_ID_BASE + 3;

    /**
     * Provider API配置缓存
     */
    public static final int CACHE_ID_OTT_CONFIG = CACHE_ID_BASE + 4;

    /**
     * 用户收藏数据缓存ID基准值
     */
    public static final int CACHE_ID_USER_FAVORITES_BASE = 0x20000002;

    /**
     * 用户历史播放数据缓存ID基准值
     */
    public static final int CACHE_ID_USER_HISTORY_BASE = 0x10000002;

    /**
     * 用户追剧数据缓存基准值
     */
    public static final int CACHE_ID_USER_FOLLOWS_BASE = 0x30000002;

    /**
     * 用户预约数据缓存
     */
    public static final int CACHE_ID_USER_APPOINTMENTS_BASE = 0x40000002;

    /**
     * 用户播放列表数据缓存，用户存储收藏夹的视频列表
     */
    public static final int CACHE_ID_USER_PLAYLIST_BASE = 0x50000002;

    /**
     * NN版本直播内容缓存
     */
    public static final int CACHE_ID_PREVIEW_CHANNEL = 0x60000002;

    /**
     * 用户收藏频道数据缓存
     */
    public static final int CACHE_ID_USER_CHANNEL_COLLECT = 0x60000003;

    /**
     * 用户常看频道数据缓存
     */
    public static final int CACHE_ID_USER_CHANNEL_OFTEN = 0x60000004;

    /**
     * 点播播放器收藏/历史记录等有记录的信息，上报用的影片信息数据API缓存
     */
    public static final int CACHE_ID_REPORT_DATA = 0x2009;
    /**
     * 点播器测速使用的频道数据API缓存
     */
    public static final int CACHE_ID_REPORT_SPEED_TEST_DATA = 0x200A;

    /**
     * 首页数据缓存
     */
    public static final int CACHE_ID_COOL_MAIN_PAGE_DATA = 0x200B;

    /**
     * 直播单数据缓存
     */
    public static final int CACHE_ID_SCHEDULE_LIST = 0x200C;

    /**
     * 直播单二进制图片缓存
     */
    public static final int CACHE_ID_SCHEDULE_BITMAP = 0x200D;


    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hashCode();
        }
    };
}
