package com.dalnorix.plugins.app.content;

import android.text.TextUtils;

public class PluginIntent<T> {
    public static final int FLAG_NORMAL = 0;
    /**
     * Evaluates to 1000.
     */
    public static final int FLAG_PRELOAD_INTENT = 10000 / 10;

    private String _configId;
    private String _command;
    private String _pageId;
    private T _extra;
    /**
     * Starts as FLAG_NORMAL, which is 0.
     */
    private int flag = FLAG_NORMAL;

    public PluginIntent() {
    }

    public PluginIntent(String configId) {
        this._configId = configId;
    }

    public void setConfigId(String configId) {
        _configId = configId;
    }

    public void setPageId(String pageId) {
        _pageId = pageId;
    }

    public void setExtra(T extra) {
        this._extra = extra;
    }

    public void setCommand(String command) {
        _command = command;
    }

    public boolean isCommandIntent() {
        return !TextUtils.isEmpty(_command);
    }

    public String getConfigId() {
        return _configId;
    }

    public String getPageId() {
        return _pageId;
    }

    public T getExtra() {
        return _extra;
    }

    public String getCommand() {
        return _command;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    private String buildInfo() {
        // Page id and extra are left out of this text.
        return "command = " + _command + "  configId = " + _configId + "  flag = " + flag;
    }

    @Override
    public String toString() {
        if (isCommandIntent()) {
            return "@command://" + buildInfo();
        }
        return buildInfo();
    }
}
