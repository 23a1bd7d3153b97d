/*
 * Starts the action described by a PluginIntent on the current context and returns a boolean
 * result.
 */
package com.dalnorix.plugins.app.interfaces;

import com.dalnorix.plugins.app.content.PluginIntent;

public interface IPluginActionHandler {

    /**
     * 通知当前context启动执行
     * @param intent 准备加载的插件的intent
     */
    boolean start(PluginIntent intent);
}
