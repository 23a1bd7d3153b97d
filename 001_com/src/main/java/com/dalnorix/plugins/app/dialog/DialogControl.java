/*
 * Describes a handle to one dialog: its presenter, one of six integer states, a close request, an
 * id-based sameness test and two message data values.
 */
package com.dalnorix.plugins.app.dialog;

import com.dalnorix.xulapp.XulPresenter;

public interface DialogControl {
    int SHOWING = 0; // 正在显示
    int DISMISS = 1; // 已经关闭
    int COMBINE = 2; // 信息被合并
    int INTERCEPT = 3; // 已经拦截
    int QUEUING = 4; // 正在排队
    int REPLACE_WAIT_RECOVER = 5; // 已经被替换，等待恢复中

    XulPresenter getPresenter();
    int getState();
    void closeDialog();
    boolean isSame(DialogControl o);
    int getDialogId();
    Object getMessageCloseData();
    Object getMessageStateData();
}
