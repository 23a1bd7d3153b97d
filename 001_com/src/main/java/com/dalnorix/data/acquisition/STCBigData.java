/*
 * Static entry point for the SDK that forwards each call to the AcquisitionEngine singleton or to
 * STCBigDataConfig. Each init overload first stores the Android Context in AppContext and then
 * hands an init-data object to the engine. Page, play, event and send calls go straight to the
 * engine singleton. The configuration setters at the end do not touch the engine; they delegate to
 * STCBigDataConfig, which applies most changes later through TaskExecutor.
 * STCBigDataConfig.isREPORT also requires AppContext.isInitialized(), so reporting depends on init
 * having set things up first.
 */
package com.dalnorix.data.acquisition;

import android.content.Context;

import com.dalnorix.data.acquisition.base.BaseInitData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.manager2.lifecycle.ILifecycle;
import com.dalnorix.data.acquisition.manager2.page.IPageManager;
import com.dalnorix.data.acquisition.manager2.playAction.ISTCPlayActionManager;
import com.dalnorix.data.acquisition.util.AppContext;
import com.dalnorix.data.acquisition.util.DebugLog;

import java.util.Map;

/**
 * sdk 的外部调用入口
 */
public class STCBigData {

    /**
     * Only writes a deprecation line to the debug log; no engine state or context is released.
     */
    @Deprecated
    public static void release() {
        DebugLog.logDebug("STCLOG", "STCBigData.release() Deprecated");
    }

    /**
     * 初始化基本信息
     */
    public static void init(Context context, IInitData initData) {
        // The context is stored before the engine receives the init data, and all three init
        // overloads keep this same order.
        AppContext.setContext(context);
        AcquisitionEngine.getInstance().init(initData);
    }

    /**
     * 创建页面
     */
    public static ISTCPage pageCreate(IPageData pageData) {
        return AcquisitionEngine.getInstance().pageCreate(pageData);
    }


    /**
     * 创建相关播放行为
     */
    public static ISTCPlayAction playActionCreate(IPlayData series) {
        return AcquisitionEngine.getInstance().playActionCreate(series);
    }


    /**
     * Shortest overload: it builds a BaseInitData from just the content-management ID and platform
     * ID and leaves every other field at the BaseInitData defaults.
     */
    public static void init(Context context, String cmsId, String platformId) {
        AppContext.setContext(context);
        AcquisitionEngine.getInstance().init(new BaseInitData(cmsId, platformId));
    }

    /**
     * 初始化以内容管理系统ID和平台ID等参数开启字段采集
     */
    public static void init(Context context, String versionNo, String model, ClientType terminalType, String cmsId, String accessToken, String platformId) {
        AppContext.setContext(context);
        // Builds the same object as the two-ID overload, then fills in version, model, terminal
        // type and access token, so the engine receives a fully populated object in one init call.
        BaseInitData data = new BaseInitData(cmsId, platformId);
        data.setVersionNo(versionNo);
        data.setModel(model);
        data.setTerminalType(terminalType);
        data.setAccessToken(accessToken);
        AcquisitionEngine.getInstance().init(data);
    }

    /**
     * 记录基本事件(和页面无关的非播放的事件)
     */
    public static void onEvent(String eventId, String eventType, String content, Map<String, String> params) {
        AcquisitionEngine.getInstance().onEvent(eventId, eventType, content, params);
    }

    /**
     * 发送启动时间信息
     */
    public static void sendStartUpData(long startTime, long finishedTime) {
        AcquisitionEngine.getInstance().sendStartUpData(startTime, finishedTime);
    }

    /**
     * 发送网络环境信息
     */
    public static void sendSpeedData(SpeedBean speedBean) {
        AcquisitionEngine.getInstance().sendSpeedData(speedBean);
    }
    /**
     * 发送错误信息
     */
    public static void sendErrorData(ErrorBean errorBean) {
        AcquisitionEngine.getInstance().sendErrorData(errorBean);
    }
    /**
     * 发送错误信息
     */
    public static void sendErrorData(com.dalnorix.data.acquisition.bean.ErrorBean errorBean) {
        // Converts the legacy bean to the external ErrorBean field by field (type, code,
        // description, info) and reuses the other overload. A null argument throws
        // NullPointerException here.
        sendErrorData(new ErrorBean(errorBean.getError_type(),errorBean.getError_code(),errorBean.getError_desc(),errorBean.getError_info()));
    }

    /**
     * 用户信息改变时,修改基本信息中的用户ID等
     */
    public static void updateUserInfo(String userId) {
        AcquisitionEngine.getInstance().updateUserInfo(userId);
    }



    /*=======================================================================
    * 接口调用
    *======================================================================= */

    /**
     * 用于自定义公共字段的生成
     *
     * @param dataParser 自行初始化数据的接口
     */
    public static void setDataParser(IDataParser dataParser) {
        AcquisitionEngine.getInstance().setDataParser(dataParser);
    }

    /**
     * 自定义页面数据维护管理器
     */
    public static void setPageManager(IPageManager pageManager) {
        AcquisitionEngine.getInstance().setPageManager(pageManager);
    }

    /**
     * 自定义播放数据维护管理器
     */
    public static void setPlayActionManager(ISTCPlayActionManager playActionManager) {
        AcquisitionEngine.getInstance().setPlayActionManager(playActionManager);
    }

    /**
     * 自定义生命周期监听
     */
    public static void setAppLifecycle(ILifecycle appLifecycle) {
        AcquisitionEngine.getInstance().setAppLifecycle(appLifecycle);
    }

    /**************************************************************
     * STCBigDataConfig 中设置***************************
     ************************************************************/

    /**
     * 客户端设置大数据SDK心跳时间
     *
     * @param heartTime 单位秒
     */
    public static void setHeartTime(int heartTime) {
        // The range is checked in STCBigDataConfig: values outside 30..600 seconds are dropped
        // silently, so 20 leaves the current interval in place.
        STCBigDataConfig.setHeartTime(heartTime);
    }

    /**
     * 客户端设置大数据SDK超时时长
     * 单位:秒
     */
    public static void setTimeOut(int timeOutInterval) {
        // Accepted range is 1..60 seconds; any other value is ignored without an error.
        STCBigDataConfig.setTimeOutInterval(timeOutInterval);
    }

    /**
     * 客户端提供外部修改上报地址接口
     */
    public static void setReportUrl(String reportUrl) {
        STCBigDataConfig.setReportUrl(reportUrl);
    }

    /**
     * 是否需要开启debug模式，默认开启debug模式
     */
    public static void setDebug(boolean debug) {
        // The flag changes only when TaskExecutor runs the posted SetDebugTask, not on return.
        STCBigDataConfig.setDebug(debug);
    }

    /**
     * 是否需要上报
     */
    public static void setReport(boolean report) {
        // Even with true, STCBigDataConfig.isREPORT stays false while AppContext is not
        // initialized.
        STCBigDataConfig.setREPORT(report);
    }

}
