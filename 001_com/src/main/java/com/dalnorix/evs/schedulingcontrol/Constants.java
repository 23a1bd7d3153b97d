/*
 * Holds the string keys, integer codes and timing value shared by the scheduling-control classes.
 * FIVE_MINUTES works out to 1000 * 60 * 5 = 300000 ms. In ClientMode, MODE_ACTIVE_FIRST is 1003 -
 * 1 = 1002, and MODE_DEFAULT equals MODE_PUSH_FIRST, so push-first is the default.
 */
package com.dalnorix.evs.schedulingcontrol;

/**
 * 定时控制的一些常量
 */

public class Constants {

    /**
     * 播放模式控制——在线/离线
     */
    public static class PlayMode {
        public static final String ONLINE = "online";
        public static final String OFFLINE = "offline";
    }

    /**
     * 主动片单播放模式——默认/推送
     */
    public static class ArrangeFilmMode {
        public static final String NORMAL = "normal";
        public static final String PUSH = "push";
    }

    /**
     * 错误码控制
     */

    public static class Error {
        /**
         * Zero means success and negative values are failures; delay_create is the one positive
         * code.
         */
        public static final int no_error = 0;
        public static final int not_support_type_error = -1;
        public static final int create_module_error = -2;
        public static final int delay_create = 1;
    }

    /**
     * 类型，可扩展
     */

    public static class Type {
        /**
         * NONE is null, not a string, so comparisons must handle a null type value.
         */
        public static final String NONE = null;
        public static final String FULL_SCREEN = "full_screen";
        public static final String LITTLE_SCREEN = "little_screen";
        public static final String WEB = "html";
        public static final String PLAIN_TEXT = "plain_text";
        public static final String AD = "ad";
    }

    /**
     * 五分钟的毫秒数
     */
    public static final int FIVE_MINUTES = 1000 * 60 * 5;

    /**
     * 客户端模式
     */
    public static class ClientMode {

        /**
         * 只使用推送片单
         */
        public static final int MODE_PUSH_ONLY = 1000;

        /**
         * 只使用主动片单
         */
        public static final int MODE_ACTIVE_ONLY = 1001;
        /**
         * 推送片单优先
         */
        public static final int MODE_PUSH_FIRST = 1003;
        /**
         * 主动片单优先
         */
        public static final int MODE_ACTIVE_FIRST = MODE_PUSH_FIRST - 1;

        /**
         * 默认
         */
        public static final int MODE_DEFAULT = MODE_PUSH_FIRST;
    }

    /**
     * 事件类型
     */
    public static class EventType {
        public static final String START_UP_FINISH = "start_up_finish";

        public static final String NETWORK_CHANGE = "network_change";

        public static final String USER_LOGOUT = "user_logout";
    }
}
