/*
 * Queues, shows and tracks pop-up dialog pages for the current page container, as a single enum
 * instance. openDialog attaches a fresh control to a DialogInfo and hands it to innerOpenDialog.
 * That method first tries to merge the dialog into an existing one with the same id, then lets the
 * current page veto it by label, then routes it by the process type from DialogCategory: show now,
 * replace, queue at head or tail, suspend the current dialog, or show in parallel. Shown dialogs
 * live in mDialogInstanceList, waiting ones in the mDialogInfos deque and parallel ones in
 * disorderList; a cancel listener on each queue-managed dialog removes it and opens the next
 * waiting one. State changes are recorded on the control and optionally broadcast through
 * XulMessageCenter, and a debug monitor hook reports counts and details.
 */
package com.dalnorix.plugins.app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.dalnorix.plugins.app.base.XulBaseDialog;
import com.dalnorix.plugins.app.dialog.model.DialogCategory;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.debug.IXulDebuggableObject;
import com.dalnorix.xulapp.debug.XulDebugMonitor;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlSerializer;

public enum DialogManager {
    INSTANCE;
    private static final String TAG = DialogManager.class.getSimpleName();
    /**
     * Set at most once by registerDebugHelper; null means no monitor was available when it ran.
     */
    private static XulDebugMonitor mDbgMonitor;
    /**
     * Dialogs waiting to be shown. Normal queued types go to the tail with offer, urgent ones and
     * suspended dialogs go to the head with push, and pollNextDialog scans from the head, so the
     * head is served first.
     */
    private static Deque<DialogInfo> mDialogInfos = new ArrayDeque<>();
    /**
     * Dialogs opened through showDialog and on screen. An entry leaves on cancel, when a purge
     * finds its presenter no longer alive, or when a process type 7 dialog suspends it.
     */
    private static ArrayList<DialogInfo> mDialogInstanceList = new ArrayList<>();
    //无序对话框列表
    private volatile ArrayList<DialogInfo> disorderList = new ArrayList<>();
    /**
     * Single thread that only drives the one-minute clean timer; the cleaning work itself runs on
     * the main looper.
     */
    private ScheduledExecutorService cleanDisorderService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Runs once, when INSTANCE is first used, so the debug hook is registered and the clean timer
     * starts at that point.
     */
    DialogManager() {
        registerDebugHelper();
        autoClean();
    }

    /**
     * Scheduled on its own thread every minute, after a one-minute initial delay, and the clean
     * itself is posted to the main looper. Only entries whose
     * presenter exists but is no longer alive are removed. Entries whose presenter is null are
     * kept.
     */
    private void autoClean(){
        cleanDisorderService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are purged inside this main-looper task, the shown list first
                        // and then the parallel list; each removed entry also gets clear() called
                        // on it.
                        ArrayList<DialogInfo> instances = DialogManager.mDialogInstanceList;
                        XulLog.d(TAG,"auto Clean instance size = "+instances.size());
                        if (instances.size()>0){
                            clearCancelDialogInfo(instances);
                        }
                        ArrayList<DialogInfo> disorders = disorderList;
                        if (disorders.size()>0){
                            clearCancelDialogInfo(disorders);
                        }
                    }
                }, 0);
            }
        },1,1, TimeUnit.MINUTES);
    }

    /**
     * Every dialog gets a new control before routing, which the later steps rely on because they
     * read and write it unchecked. A non-global dialog is bound to the page visible at open time,
     * and the show and queue logic only displays it while that page is current. The caller gets a
     * proxy around the control, not the control itself.
     */
    public DialogControl openDialog(DialogInfo dialogInfo) {
        DialogControlImpl dialogControl = DialogControlImpl.obtainControl();
        dialogInfo.mDialogControl = dialogControl;
        if (!dialogInfo.mGlobal) {
            dialogInfo.mOwnerPageInstance = getCurrentBehavior();
        }
        innerOpenDialog(dialogInfo);

        return new DialogControlProxy(dialogControl);
    }

    /**
     * Shared by openDialog and pollNextDialog, so a dialog taken off the queue goes through the
     * same three stages again: merge with a same-id dialog, page veto by label, then routing by
     * process type. If either of the first two stages returns true, the dialog is neither shown
     * nor queued.
     */
    private void innerOpenDialog(DialogInfo dialogInfo) {
        if (dealDialogCombine(dialogInfo)) {
            return;
        }
        if (interceptOf(dialogInfo)) {
            return;
        }

        dealDialogByType(dialogInfo);
    }

    /**
     * Records the state on the control. Only when the dialog asked for state messages does it post
     * one, tagged with mNotifyStateMessageId, or 32769 when that id is 0. The message carries the
     * control itself, with the state data attached first if any was given. States used in this
     * class: 0 showing, 1 cancelled, 2 combined, 3 intercepted, 4 queued, 5 suspended.
     */
    private void setCurrentState(DialogInfo dialogInfo, int state) {
        DialogControlImpl dialogControl = dialogInfo.mDialogControl;
        if (dialogControl == null) {
            XulLog.e(TAG, "dialogControl is null,program exception,state = " + state);
        } else {
            ((DialogControlImpl) dialogControl).mCurrentState = state;
            if (dialogInfo.mState) {//如果需要发送状态改变消息
                int messageTag = 32769;
                if (dialogInfo.mNotifyStateMessageId != 0) {
                    messageTag = dialogInfo.mNotifyStateMessageId;
                }

                if (dialogInfo.mNotifyStateData != null) {
                    dialogControl.messageStateData = dialogInfo.mNotifyStateData;
                }

                XulMessageCenter
                        .buildMessage()
                        .setTag(messageTag)
                        .setData(dialogControl)
                        .post();
            }
        }
    }

    /**
     * 是否及合并对话框
     */
    private boolean dealDialogCombine(DialogInfo dialogInfo) {
        // Merging applies only when mCombine is on and the id is non-empty, since the id is the
        // key matched below.
        if (!isCombine(dialogInfo)) {
            return false;
        }
        // Parallel dialogs (type 4) only merge with a same-id parallel dialog whose presenter
        // exists and is still alive. A matching entry whose presenter is null or dead is skipped,
        // and no other list is checked.
        if (isDisorder(dialogInfo.mType)) {
            List<DialogInfo> disorderList = DialogManager.this.disorderList;
            for (DialogInfo info : disorderList) {
                //排除nPresenter是null或者已经被销毁的Dialog
                if (dialogInfo.mId.equals(info.mId)) {
                    if (info.mDialogControl.getPresenter() != null && info.mDialogControl.getPresenter().xulIsAlive()) {
                        callCombine(dialogInfo);
                        return true;
                    }
                }
            }
            return false;
        }
        // For other types, the dialog shown on the current page is checked first, then every
        // queued dialog from head to tail. A match returns true whatever callCombine returns, so
        // the new dialog is neither shown nor queued even when the current page cannot receive the
        // merge.
        DialogInfo cPageIns = getCPageIns();
        if (cPageIns != null && dialogInfo.mId.equals(cPageIns.mId)) {
            callCombine(dialogInfo);
            return true;
        }
        Deque<DialogInfo> dialogInfos = mDialogInfos;
        if (dialogInfos == null) {
            return false;
        }
        for (DialogInfo info : dialogInfos) {
            if (dialogInfo.mId.equals(info.mId)) {
                callCombine(dialogInfo);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first shown dialog whose owner is the page currently visible. Dialogs with no
     * owner page, such as global ones, are never returned here, and null is also returned when no
     * page is current.
     */
    public DialogInfo getCPageIns() {
        XulUiBehavior behavior = getCurrentBehavior();
        if (behavior == null) {
            XulLog.e(TAG, "getCPageIns() currentBehavior null");
            return null;
        }
        ArrayList<DialogInfo> dialogInstanceList = mDialogInstanceList;
        if (dialogInstanceList != null) {
            for (DialogInfo info : dialogInstanceList) {
                if (info.mOwnerPageInstance == behavior) {
                    return info;
                }
            }
        }
        return null;
    }

    private boolean isDisorder(int type) {
        return type == 4;
    }

    /**
     * The merge goes to the page now visible, not to the dialog it matched. If that page
     * implements DialogEvent, it receives the new dialog's mExtInfo through combineInfo, and the
     * new dialog's state becomes 2.
     */
    private boolean callCombine(DialogInfo dialogInfo) {
        XulUiBehavior behavior = getCurrentBehavior();
        if (behavior instanceof DialogEvent) {
            setCurrentState(dialogInfo, 2);
            ((DialogEvent) behavior).combineInfo(dialogInfo.mExtInfo);
            return true;
        }
        return false;
    }

    private void dealDialogByType(DialogInfo dialogInfo) {
        // The category conversion is given the shown list so it can choose the handling against
        // what is on screen. A process type outside 1 to 7 falls through every branch, leaving the
        // dialog neither shown nor queued.
        int processType = DialogCategory.convert2ProcessType(dialogInfo, mDialogInstanceList);
        XulLog.d(TAG, "processType" + processType);
        if (processType == 2) {
            replaceDialog(dialogInfo);
        } else if (processType == 1) {
            showDialog(dialogInfo);
        } else if (processType == 5) {//remove dialog stack
            // Type 5 drops every waiting dialog, for all pages, before replacing the current one.
            mDialogInfos.clear();
            replaceDialog(dialogInfo);
        } else if (processType == 3) {
            // Types 3 and 4 both wait with state 4; type 3 joins the tail, and type 4 goes to the
            // head so it is polled before older waiting dialogs.
            setCurrentState(dialogInfo, 4);
            mDialogInfos.offer(dialogInfo);
        } else if (processType == 4) {
            setCurrentState(dialogInfo, 4);
            mDialogInfos.push(dialogInfo);
        } else if (processType == 6) {
            showDisorderDialog(dialogInfo);
        } else if (processType == 7) {
            // Type 7 suspends the current page's live dialog: it is marked 5, pushed to the queue
            // head, dismissed and taken off the shown list, and then the new dialog is shown.
            // Being at the head, it is the first dialog a later pollNextDialog for that page
            // reopens through innerOpenDialog.
            DialogInfo cPageIns = getCPageIns();
            if (verifyInfo(cPageIns)) {//挂起保存内容
                setCurrentState(cPageIns, 5);
                mDialogInfos.push(cPageIns);
                XulBaseDialog dialog = (XulBaseDialog) cPageIns.mDialogControl.mXulPresenter;
                dialog.dismiss();
                mDialogInstanceList.remove(cPageIns);
            }
            showDialog(dialogInfo);
        }
    }

    /**
     * True only when every link from info to a presenter is present and the presenter reports
     * alive; callers check it before touching or counting a shown dialog.
     */
    private static boolean verifyInfo(DialogInfo info) {
        return info!= null && info.mDialogControl!=null &&
                info.mDialogControl.mXulPresenter !=null && info.mDialogControl.mXulPresenter.xulIsAlive();
    }

    private boolean isCombine(DialogInfo dialogInfo) {
        return dialogInfo.mCombine && !TextUtils.isEmpty(dialogInfo.mId);
    }

    /**
     * Removes and clears entries whose presenter exists but is no longer alive, and keeps entries
     * whose presenter has not been set yet. Every entry must have a control, which openDialog
     * guarantees.
     */
    private void clearCancelDialogInfo(ArrayList<DialogInfo> list) {
        Iterator<DialogInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            DialogInfo next = iterator.next();
            XulPresenter presenter = next.mDialogControl.getPresenter();
            if (presenter != null && !presenter.xulIsAlive()) {
                next.clear();
                iterator.remove();
                XulLog.d(TAG,"clear dismiss dialog");
            }
        }
    }


    /**
     * Only a current page that implements DialogIntercept can veto, by listing labels; a null
     * array vetoes nothing. The match uses equals through Arrays.asList, so a null label is
     * blocked only if the array holds a null. A blocked dialog gets state 3 and is dropped, not
     * queued.
     */
    private boolean interceptOf(DialogInfo dialogInfo) {
        XulUiBehavior behavior = getCurrentBehavior();
        if (behavior instanceof DialogIntercept) {
            String[] interceptLabel = ((DialogIntercept) behavior).getInterceptLabel();
            if (interceptLabel == null) {
                return false;
            } else {
                boolean contains = Arrays.asList(interceptLabel).contains(dialogInfo.mLabel);
                if (contains) {
                    setCurrentState(dialogInfo, 3);
                }
                return contains;
            }
        }
        return false;
    }

    /**
     * The current page's live dialog is destroyed rather than suspended, so it is not queued to
     * come back. Its stale entry is purged by the clearCancelDialogInfo call inside showDialog
     * once its presenter no longer reports alive.
     */
    private void replaceDialog(DialogInfo dialogInfo) {
        DialogInfo cPageIns = getCPageIns();
        if (verifyInfo(cPageIns)) {
            cPageIns.mDialogControl.mXulPresenter.xulDestroy();
        }
        showDialog(dialogInfo);
    }

    private void showDialog(final DialogInfo dialogInfo) {
        final XulUiBehavior currentBehavior = getCurrentBehavior();
        // mTimeout is an absolute deadline on the XulTime clock, with 0 or less meaning none. With
        // a deadline of now plus 5000, the difference is -5000 and the dialog shows; once the
        // deadline has passed, the else branch logs and moves on to the next waiting dialog.
        if (dialogInfo.mTimeout <= 0 || XulTime.currentTimeMillis() - dialogInfo.mTimeout < 0) {
            // A control already marked closed is not shown; the queue advances for the visible
            // page instead.
            if (dialogInfo.mDialogControl != null && dialogInfo.mDialogControl.close) {
                XulLog.d(TAG, "dialog set close ");
                pollNextDialog(null);
                return;
            }

            // The delayed noticeClose goes to the page visible now. It is posted before the owner
            // and page lookups below, so it is scheduled even when those return early.
            if (dialogInfo.mDelayClose > 0 && currentBehavior instanceof DialogEvent) {
                XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        ((DialogEvent) currentBehavior).noticeClose();
                    }
                }, dialogInfo.mDelayClose);
            }
            // A dialog bound to another page is dropped here without being requeued or changing
            // state.
            if (dialogInfo.mOwnerPageInstance != null && dialogInfo.mOwnerPageInstance != currentBehavior) {
                    XulLog.e(TAG, "The page does not belong the current page, can't show");
                    return;
            }
            // Builds the dialog page from mPageId and mExtInfo in the current page's context. The
            // returned presenter is later cast to XulBaseDialog, so the page must produce one.
            XulPresenter xulPresenter = BaseUiManager.get().showDialog(currentBehavior.getContext(), dialogInfo.mPageId, dialogInfo.mExtInfo);
            if (xulPresenter == null) {
                XulLog.e(TAG, "can not find the page");
                return;
            } else {
                if (dialogInfo.mDialogControl != null) {
                    dialogInfo.mDialogControl.mXulPresenter = xulPresenter;
                }
            }
            // Dead entries are purged before adding, so neither the shown list nor getCPageIns
            // hands back a destroyed dialog.
            clearCancelDialogInfo(mDialogInstanceList);

            mDialogInstanceList.add(dialogInfo);
            //设置状态为展示
            setCurrentState(dialogInfo, 0);
            final XulBaseDialog dialog = ((XulBaseDialog) xulPresenter);
            // Cancel order matters: the caller's listener and the close message run first, then
            // state 1, then removal from the shown list. Only after that does checkQueueUp prune
            // the queue by mCloseType and open the next waiting dialog for the owner page.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialogInfo.mDismissListener != null) {
                        dialogInfo.mDismissListener.onDismiss(dialog); //监听取消对话框
                    }

                    sentNotifyCloseMessageIfSet(dialogInfo);

                    setCurrentState(dialogInfo, 1);
                    mDialogInstanceList.remove(dialogInfo);
                    checkQueueUp(dialogInfo.mCloseType, dialogInfo.mOwnerPageInstance);
                }
            });
            dialog.setDialogCustomEvent(dialogInfo.mCustomEvent);
        } else {
            XulLog.d(TAG, "dialog timeout---> pageId = " + dialogInfo.mPageId);
            pollNextDialog(null);
        }

    }

    /**
     * Posts only when mNotifyClose is set, tagged with mNotifyCloseMessageId, or 32768 when that
     * id is 0. The control is the payload and carries the close data when one was given.
     */
    private void sentNotifyCloseMessageIfSet(DialogInfo dialogInfo) {
        if (dialogInfo.mNotifyClose) {
            int msgTag = 32768;
            if (dialogInfo.mNotifyCloseMessageId != 0) {
                msgTag = dialogInfo.mNotifyCloseMessageId;
            }
            DialogControlImpl dialogControl = dialogInfo.mDialogControl;
            if (dialogInfo.mNotifyCloseData != null) {
                dialogControl.messageCloseData = dialogInfo.mNotifyCloseData;
            }
            XulMessageCenter
                    .buildMessage()
                    .setTag(msgTag)
                    .setData(dialogControl)
                    .post();
        }
    }

    /**
     * 打开无需队列处理的对话框，目的是并行展示
     *
     * @param dialogInfo
     */
    private void showDisorderDialog(final DialogInfo dialogInfo) {
        // Unlike showDialog, this path has no timeout, closed-flag or owner-page check, and it
        // never touches the shown list or the queue. The entry goes into disorderList, which only
        // same-id merging, the periodic purge and this cancel listener use, and cancelling it does
        // not advance the queue.
        final XulUiBehavior currentBehavior = getCurrentBehavior();
        if (dialogInfo.mDelayClose > 0 && currentBehavior instanceof DialogEvent) {
            XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                @Override
                public void run() {
                    ((DialogEvent) currentBehavior).noticeClose();
                }
            }, dialogInfo.mDelayClose);
        }
        XulPresenter xulPresenter = BaseUiManager.get().showDialog(currentBehavior.getContext(), dialogInfo.mPageId, dialogInfo.mExtInfo);
        if (xulPresenter == null) {
            XulLog.e(TAG, "can not find the page");
            return;
        }
        disorderList.add(dialogInfo);
        if (dialogInfo.mDialogControl != null) {
            dialogInfo.mDialogControl.mXulPresenter = xulPresenter;
        }
        //设置状态为展示
        setCurrentState(dialogInfo, 0);
        final XulBaseDialog dialog = ((XulBaseDialog) xulPresenter);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialogInfo.mDismissListener != null) {
                    dialogInfo.mDismissListener.onDismiss(dialog);
                }
                sentNotifyCloseMessageIfSet(dialogInfo);
                //设置状态为dismiss
                setCurrentState(dialogInfo, 1);
                disorderList.remove(dialogInfo);//从缓存中移除
            }
        });
        dialog.setDialogCustomEvent(dialogInfo.mCustomEvent);
    }

    private XulUiBehavior getCurrentBehavior() {
        return BaseUiManager.get().getContainerBehavior();
    }

    /**
     * mCloseType 1 drops the waiting dialogs owned by the closed dialog's page, keeps global ones,
     * and removes nothing when that page is null. Type 2 drops every waiting dialog, and any other
     * value keeps the queue. The next dialog is then polled for that same page.
     */
    private void checkQueueUp(int type, XulUiBehavior pageInstance) {
        if (type == 1) {//当前页面之前的弹框
            if (pageInstance != null) {
                Iterator<DialogInfo> iterator = mDialogInfos.iterator();
                while (iterator.hasNext()) {
                    DialogInfo info = iterator.next();
                    if (pageInstance == info.mOwnerPageInstance) {
                        iterator.remove();
                    }
                }
            }
        } else if (type == 2) {//所有
            mDialogInfos.clear();
        }
        pollNextDialog(pageInstance);
    }

    /**
     * 取出属于当前页面(或全局)的下一个排队对话框并打开
     *
     * @param pageInstance 当前页面
     */
    private void pollNextDialog(XulUiBehavior pageInstance) {
        // Opens at most one dialog per call: the first from the head that is global or owned by
        // the given page, falling back to the visible page when none is given. For example, with a
        // queue of A for page P1, B global and C for page P2, polling for P2 takes B and leaves C
        // for the next close. The chosen dialog is removed before it goes through innerOpenDialog
        // again.
        DialogInfo dialogInfo = null;
        XulUiBehavior currentBehavior = pageInstance;
        if (currentBehavior == null) {
            currentBehavior = getCurrentBehavior();
            if (currentBehavior == null) {
                XulLog.e(TAG, "pollNextDialog currentBehavior is null");
                return;
            }
        }
        Iterator<DialogInfo> iterator = mDialogInfos.iterator();
        while (iterator.hasNext()) {
            DialogInfo info = iterator.next();
            if (info.mOwnerPageInstance == null || info.mOwnerPageInstance == currentBehavior) {
                iterator.remove();
                dialogInfo = info;
                break;
            }
        }
        if (dialogInfo != null) {
            innerOpenDialog(dialogInfo);
        }
    }

    /**
     * Registers the debug hook only when no monitor is held yet and XulDebugServer provides one.
     * Brief info writes only the dialog count attribute, while detail info writes the count and
     * then elements for dialogs; execCommand handles nothing and returns null.
     */
    private static void registerDebugHelper() {
        if (mDbgMonitor == null) {
            mDbgMonitor = XulDebugServer.getMonitor();
            if (mDbgMonitor != null) {
                mDbgMonitor.registerDebuggableObject(new IXulDebuggableObject() {
                    @Override
                    public String name() {
                        return "DialogManager";
                    }

                    @Override
                    public boolean isValid() {
                        return true;
                    }

                    @Override
                    public boolean runInMainThread() {
                        return false;
                    }

                    @Override
                    public boolean buildBriefInfo(XulHttpServer.XulHttpServerRequest
                                                          request, XmlSerializer infoWriter) {
                        recordDialogNum(infoWriter);
                        return true;
                    }

                    @Override
                    public boolean buildDetailInfo(XulHttpServer.XulHttpServerRequest request, XmlSerializer infoWriter) {
                        dumpDialogs(infoWriter);
                        return true;
                    }

                    @Override
                    public XulHttpServer.XulHttpServerResponse execCommand(String path, XulHttpServer.XulHttpServerRequest
                            request, XulHttpServer.XulHttpServerHandler serverHandler) {
                        return null;
                    }

                    // Lists live shown dialogs before waiting ones; parallel dialogs in
                    // disorderList are neither listed nor counted.
                    void dumpDialogs(XmlSerializer infoWriter) {
                        recordDialogNum(infoWriter);
                        ArrayList<DialogInfo> infoList = mDialogInstanceList;
                        if (infoList != null) {
                            for (DialogInfo info : infoList) {
                                if (verifyInfo(info)) {
                                    writeInfo(infoWriter, info);
                                }
                            }
                        }

                        for (DialogInfo info : mDialogInfos) {
                            writeInfo(infoWriter, info);
                        }

                    }

                    // Each entry becomes a Dialog element with a state attribute and a nested info
                    // element carrying type, pageId, delayClose and timeOut. A serializer
                    // IOException is logged, and the element may be left half written.
                    private void writeInfo(XmlSerializer infoWriter, DialogInfo info) {

                        try {
                            infoWriter.startTag(null, "Dialog");
                            infoWriter.attribute(null, "state", parseState(info.mDialogControl.getState()));
                            infoWriter.startTag(null, "info");
                            infoWriter.attribute(null, "type", parseType(info.mType));
                            infoWriter.attribute(null, "pageId", String.valueOf(info.mPageId));
                            infoWriter.attribute(null, "delayClose", String.valueOf(info.mDelayClose));
                            infoWriter.attribute(null, "timeOut", String.valueOf(info.mTimeout));
                            infoWriter.endTag(null, "info");
                            infoWriter.endTag(null, "Dialog");
                        } catch (IOException e) {
                            XulLog.e(TAG, e);
                        }
                    }

                    // The count is the waiting dialogs plus the shown ones that pass verifyInfo: 2
                    // waiting and 3 shown with one dead presenter give 4.
                    private void recordDialogNum(XmlSerializer infoWriter) {
                        int num = mDialogInfos.size();
                        ArrayList<DialogInfo> infoList = mDialogInstanceList;
                        if (infoList != null) {
                            for (DialogInfo info : infoList) {
                                if (verifyInfo(info)) {
                                    num++;
                                }
                            }
                        }
                        try {
                            infoWriter.attribute(null, "dialogNum", String.valueOf(num));
                        } catch (IOException e) {
                            XulLog.e(TAG, e);
                        }
                    }

                    // Only states 0, 4 and 5 have names; states 1, 2 and 3, which are set on
                    // cancel, merge and veto, print as undefine.
                    private String parseState(int type) {
                        String state;
                        switch (type) {
                            case 0:
                                state = "showing";
                                break;
                            case 4:
                                state = "queuing";
                                break;
                            case 5:
                                state = "replaceWaitRecover";
                                break;
                            default:
                                state = "undefine";
                                break;
                        }
                        return state;
                    }

                    // Type 4 is the parallel type that isDisorder checks; values outside 0 to 6
                    // print as undefine.
                    private String parseType(int type) {
                        String typeStr;
                        switch (type) {
                            case 3:
                                typeStr = "cutting";
                                break;
                            case 0:
                                typeStr = "low";
                                break;
                            case 2:
                                typeStr = "replace";
                                break;
                            case 1:
                                typeStr = "standard";
                                break;
                            case 4:
                                typeStr = "disorder";
                                break;
                            case 6:
                                typeStr = "cuttingExt";
                                break;
                            case 5:
                                typeStr = "master";
                                break;
                            default:
                                typeStr = "undefine";
                                break;
                        }
                        return typeStr;
                    }
                });
            }
        }
    }
}
