/*
 * Defines integer event ids for the message center. Each group starts at a multiple of 0x4000
 * (16384) and its events add small offsets, so groups stay apart as long as offsets stay under
 * 16384.
 */
package com.dalnorix.evs.msg;

public class CommonMessage {

    private static final int EVENT_ID_BASE = 0x4000;

    /**
     * CAT_ACTIVITY is 16384, CAT_USER_INFO 32768, CAT_COMMON 49152 and CAT_PLAYER_DATA 65536; the
     * multipliers 1, 2, 4 and 3 are not in declaration order, and the later bases use 5, 6 and 7.
     */
    public static final int CAT_ACTIVITY = EVENT_ID_BASE;
    public static final int CAT_USER_INFO = EVENT_ID_BASE * 2;
    public static final int CAT_PLAYER_DATA = EVENT_ID_BASE * 4;
    public static final int CAT_COMMON = EVENT_ID_BASE * 3;

    // 用户登录成功
    public static final int EVENT_USER_LOGIN_SUCCESS = CAT_USER_INFO + 1;
    // 用户下线
    public static final int EVENT_USER_OFFLINE = CAT_USER_INFO + 2;

    /**
     * Token过期检查刷新
     */

    public static final int EVENT_CHECK_REFRESH_TOKEN = CAT_USER_INFO + 3;
    public static final int EVENT_LOGIN_CANCEL = CAT_USER_INFO + 4;  //用户取消登录

    /**
     * Activity 创建  -- Activity.onCreate
     */
    public static final int EVENT_ACTIVITY_CREATED = CAT_ACTIVITY + 1;

    /**
     * Activity 重新获取焦点 -- Activity.onResume
     */
    public static final int EVENT_ACTIVITY_RESUMED = CAT_ACTIVITY + 2;

    /**
     * Activity 失去焦点  -- Activity.onStop
     */
    public static final int EVENT_ACTIVITY_STOPPED = CAT_ACTIVITY + 3;

    /**
     * Activity 销毁 --  Activity.onDestroy
     */
    public static final int EVENT_ACTIVITY_DESTROYED = CAT_ACTIVITY + 4;

    /**
     * Activity 焦点变化
     */

    public static final int EVENT_ACTIVITY_FOCUS_CHANGED = CAT_ACTIVITY + 5;

    /**
     * 定时轮询事件
     */
    public static final int EVENT_PLAYER_UPDATE_TIMER = CAT_PLAYER_DATA + 1;

    public static final int EVENT_PLAYER_NEXT_MEDIA = CAT_PLAYER_DATA + 2;
    public static final int EVENT_PLAYER_PREV_MEDIA = CAT_PLAYER_DATA + 3;

    /**
     * Offsets in this group are declared out of order, and values must stay unique, so check the
     * taken offsets (1 to 9 and 16) before adding one.
     */
    public static final int EVENT_PLAYER_MENU_SHOW = CAT_PLAYER_DATA + 5;
    public static final int EVENT_PLAYER_PLAYBILL_HIDE = CAT_PLAYER_DATA + 4;

    public static final int EVENT_PLAYER_PLAYLIST_FINISHED = CAT_PLAYER_DATA + 6;

    public static final int EVENT_PAGE_ERROR_EVENT = CAT_PLAYER_DATA + 7;

    public static final int EVENT_PLAYER_ENTER_PLAYER = CAT_PLAYER_DATA + 9;
    public static final int EVENT_PLAYER_PROGRAM_BEGIN = CAT_PLAYER_DATA + 8;
    /**
     * 65536 + 16 = 65552; offsets 10 to 15 are not assigned in this group.
     */
    public static final int EVENT_PLAYER_EXIT_PLAYER = CAT_PLAYER_DATA + 16;

    /**
     * 6 × 16384 = 98304, between the history base (81920) and the play base (114688).
     */
    public static final int EVENT_PRODUCT_BASE = EVENT_ID_BASE * 6;
    public static final int EVENT_PRODUCT_PURCHASE_SUCCESS = EVENT_PRODUCT_BASE + 1;


    /**
     * Common offsets run 1 to 9 and 16 to 18 but are declared out of order; 10 to 15 are not
     * assigned.
     */
    public static final int EVENT_CHECK_UPDATE = CAT_COMMON + 3;
    public static final int EVENT_COMMON_TIME_SECOND = CAT_COMMON + 1;
    public static final int EVENT_HANDLE_CLICK_HOME = CAT_COMMON + 2;
    //网络变更事件
    public static final int EVENT_APP_NET_CHANGE = CAT_COMMON + 4;

    // 清除API错误缓存
    public static final int EVENT_CLEAR_ERROR_API_CACHE = CAT_COMMON + 6;

    // 用于判断插件是否加载完成的消息
    @Deprecated
    public static final int EVENT_PLUGIN_MANAGER_FINISHED = CAT_COMMON + 5;
    public static final int EVENT_PRELOAD_EVENT = CAT_COMMON + 7;
    public static final int EVENT_NOTICE = CAT_COMMON + 8;
    /**
     * 49152 + 9 = 49161, the same value StreamFileDownloader.postDownloadingList posts as a
     * literal tag.
     */
    public static final int EVENT_SCHEDULE_DOWNLOAD_STATE = CAT_COMMON + 9;

    public static final int EVENT_CONFIG_UPDATE = CAT_COMMON + 16; //配置更新
    public static final int EVENT_CHECK_UPDATE_NONE = CAT_COMMON + 17;  //当前没有更新
    public static final int EVENT_CHECK_UPDATE_MANUAL = CAT_COMMON + 18; //手动检查更新

    /**
     * 5 × 16384 = 81920; offsets 1 to 3 and 5 to 8 are taken, and 4 is not assigned.
     */
    private static final int EVENT_HISTORY_BASE = EVENT_ID_BASE * 5;

    public static final int EVENT_COLLECT_MEDIA = EVENT_HISTORY_BASE + 1;
    public static final int EVENT_UNCOLLECT_MEDIA = EVENT_HISTORY_BASE + 3;
    public static final int EVENT_ADD_PLAY_RECORD = EVENT_HISTORY_BASE + 2;
    public static final int EVENT_PLAY_RECORD_CHANGE = EVENT_HISTORY_BASE + 6;
    public static final int EVENT_COLLECT_CHANGE = EVENT_HISTORY_BASE + 7;
    public static final int EVENT_SYNC_USER_DATA = EVENT_HISTORY_BASE + 5;
    /**
     * 81920 + 8 = 81928, the largest id in the history group.
     */
    public static final int EVENT_SYNC_HISTORY_LIST = EVENT_HISTORY_BASE + 8;

    /**
     * 7 × 16384 = 114688.
     */
    public static final int EVENT_PLAY_BASE = EVENT_ID_BASE * 7;
    public static final int EVENT_PLAY_ACTION_CREATE = EVENT_PLAY_BASE + 1;
    public static final int EVENT_START_PLAY_API = EVENT_PLAY_BASE + 2;
    public static final int EVENT_END_PLAY_API = EVENT_PLAY_BASE + 3;

    public static final int EVENT_REPORT_PLAYER_START_PREPARE = EVENT_PLAY_BASE + 4;
    public static final int EVENT_REPORT_PLAYER_END_PREPARE = EVENT_PLAY_BASE + 5;
    public static final int EVENT_REPORT_PLAYER_START_PLAY = EVENT_PLAY_BASE + 6;
    public static final int EVENT_REPORT_PLAYER_STAR_PAUSE = EVENT_PLAY_BASE + 7;
    public static final int EVENT_REPORT_PLAYER_END_PAUSE = EVENT_PLAY_BASE + 8;
    public static final int EVENT_REPORT_PLAYER_START_BUFFER = EVENT_PLAY_BASE + 9;
    /**
     * Offsets jump from 9 to 16 here, so this is 114704, and 10 to 15 are not assigned; the
     * sequence continues with 17 to 21 (114705 to 114709).
     */
    public static final int EVENT_REPORT_PLAYER_END_BUFFER = EVENT_PLAY_BASE + 16;
    public static final int EVENT_REPORT_PLAYER_START_DRAG = EVENT_PLAY_BASE + 17;
    public static final int EVENT_REPORT_PLAYER_END_DRAG = EVENT_PLAY_BASE + 18;
    public static final int EVENT_REPORT_PLAYER_ERROR = EVENT_PLAY_BASE + 19;
    public static final int EVENT_REPORT_PLAYER_COMPLETE = EVENT_PLAY_BASE + 20;
    public static final int EVENT_REPORT_PLAYER_RELEASE = EVENT_PLAY_BASE + 21;
}
