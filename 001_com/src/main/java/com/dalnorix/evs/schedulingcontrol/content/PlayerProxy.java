/*
 * Resolves a content id to something a player can open. A cached file's absolute path is used when
 * the video cache reports the id valid; otherwise the path ScheduleContentManager holds for the id
 * is used. It can also pull an id back out of a local-server path.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerProxy {

    public static final String LOCAL_URL_HOST = "127.0.0.1";
    public static final int LOCAL_URL_PORT = 8181;
    /**
     * parseVideoIdByUrl strips this prefix, so "/vod/abc" yields "abc".
     */
    public static final String LOCAL_URL_PREFIX = "/vod/";


    /**
     * find() matches anywhere in the string, so a dot followed by ts or mp4 in all lower or all
     * upper case passes, while "Mp4" does not.
     */
    private static final String supportList = "[\\.](ts|TS|mp4|MP4)";
    private static final String TAG = "PlayerProxy";


    /**
     * The cached file wins only when its absolute path is non-empty. Otherwise the result comes
     * from ScheduleContentManager.getPath(id), which is null for an id it has not resolved.
     */
    public static String getLocalUrl(String id) {
        XulLog.d(TAG, "get play url ...");
        String localUrl;

        if (VideoCacheHelper.INSTANCE.checkValidById(id)) {
            File file = VideoCacheHelper.INSTANCE.getFile(id);
            localUrl = file.getAbsolutePath();
            if (StringUtils.isNotEmpty(localUrl)) {
                XulLog.d(TAG, id + " 已下载 文件地址：" + localUrl);
                return localUrl;
            }
        }
        localUrl = ScheduleContentManager.INSTANCE.getPath(id);
        XulLog.d(TAG, id + " 未下载 远程地址： " + localUrl);
        return localUrl;
    }

    private static boolean isSupported(String url) {
        Pattern p = Pattern.compile(supportList);
        Matcher match = p.matcher(url);
        return match.find();
    }

    public static String parseVideoIdByUrl(String url) {
        String id = "";
        if (url.startsWith(LOCAL_URL_PREFIX)) {
            id = url.substring(LOCAL_URL_PREFIX.length());
        }
        return id;
    }
}
