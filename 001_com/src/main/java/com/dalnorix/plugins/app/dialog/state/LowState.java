/*
 * Replaces a live LOW dialog, and otherwise appends to the queue's tail; shows directly when there
 * is no live dialog or the queue is empty.
 */
package com.dalnorix.plugins.app.dialog.state;

import com.dalnorix.plugins.app.dialog.DialogInfo;

import java.util.ArrayList;

/**
 * 低级状态，给予最末尾的插入策略
 */
public class LowState extends DialogState {

    public LowState(DialogInfo info, ArrayList<DialogInfo> queue) {
        super(info, queue);
    }

    @Override
    public int process() {
        return existDialog() ? (preIsLowMode() ? REPLACE_DIALOG : INSERT_END) : SHOW_DIALOG;
    }
}
