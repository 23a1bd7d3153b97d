/*
 * Makes the same decision as LowState: replace a live LOW dialog, else append to the tail, or show
 * directly when there is no live dialog or the queue is empty.
 */
package com.dalnorix.plugins.app.dialog.state;

import com.dalnorix.plugins.app.dialog.DialogInfo;

import java.util.ArrayList;

/**
 * 普通状态，插入等待队列最末尾
 */
public class StandardState extends DialogState {

    public StandardState(DialogInfo info, ArrayList<DialogInfo> queue) {
        super(info, queue);
    }

    @Override
    public int process() {
        return existDialog() ? (preIsLowMode() ? REPLACE_DIALOG : INSERT_END) : SHOW_DIALOG;
    }
}
