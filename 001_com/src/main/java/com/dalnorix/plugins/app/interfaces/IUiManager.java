/*
 * UI operations a host supplies to plugins: showing a dialog page, opening or checking for pages,
 * and pushing or removing UI behaviors. BaseUiManager forwards each call to an installed
 * implementation.
 */
package com.dalnorix.plugins.app.interfaces;

import android.content.Context;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public interface IUiManager {
    /**
     * 显示对话框
     * @param context 宿主上下文， 用于加载插件页面
     * @param dialogPageId 对话框的页面ID
     * @param extInfo 传递给对话框的信息
     */
    XulPresenter showDialog(Context context, String dialogPageId, XulDataNode extInfo);

    /**
     * 打开页面
     */
    void openPage(String pageId, XulDataNode extInfo);

    void openPage(String pageId);

    /**
     * 查询当前是否存在某个特定的页面
     */
    boolean hasPage(String pageId);

    /**
     * 获取内容容器的UI操作行为
     */
    XulUiBehavior getContainerBehavior();

    /**
     * Adds a behavior; removeBehavior is the matching call that takes it off again.
     */
    void pushBehavior(XulUiBehavior behavior);

    void removeBehavior(XulUiBehavior behavior);
}
