/*
 * Base for the rules that decide what to do with a newly requested dialog. The two-argument
 * constructor captures the incoming dialog, the waiting queue and a snapshot of the current page's
 * dialog from DialogManager. Subclasses combine existDialog, preIsLowMode and isSamePageId into
 * one of the action codes below.
 */
package com.dalnorix.plugins.app.dialog.state;

import com.dalnorix.plugins.app.dialog.DialogInfo;
import com.dalnorix.plugins.app.dialog.DialogManager;
import com.dalnorix.plugins.app.dialog.model.DialogCategory;

import java.util.ArrayList;

/**
 * 当前窗口弹窗行为
 * LowState ：低级弹窗
 * StandardState ：普通弹窗
 * ReplaceState ：替换弹窗
 * CuttingState ：切割弹窗
 * DisorderState ：无序弹窗
 * MasterState ：Master弹窗
 * CuttingExtState ：清空弹窗
 */
public abstract class DialogState {

    public static final int NULL = 0;
    public static final int SHOW_DIALOG = 1; //直接加载弹窗
    public static final int REPLACE_DIALOG = 2; //替换并显示当前弹窗
    public static final int INSERT_END = 3; //插入最末尾等待队列
    public static final int INSERT_START = 4; //插入最头部等待队列
    public static final int CLEAR_REPLACE_DIALOG = 5; //清除普通状态的弹窗
    public static final int DISORDER = 6; //无序处理
    public static final int REPLACE_AND_RECOVER = 7;//清空队列并替换当前弹窗

    protected DialogInfo mDialogInfo;

    /**
     * Read once at construction, so each state object reflects the current dialog as it was when
     * the object was built.
     */
    protected DialogInfo cPageIns;

    protected ArrayList<DialogInfo> mInstanceList;

    public abstract int process();

    /**
     * @param queue 当前队列弹窗
     */
    public DialogState(ArrayList<DialogInfo> queue) {
        this(null, queue);
    }

    /**
     * @param info  当页需要弹出的弹窗信息
     * @param queue 当前队列弹窗
     */
    public DialogState(DialogInfo info, ArrayList<DialogInfo> queue) {
        mDialogInfo = info;
        mInstanceList = queue;
        cPageIns = DialogManager.INSTANCE.getCPageIns();
    }

    /**
     * Leaves every field null, so the helpers all return false.
     */
    public DialogState() {
    }

    protected boolean existDialog() {
        // True only when the queue is non-empty and the current dialog's presenter still reports
        // alive; an empty queue counts as no dialog even if one is current.
        return mInstanceList != null && !mInstanceList.isEmpty()
                && cPageIns != null
                && cPageIns.mDialogControl != null
                && cPageIns.mDialogControl.getPresenter() != null
                && cPageIns.mDialogControl.getPresenter().xulIsAlive();
    }

    protected boolean preIsLowMode() {
        return cPageIns != null
                && cPageIns.mType == DialogCategory.LOW;
    }

    protected boolean isSamePageId() {
        // Parsed as (all three non-null) ? equals : false, so any null yields false.
        return cPageIns != null && cPageIns.mPageId != null
                && mDialogInfo != null ? cPageIns.mPageId.equals(mDialogInfo.mPageId) : false;
    }
}
