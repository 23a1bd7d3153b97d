/*
 * Always answers CLEAR_REPLACE_DIALOG without inspecting the queue.
 */
package com.dalnorix.plugins.app.dialog.state;

/**
 * 当前状态所属为 Master 状态，不会因为队列存在而不给予弹窗机会
 */
public class MasterState extends DialogState {

    @Override
    public int process() {
        return CLEAR_REPLACE_DIALOG;
    }
}
