/*
 * Gives each dialog control a random six-digit id. closeDialog destroys the presenter right away
 * only while the dialog is showing; otherwise it just sets a flag.
 */
package com.dalnorix.plugins.app.dialog;

import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulPresenter;

public class DialogControlImpl implements DialogControl{
    int id;
    Object messageStateData;
    Object messageCloseData;

    XulPresenter mXulPresenter;
    int mCurrentState;
    boolean close;

    private DialogControlImpl() {
        // Math.random() is in [0,1), so the result is in [100000,1000000) and truncates to
        // 100000..999999; for example 0.5 gives 5.5, then 550000.
        id = (int)((Math.random() * 9 + 1) * 100000);
    }

    public static DialogControlImpl obtainControl() {
        return new DialogControlImpl();
    }

    @Deprecated
    private String md5Id() {
        return XulUtils.calMD5(String.valueOf(System.nanoTime()));
    }

    @Override
    public XulPresenter getPresenter() {
        return mXulPresenter;
    }

    @Override
    public int getState() {
        return mCurrentState;
    }

    @Override
    public void closeDialog() {
        // Both checks are needed: no presenter or any state other than SHOWING falls to the flag
        // instead.
        if (mXulPresenter != null && mCurrentState == SHOWING) {
            mXulPresenter.xulDestroy();
        } else {
            close = true;
        }
    }

    @Override
    public boolean isSame(DialogControl o) {
        // Only ids are compared, so two controls with equal ids count as the same; a null argument
        // throws.
        return this.id == o.getDialogId();
    }

    @Override
    public int getDialogId() {
        return id;
    }

    @Override
    public Object getMessageCloseData() {
        return messageCloseData;
    }

    @Override
    public Object getMessageStateData() {
        return messageStateData;
    }
}
