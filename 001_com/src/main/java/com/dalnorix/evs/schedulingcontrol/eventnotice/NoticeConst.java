/*
 * Defines the seven status codes for network and playback state. A check treats the four online
 * codes as normal, and a lookup turns a code into display text through LanguageHelper.
 */
package com.dalnorix.evs.schedulingcontrol.eventnotice;

import com.dalnorix.plugins.sdk.LanguageHelper;

public class NoticeConst {
    public static final int ONLINE = 1;//在线
    public static final int ONLINE_PLAYING = 2;//在线正在播放
    public static final int ONLINE_NO_VIDEO = 3;//在线无视频
    public static final int ONLINE_DOWNING = 4;//在线下载中
    public static final int OFFLINE = 5;//离线
    public static final int OFFLINE_PLAYING = 6;//离线正在播放
    public static final int OFFLINE_NO_VIDEO = 7;//离线无视频

    /**
     * Only the online codes 1 to 4 count as normal; every offline code and any unknown value
     * returns false.
     */
    public static boolean isNormalState(int type) {
        switch (type) {
            case ONLINE:
            case ONLINE_PLAYING:
            case ONLINE_NO_VIDEO:
            case ONLINE_DOWNING:
                return true;
            default:
                return false;
        }
    }
    public static String code2Word(int type) {
        // Starts empty, so an unknown code such as 0 or 8 matches no case and yields an empty
        // string.
        String title = "";
        // Each code maps to its own text key, and every case breaks, so the order of the cases has
        // no effect.
        switch (type) {
            case ONLINE:
                title = LanguageHelper.getText("schedule_home_network_ok");

                break;
            case OFFLINE:
                title = LanguageHelper.getText("schedule_home_network_offline");
                break;
            case ONLINE_DOWNING:
                title = LanguageHelper.getText("schedule_home_network_ok_downloading");
                break;
            case ONLINE_NO_VIDEO:
                title = LanguageHelper.getText("schedule_home_network_ok_empty");
                break;
            case OFFLINE_NO_VIDEO:
                title = LanguageHelper.getText("schedule_home_network_offline_empty");
                break;
            case OFFLINE_PLAYING:
                title = LanguageHelper.getText("schedule_home_network_offline_running");
                break;
            case ONLINE_PLAYING:
                title = LanguageHelper.getText("schedule_home_network_ok_running");
                break;
        }
        return title;
    }
}
