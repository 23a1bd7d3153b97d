/*
 * Negative integer error codes for network, login, client mode and plugin download, install and
 * key failures; no code is defined for -4.
 */
package com.dalnorix.evs.utils;

public class ErrorUtils {
    public static final int ERROR_NETWORK = -1;//网络错误
    public static final int ERROR_Q1 = -2;//Q1异常
    public static final int ERROR_CANCEL_LOGIN = -3;//用户取消登录
    public static final int ERROR_LOGIN_PLUGIN = -5;//登陆插件异常
    public static final int ERROR_CLIENT_MODE = -6;//无效的客户端应用模式
    public static final int ERROR_PLUGIN_MANIFEST_API = -7;//获取apk废弃
    public static final int ERROR_DOWNLOAD_PLUGIN_ERROR = -8;//下载插件失败
    public static final int ERROR_LOAD_PLUGIN_FILE = -9;//安装插件失败
    public static final int ERROR_KEY_PLUGIN = -10;//获取插件appKey失败

}
