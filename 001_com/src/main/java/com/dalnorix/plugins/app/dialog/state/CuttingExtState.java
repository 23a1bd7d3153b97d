/*
 * Chooses REPLACE_AND_RECOVER when a live current dialog and a non-empty queue exist, otherwise
 * SHOW_DIALOG; the incoming info is not consulted.
 */
package com.dalnorix.plugins.app.dialog.state;

import com.dalnorix.plugins.app.dialog.DialogInfo;

import java.util.ArrayList;

/**
 * 消息清空
 */
public class CuttingExtState extends DialogState {
    public CuttingExtState(ArrayList<DialogInfo> queue) {
        super(queue);
    }

    @Override
    public int process() {
        return existDialog() ? REPLACE_AND_RECOVER : SHOW_DIALOG;
    }
}
