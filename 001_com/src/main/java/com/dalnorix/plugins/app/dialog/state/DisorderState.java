/*
 * Always answers DISORDER, whatever the queue or current dialog.
 */
package com.dalnorix.plugins.app.dialog.state;

/**
 * 无序状态，不给予弹窗的展示时序
 */
public class DisorderState extends DialogState {
    @Override
    public int process() {
        return DISORDER;
    }
}
