/*
 * Listener that receives module readiness, errors, info events, completions and key events relayed
 * by a controller; handleKeyEvent returns whether the key was consumed.
 */
package com.dalnorix.evs.schedulingcontrol.base;

import android.view.KeyEvent;

import com.dalnorix.evs.schedulingcontrol.Event;

public interface EventCallback {
    /**
     * 当前模块状态转 准备好
     */
    void onModuleStateOK();

    /**
     * 发生错误
     */
    void onError();

    /**
     * 发送信息，info里面应包含类型细节
     */
    void onInfo(Event event);

    /**
     * 当有事件 完成了
     */
    void onFinished();

    boolean handleKeyEvent(KeyEvent event);
}
