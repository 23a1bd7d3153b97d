/*
 * Replaces the live dialog when it belongs to the same page or is LOW, and otherwise appends to
 * the tail; shows directly when nothing is live.
 */
package com.dalnorix.plugins.app.dialog.state;

import com.dalnorix.plugins.app.dialog.DialogInfo;

import java.util.ArrayList;

/**
 * 替换状态
 */
public class ReplaceState extends DialogState {
    public ReplaceState(DialogInfo info, ArrayList<DialogInfo> queue) {
        super(info, queue);
    }

    @Override
    public int process() {
        return existDialog() ? (isSamePageId() || preIsLowMode() ? REPLACE_DIALOG : INSERT_END): SHOW_DIALOG;
    }
}
