/*
 * Process-wide singleton that forwards every IUiManager call to a delegate installed with
 * setUiManager. Until a delegate is set, or after null is set, the page and behavior calls do
 * nothing, showDialog and getContainerBehavior return null, and hasPage returns false.
 */
package com.dalnorix.plugins.app.interfaces;

import android.content.Context;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class BaseUiManager implements IUiManager {

    private static final BaseUiManager INSTANCE = new BaseUiManager();

    /**
     * Plain field written by setUiManager and read by every forwarding method.
     */
    private IUiManager _manager;

    private BaseUiManager() {

    }

    /**
     * The instance is created eagerly, so get() never returns null.
     */
    public static final BaseUiManager get() {
        return INSTANCE;
    }

    public void setUiManager(IUiManager manager) {
        _manager = manager;
    }

    @Override
    public XulPresenter showDialog(Context context, String dialogPageId, XulDataNode extInfo) {
        return _manager != null ? _manager.showDialog(context, dialogPageId, extInfo) : null;
    }

    @Override
    public void openPage(String pageId, XulDataNode extInfo) {
        if (_manager != null) {
            _manager.openPage(pageId, extInfo);
        }
    }

    @Override
    public void openPage(String pageId) {
        if (_manager != null) {
            _manager.openPage(pageId);
        }
    }

    @Override
    public boolean hasPage(String pageId) {
        return _manager != null ? _manager.hasPage(pageId) : false;
    }

    @Override
    public XulUiBehavior getContainerBehavior() {
        return _manager != null ? _manager.getContainerBehavior() : null;
    }

    @Override
    public void pushBehavior(XulUiBehavior behavior) {
        if (_manager != null) {
            _manager.pushBehavior(behavior);
        }
    }

    @Override
    public void removeBehavior(XulUiBehavior behavior) {
        if (_manager != null) {
            _manager.removeBehavior(behavior);
        }
    }
}
