/*
 * Keeps a static registry of pages (id, layout, behavior and an optional activity class) and opens
 * them either as activities, with extra info copied into the intent, or as dialogs. It also holds
 * a stack of live behaviors, whose top is the container behavior. Once initUiManager has run, it
 * keeps a list of weak references to presenters, updated by activity created and destroyed events
 * from the message center, which finishAllPage uses to destroy every page still alive. The
 * singleton hands itself to BaseUiManager when the class loads, and its IUiManager methods
 * delegate to the static ones.
 */
package com.dalnorix.evs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnorix.evs.activities.CommonActivity;
import com.dalnorix.evs.schedulingcontrol.page.DefaultPage;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.base.XulBaseDialog;
import com.dalnorix.plugins.app.bean.UiPageInfo;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.app.interfaces.IUiManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UiManager implements IUiManager {
    /**
     * Searched by linear scan, so with duplicate ids the first registration wins in every lookup.
     */
    private static ArrayList<UiPageInfo> _uiPages = new ArrayList<UiPageInfo>();
    private static ArrayList<XulUiBehavior> behaviors = new ArrayList<XulUiBehavior>();
    private static final String TAG = UiManager.class.getSimpleName();
    /**
     * Created when the class loads; its constructor hands this instance to BaseUiManager.
     */
    private static UiManager INSTANCE = new UiManager();
    /**
     * Null until initUiManager runs; it holds weak references so tracked presenters can still be
     * collected.
     */
    private static ArrayList<WeakReference<XulPresenter>> activities;
    private static Object messageMonitor;


    private UiManager() {
        BaseUiManager.get().setUiManager(this);
    }
    public static UiManager get() {
        return INSTANCE;
    }

    static {
        addUiPage("page_exit"
                , (SystemUtil.isHorizontal() ? "file:///.assets/xul_layouts/xul_exit_page.xml" :
                "file:///.assets/xul_layouts/xul_exit_page_v.xml")
                , "com.dalnorix.evs.behavior.ExitDialogBehavior");
        addUiPage("page_dialog_select",
                "file:///.assets/xul_layouts/xul_global_toast.xml",
                "com.dalnorix.evs.behavior.EnterpriseSelectionDialogBehavior");
        addUiPage("test_page",
                "xul_layouts/test_page.xml",
                "com.dalnorix.evs.behavior.TestPageBehavior");

        // DefaultPage registers itself first and is then added with its class name as the
        // behavior.
        DefaultPage.register();
        addUiPage("default_page",
                "xul_layouts/default_page.xml",
                DefaultPage.class.getName());
    }

    public static void addUiPage(String pageId, String xulFile, String pageBehavior) {
        _uiPages.add(new UiPageInfo(pageId, xulFile, pageBehavior));
    }

    public static void addUiPage(String pageId, String xulFile) {
        _uiPages.add(new UiPageInfo(pageId, xulFile));
    }

    public static void addUiPage(String pageId, String xulFile, String pageBehavior, Class<?> pageClass) {
        _uiPages.add(new UiPageInfo(pageId, xulFile, pageBehavior, pageClass));
    }

    /**
     * Starts an activity of info.pageClass, or CommonActivity when none is set.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context is the application, not an activity.
     * The flag is non-negative, so the check below always adds it.
     */
    private static void _openUiPage(UiPageInfo info, XulDataNode extInfo){
        Context context = XulApplication.getAppInstance();
        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
        Class pageClass = info.pageClass == null ? CommonActivity.class : info.pageClass;
        Intent newIntent = new Intent(context, pageClass);
        if (intentFlags >= 0) {
            newIntent.addFlags(intentFlags);
        }
        newIntent.putExtra("xul_page_id", info.pageId);
        newIntent.putExtra("xul_layout_file", info.xulFile);
        newIntent.putExtra("xul_page_behavior", info.behavior);
        // Behavior params are built only when extInfo has at least one child.
        if (extInfo != null &&  extInfo.getFirstChild() != null){
            _buildBehaviorParams(extInfo,newIntent);
        }
        context.startActivity(newIntent);
    }

    /**
     * Opens the first page with a matching id as a dialog styled dialogNoTitle; an unknown id
     * shows nothing and returns null.
     */
    public static XulPresenter openDialog(Context context,String dialogPageId,XulDataNode extInfo){
        for (UiPageInfo info : _uiPages) {
            if (info.pageId.equals(dialogPageId)){
                return _openDialog(context, info, extInfo);
            }
        }
        return null;
    }

    private static XulPresenter _openDialog(Context context,UiPageInfo pageInfo, XulDataNode extInfo){
        XulBaseDialog sDialog = new XulBaseDialog(context, pageInfo.pageId, pageInfo.behavior, pageInfo.xulFile, R.style.dialogNoTitle);
        sDialog.setExtInfo(extInfo);
        sDialog.show();
        return sDialog;
    }

    /**
     * Copies each direct child of extInfo into a Bundle as a name-to-string pair, and a repeated
     * name keeps its last value. For example, children id=42 and type=media give {id: "42", type:
     * "media"} under "xul_behavior_params".
     */
    private static void _buildBehaviorParams(XulDataNode extInfo, Intent intent){
        XulDataNode extInfoParam = extInfo.getFirstChild();
        Bundle extInfoBundle = null;
        while (extInfoParam != null){
            if (extInfoBundle == null){
                extInfoBundle = new Bundle();
            }
            extInfoBundle.putString(extInfoParam.getName(), extInfoParam.getValue());
            extInfoParam = extInfoParam.getNext();
        }
        if (extInfoBundle != null && !extInfoBundle.isEmpty()){
            intent.putExtra("xul_behavior_params", extInfoBundle);
        }
    }

    /**
     * An unknown pageId is ignored without an error.
     */
    public static void openUiPage(String pageId,XulDataNode extInfo) {
        for (UiPageInfo info : _uiPages) {
            if (info.pageId.equals(pageId)){
                _openUiPage(info, extInfo);
                return;
            }
        }
    }

    public static void openUiPage(String pageId) {
        openUiPage(pageId, null);
    }

    public static UiPageInfo getPageInfo(String pageId) {
        for (UiPageInfo info : _uiPages) {
            if (info.pageId.equals(pageId)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public XulPresenter showDialog(Context context, String dialogPageId, XulDataNode extInfo) {
        return UiManager.openDialog(context, dialogPageId, extInfo);
    }

    @Override
    public void openPage(String pageId, XulDataNode extInfo) {
        UiManager.openUiPage(pageId, extInfo);
    }

    @Override
    public void openPage(String pageId) {
        UiManager.openUiPage(pageId);
    }

    @Override
    public boolean hasPage(String pageId) {
        for (UiPageInfo info : _uiPages) {
            if (info.pageId.equals(pageId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public XulUiBehavior getContainerBehavior() {
        // The most recently pushed behavior is the container; null is returned when none is held.
        if (behaviors == null || behaviors.size() == 0) {
            return null;
        }
        return behaviors.get(behaviors.size() - 1);
    }

    @Override
    public void pushBehavior(XulUiBehavior behavior) {
        // 避免重复添加
        if (!behaviors.contains(behavior)) {
            behaviors.add(behavior);
        }
    }

    @Override
    public void removeBehavior(XulUiBehavior behavior) {
        // Removes the first equal entry, which is the only one because pushBehavior skips
        // duplicates.
        behaviors.remove(behavior);
    }

    public boolean hasBehavior(String id){
        for (XulUiBehavior behavior : behaviors) {
            if (behavior.xulGetCurPageId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing before initUiManager has run. Each presenter that is still reachable is
     * destroyed, and cleared references are skipped.
     */
    public static void finishAllPage() {
        if (activities != null) {
            for (WeakReference<XulPresenter> info : activities) {
                if (info.get() != null) {
                    XulPresenter xulPresenter = info.get();
                    // the weak reference may be cleared between the two reads
                    if (xulPresenter != null) {
                        xulPresenter.xulDestroy();
                    }
                }
            }
        }
    }

    /**
     * Call this before pages need tracking. It creates the list and registers a subscriber whose
     * created and destroyed handlers add and remove the event's weak reference; resumed and
     * stopped events are only logged.
     */
    public static void initUiManager() {
        activities = new ArrayList<>();
        messageMonitor = new Object() {
            @XulSubscriber(tag = 16385)
            public void onActivityCreated(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Created", info);
                // Stores the event's own WeakReference, so this list never keeps a page alive.
                activities.add(info.presenter);
            }

            @XulSubscriber(tag = 16388)
            public void onActivityDestroyed(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Destroyed", info);
                // Matches on the identity of the referenced presenter. The break is needed because
                // continuing a for-each after remove would throw ConcurrentModificationException.
                for (WeakReference<XulPresenter> item : activities) {
                    if (item.get() == info.presenter.get()) {
                        activities.remove(item);
                        break;
                    }
                }
            }

            @XulSubscriber(tag = 16386)
            public void onActivityResumed(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Resumed", info);
            }

            @XulSubscriber(tag = 16387)
            public void onActivityStopped(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Stopped", info);
            }
        };
        XulMessageCenter.getDefault().register(messageMonitor);
    }
}
