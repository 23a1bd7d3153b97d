/*
 * Wraps another DialogControl and forwards every call to it unchanged, returning its result. The
 * constructor stores the argument as given, so a null one makes each method throw
 * NullPointerException.
 */
package com.dalnorix.plugins.app.dialog;

import com.dalnorix.xulapp.XulPresenter;

public class DialogControlProxy implements DialogControl{
    /**
     * Fixed at construction; no method replaces it.
     */
    private DialogControl mDialogControl;

    public DialogControlProxy(DialogControl dialogControl) {
        mDialogControl = dialogControl;
    }

    @Override
    public XulPresenter getPresenter() {
        return mDialogControl.getPresenter();
    }

    @Override
    public int getState() {
        return mDialogControl.getState();
    }

    @Override
    public void closeDialog() {
        mDialogControl.closeDialog();
    }

    @Override
    public boolean isSame(DialogControl o) {
        return mDialogControl.isSame(o);
    }

    @Override
    public int getDialogId() {
        return mDialogControl.getDialogId();
    }

    @Override
    public Object getMessageCloseData() {
        return mDialogControl.getMessageCloseData();
    }

    @Override
    public Object getMessageStateData() {
        return mDialogControl.getMessageStateData();
    }
}
