/*
 * Replaces a live LOW dialog outright, and otherwise puts the new dialog at the head of the
 * waiting queue; with nothing live it shows directly.
 */
package com.dalnorix.plugins.app.dialog.state;

import com.dalnorix.plugins.app.dialog.DialogInfo;

import java.util.ArrayList;

/**
 * 切割状态，插入等待队列最头部
 */
public class CuttingState extends DialogState {
    public CuttingState(DialogInfo info, ArrayList<DialogInfo> queue) {
        super(info, queue);
    }

    @Override
    public int process() {
        return existDialog() ? (preIsLowMode() ? REPLACE_DIALOG : INSERT_START) : SHOW_DIALOG;
    }
}
