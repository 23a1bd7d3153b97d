/*
 * Base behavior for plugin pages. Each page joins BaseUiManager's page stack once its render is
 * ready and leaves it in finish before its presenter is destroyed. Page starts and commands are
 * forwarded to the owning plugin, and launch parameters are read from the behavior's bundle under
 * INTENT_KEY. It also offers a script method that refreshes a binding from a view's data, plus
 * helpers for main-thread posting, key registration and dialog builders.
 */
package com.dalnorix.plugins.app.base;

import android.os.Bundle;

import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.dialog.DialogInfo;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.app.utils.KeyEventListener;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.Script.IScriptArguments;
import com.dalnorix.xul.Script.IScriptContext;
import com.dalnorix.xul.Script.IScriptableObject;
import com.dalnorix.xul.ScriptWrappr.Annotation.ScriptMethod;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public abstract class PluginBaseBehavior extends XulUiBehavior {
    private static final String TAG = PluginBaseBehavior.class.getSimpleName();
    /**
     * May be null; startPluginPage and sendCommand then do nothing, and getDomain returns null.
     */
    protected final BasePlugin plugin;

    /**
     * 默认在行为对应的页面渲染完成时，将此页面加入到页面栈中
     */
    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // This push is paired with removeBehavior in finish; a page whose render never becomes
        // ready is never pushed.
        BaseUiManager.get().pushBehavior(this);
    }

    public PluginBaseBehavior(XulPresenter xulPresenter, BasePlugin plugin) {
        super(xulPresenter);
        this.plugin = plugin;
    }

    @ScriptMethod("refreshBindingByView")
    public Boolean _script_refreshBindingByView(IScriptContext ctx, IScriptArguments args) {
        // The script must pass exactly two arguments, the XUL path and the view; any other count
        // returns false without touching bindings.
        if (args.size() != 2) {
            return false;
        }

        String xulPath = args.getString(0);
        IScriptableObject view = args.getScriptableObject(1);
        if (xulPath == null || view == null) {
            return false;
        }

        XulView item = (XulView) view.getObjectValue().getUnwrappedObject();
        if (item != null && item.getBindingData() != null && !item.getBindingData().isEmpty()) {
            XulRenderContext renderContext = _xulRenderContext;
            // Only the first node of the view's binding data is used, and the data refreshed at
            // xulPath is what makeClone returns for that node.
            renderContext.refreshBinding(xulPath, ((XulDataNode) item.getBindingData().get(0)).makeClone());
            return true;
        }

        return false;
    }

    /**
     * 判断当前页面是否处于待销毁或已销毁
     *
     * @return true 页面状态不可用
     */
    public boolean isSuspended() {
        XulRenderContext renderContext = xulGetRenderContext();
        // A missing render context counts as unusable too, so callers get true both before the
        // page exists and after it is destroyed.
        if (renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended()) {
            return true;
        }
        return false;
    }

    // 查找id对应的UI元素
    protected XulView findViewById(String id) {
        return _xulRenderContext == null ? null : _xulRenderContext.findItemById(id);
    }

    // 使UI元素获得焦点
    protected void requestFocus(XulView xulView) {
        // A null render context raises an exception here that the catch swallows, so the request
        // just has no effect.
        try {
            _xulRenderContext.getLayout().requestFocus(xulView);
        } catch (Exception e) {
            // Nothing todo
        }
    }

    // 应用启动完成
    protected void appOnStartUp(boolean isStartForFastEpg) {
    }

    // 关闭此页面行为
    public void finish() {
        // The page leaves the stack before its presenter is destroyed, the reverse of the push in
        // xulOnRenderIsReady.
        BaseUiManager.get().removeBehavior(this);
        _presenter.xulDestroy();
    }

    // 在主线程中执行动作
    public void runOnUiThread(Runnable runnable) {
        PluginApplication.getAppInstance().postToMainLooper(runnable);
    }

    // 延时在主线程中执行动作
    public void runOnUiThreadDelay(Runnable runnable, long delayTime) {
        PluginApplication.getAppInstance().postDelayToMainLooper(runnable, delayTime);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        XulLog.d(TAG, "finalize ------------" + getClass().getSimpleName() + "------------");
    }

    protected static final String INTENT_KEY = "page_info";

    protected void startPluginPage(PluginIntent pageInfo) {
        if (plugin != null) {
            plugin.start(pageInfo);
        }
    }

    public void sendCommand(PluginIntent intent) {
        if (plugin != null) {
            plugin.start(intent);
        }
    }

    // 创建一条命令参数
    public PluginIntent buildCommandIntent(String command, String message, String param) {
        // The param string goes to the constructor, while command and message are set on the
        // intent afterwards.
        PluginIntent intent = new PluginIntent(param);
        intent.setCommand(command);
        intent.setExtra(message);
        return intent;
    }

    // 注册相关按键的操作
    public static void registerKeys(char[] keys, Runnable runnable) {
        KeyEventListener.register(keys, runnable);
    }

    // 定制一个对话框
    public static DialogInfo.Builder dialog(int level, String message) {
        return new DialogInfo.Builder(level, message);
    }

    // 定制一个对话框
    public static DialogInfo.Builder dialog(String message) {
        return new DialogInfo.Builder(4, message);
    }

    protected String getDomain() {
        return plugin != null ? plugin.getPluginName() : null;
    }

    protected LaunchParam getLaunchParam() {
        // With no behavior params the result is null. Otherwise the string under INTENT_KEY is
        // parsed, and a bundle without that key hands null to parseLaunchParam.
        Bundle bundle = this.xulGetBehaviorParams();
        LaunchParam launchParam;
        if (bundle != null) {
            String extra = bundle.getString(INTENT_KEY);
            launchParam = LaunchParam.parseLaunchParam(extra);
        } else {
            launchParam = null;
        }
        return launchParam;
    }
}
