/*
 * Base for dialog behaviors: it looks up views and requests focus through the render context, and
 * does nothing when that context is absent. A static helper builds the data node that carries a
 * dialog message. It also holds a DialogCustomEvent that is set from outside and kept for
 * subclasses to use.
 */
package com.dalnorix.plugins.app.base;

import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class BaseDialogBehavior extends XulUiBehavior {
    public static final String TAG = "BaseDialogBehavior";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    protected DialogCustomEvent mDialogCustomEvent;

    public BaseDialogBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    // 查找id对应的UI元素
    protected XulView findViewById(String id) {
        // Returns null when there is no render context yet, so callers must check the result.
        return _xulRenderContext == null ? null : _xulRenderContext.findItemById(id);
    }

    // 使UI元素获得焦点
    protected void requestFocus(XulView xulView) {
        // Without a render context this does nothing, and any exception from the layout is
        // swallowed, so a focus request never throws to the caller.
        if (_xulRenderContext != null) {
            try {
                _xulRenderContext.getLayout().requestFocus(xulView);
            } catch (Exception e) {
                // Nothing todo
            }
        }
    }

    public static XulDataNode buildErrorInfo(String message) {
        // The result is a node named "dialog" with one child under CONTENT holding the message;
        // TITLE is not set here.
        XulDataNode eNode = XulDataNode.obtainDataNode("dialog");
        eNode.appendChild(CONTENT, message);
        return eNode;
    }

    public void setDialogCustomEvent(DialogCustomEvent dialogCustomEvent) {
        this.mDialogCustomEvent = dialogCustomEvent;
    }
}
