/*
 * Base page behavior for plugin pages. Once rendering is ready, it runs a startup query, reads a
 * status code from the result and either reports a successful startup or routes the code to an
 * error handler that shows dialogs or exits the app. Network-change messages and page restarts
 * call startRetry, which reruns initialisation only when code -1 set initInterrupted and the
 * device is connected again. Start and stop drive page reporting through STCBigData for subclasses
 * that implement StcBigDataPageReportObj. It also holds helpers for loading dialogs, config
 * lookup, version overlays and launching external apps from bound JSON.
 */
package com.dalnorix.evs.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.PageEventValue;
import com.dalnorix.data.acquisition.beanExternal.PageParams;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.activities.CommonActivity;
import com.dalnorix.evs.debug.DebugHelper;
import com.dalnorix.evs.schedulingcontrol.offline.ErrorCodeHandle;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.NetTools;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.dialog.DialogControl;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.debug.XulDebugAdapter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBehavior extends PluginBaseBehavior {
    public static final String TAG = "BaseBehavior";
    /**
     * Filled in onStart from EnvironmentsLoader using the current config id, and reloaded on every
     * retry; null until the startup query has answered.
     */
    private XulDataNode configData;
    /**
     * Set only by error code -1; startRetry reads it, and onRetryInit clears it before rerunning
     * the startup query.
     */
    private boolean initInterrupted = false;
    /**
     * Created in onPageReady only for reporting pages; stays null otherwise, which onPageLoaded
     * and onPageLeave check.
     */
    protected ISTCPage stcPage;
    private StcBigDataPageReportObj pageReportObj;
    private PageEventValue pageEventValue;
    private IPageData pageData;

    public BaseBehavior(XulPresenter presenter, BasePlugin plugin) {
        super(presenter, plugin);

        // retainedField is static, so each construction clears and refills one shared set. These
        // five keys are the ones startThirdApp reads itself, and they are kept out of the intent
        // extras.
        retainedField.clear();
        retainedField.add("packageName");
        retainedField.add("className");
        retainedField.add("action");
        retainedField.add("data");
        retainedField.add("type");
    }

    @Override
    protected void xulOnFocusChanged(XulView oldFocus, XulView newFocus) {
        // Posts tag 16389 with event info for the newly focused view; when focus is lost entirely
        // (newFocus null), nothing is posted.
        if (newFocus != null) {//在焦点变化时自动设置当前页面的页面信息，用于上报
            XulMessageCenter.buildMessage()
                    .setTag(16389)
                    .setData(CommonActivity.PageEventInfo.obtain(_presenter, newFocus))
                    .post();
        }
    }

    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // The startup query starts only after rendering is ready, and the type label is then laid
        // over the rendered root view.
        onPageCreated();
        showTypeLabel();
    }

    protected String getConfigId() {
        LaunchParam launchParam = getLaunchParam();
        // Returns an empty string when there are no launch params, so the later equals checks get
        // a non-null id in that case.
        return launchParam != null ? launchParam.configId : "";
    }

    /**
     * Subclasses may override this to query another provider, or return null to skip the query;
     * onPageCreated then calls onStart(null) directly.
     */
    protected XulDataService.QueryClause buildStartQueryObj() {
        return xulGetDataService().query("com.dalnorix.evs.provider.StartUpProviderV2");
    }

    private void onPageCreated() {
        XulDataService.QueryClause qObj = buildStartQueryObj();
        if (qObj != null) {
            // Both callbacks end in onStart; an error passes null, which counts as a failed
            // startup.
            qObj.exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    super.onResult(clause, code, data);
                    BaseBehavior.this.onStart(data);
                }

                @Override
                public void onError(XulDataService.Clause clause, int code) {
                    super.onError(clause, code);
                    BaseBehavior.this.onStart(null);
                }
            });
        } else {
            onStart(null);
        }
    }

    protected void onRetryInit() {
        initInterrupted = false;
        onPageCreated();
    }

    private void onStart(XulDataNode data) {
        configData = (XulDataNode) EnvironmentsLoader.getEnvironment(getConfigId());
        if (data == null) {
            appOnStartUp(false);
        } else {
            // The status code is the value of the first child of the result node. For example, "0"
            // reports success, while "-2" reports failure and shows the request-failed dialog. A
            // value that is not a number is caught below, so neither appOnStartUp nor the message
            // is sent.
            String codeStr = data.getFirstChild().getValue();
            try {
                int code = Integer.parseInt(codeStr);
                if (code == 0) {
                    appOnStartUp(true);
                } else {
                    appOnStartUp(false);
                    applicationApiError(code);
                }
                // Tag 49155 is posted for both zero and non-zero codes, but not for a null result
                // or a non-numeric code.
                XulMessageCenter.buildMessage()
                        .setTag(49155)
                        .post();
                XulLog.d(TAG, "code = " + code + "    dataNode = " + data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each case either finishes its own handling and returns early, or picks a localized message
     * that falls through to onError. Codes that are not listed keep the generic system-error text;
     * for example, -4 shows manager_plugin_system_error and the app exits when that dialog is
     * dismissed.
     */
    private void applicationApiError(int code) {
        XulLog.e(TAG, "applicationApiError code is " + code);
        String errorMsg = LanguageHelper.getText("manager_plugin_system_error");
        switch (code) {
            case -1:
                // Code -1 is treated as a lost network: the flag lets startRetry rerun
                // initialisation later, and the disconnect dialog is shown unless the page is
                // suspended.
                initInterrupted = true;
                onNetworkChange(false);
                return;
            case -2:
                errorMsg = LanguageHelper.getText("manager_request_failed");
                break;
            case -3:
                // Code -3 closes every page and exits at once, with no dialog.
                UiManager.finishAllPage();
                SystemUtil.exit();
                return;
            case -6:
                errorMsg = LanguageHelper.getText("manager_client_error");
                break;
            case -10:
                errorMsg = LanguageHelper.getText("manager_key_plugin_error");
                break;
            case -7:
                errorMsg = LanguageHelper.getText("manager_plugin_manifest_error");
                break;
            case -5:
                errorMsg = LanguageHelper.getText("manager_login_plugin_error");
                break;
            case -8:
                errorMsg = LanguageHelper.getText("manager_download_plugin_error");
                break;
            case -9:
                errorMsg = LanguageHelper.getText("manager_load_plugin_error");
                break;
            case 1001:
            case 1002:
                // Codes 1001 and 1002 go to ErrorCodeHandle and skip the exit dialog and the error
                // dump.
                ErrorCodeHandle.showErrorDialog(code);
                return;
        }
        onError(errorMsg);
        DebugHelper.dumpErrorInfo();
    }

    /**
     * Puts the message in a "content" child of a "data" node for the dialog template. Dismissing
     * the dialog closes all pages and exits, so any error that reaches here ends the app once the
     * dialog closes.
     */
    private void onError(String errorMsg) {
        XulDataNode extData = XulDataNode.obtainDataNode("data");
        extData.appendChild("content", errorMsg);
        dialog(5, "page_error_dialog")
                .extInfo(extData)
                .onDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        UiManager.finishAllPage();
                        SystemUtil.exit();
                    }
                })
                .closeType(2)
                .show();
    }

    public XulDataNode getConfigData() {
        return configData;
    }

    private DialogControl mDisconnectDialog;

    /**
     * Receives tag 49156 messages and is also called directly for code -1. While the page is
     * suspended the call is ignored, and xulOnRestart covers the check afterwards.
     */
    @XulSubscriber(tag = 49156)
    private void onNetworkChange(boolean networkAvailable) {
        if (isSuspended()) {
            return;
        }
        XulLog.d("BaseBehavior", "onNetworkChange" + networkAvailable);
        if (!networkAvailable) {
            //网络不稳定情况
            if (mDisconnectDialog != null && mDisconnectDialog.getState() == 0) {
                XulLog.d("BaseBehavior", "disconnect tips showing,return");
                return;
            }

            mDisconnectDialog = dialog(1, "page_disconnect_dialog")
                    .label("disconnect")
                    .show();
        } else {
            //重新接入网络
            if (mDisconnectDialog != null) {
                mDisconnectDialog.closeDialog();
            }
            // After reconnecting, the dialog is closed, and startRetry reinitialises only if
            // startup had been interrupted.
            startRetry();
        }
    }

    @Override
    public void xulOnRestart() {
        super.xulOnRestart();
        startRetry();
    }

    private void startRetry() {
        // Connectivity is checked again here, so a restart without a network does nothing and the
        // flag stays set for the next attempt.
        if (initInterrupted) {//初始化被打断则重新触发再次初始化
            boolean state = NetTools.isNetworkConnected(_presenter.xulGetContext());
            if (state) {
                if (mDisconnectDialog != null) {
                    mDisconnectDialog.closeDialog();
                }
                onRetryInit();
            }
        }
    }

    /**
     * Each showLoading call replaces this reference, so dismissLoading closes only the most
     * recently shown dialog.
     */
    public DialogControl loadingDialog;

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.closeDialog();
        }
    }

    public void showLoading() {
        loadingDialog = dialog(0, "page_loading_dialog").show();
    }

    /**
     * Scans the children of the page/data-handler node for a matching "command" attribute, and the
     * last match wins. For example, two items for "play" with values "a" and "b" give "b", and a
     * match with an empty value falls back to defaultValue. A null config or an empty command also
     * returns defaultValue.
     */
    public String getCommandConfig(XulDataNode configNode, String command, String defaultValue) {
        String result = defaultValue;
        if (configNode != null
                && !TextUtils.isEmpty(command)) {
            XulDataNode dataHandleNode = configNode.getChildNode("page", "data-handler");

            if (dataHandleNode != null) {

                for (XulDataNode item = dataHandleNode.getFirstChild(); item != null; item = item.getNext()) {
                    if (command.equals(item.getAttributeValue("command"))) {
                        result = item.getValue();
                    }
                }
            }

            if (TextUtils.isEmpty(result)) {
                result = defaultValue;
            }
        }

        return result;
    }

    /**
     * Read only in initRenderContextView, so showVersionName must be called before that view is
     * built to have any effect.
     */
    protected boolean DISPLAY_VERSION_NAME = false;

    @Override
    public View initRenderContextView(View rendRoot) {
        if (DISPLAY_VERSION_NAME) {
            RelativeLayout layout = new RelativeLayout(_presenter.xulGetContext());
            // The rendered root fills the wrapper (-1 is MATCH_PARENT for both dimensions), and
            // the version text sits above it in the bottom-right corner.
            layout.addView(rendRoot, -1, -1);
            TextView tv = new TextView(_presenter.xulGetContext());
            // Sizes follow the global scalars; for example, an X scalar of 1.5 gives 36px text and
            // a 30px right margin.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * XulManager.getGlobalXScalar());
            // White with alpha 0x1F out of 0xFF, about 12% opacity, so the text stays faint.
            tv.setTextColor(Color.parseColor("#1FFFFFFF"));
            // Shows the app version name and the XUL app version joined by a dot.
            tv.setText(String.format("%s.%s",
                    SystemUtil.getAppVersionName(_presenter.xulGetContext()),
                    XulSystemUtil.getAppVersion(_presenter.xulGetContext())));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = (int) (20 * XulManager.getGlobalXScalar());
            layoutParams.bottomMargin = (int) (20 * XulManager.getGlobalYScalar());
            tv.setLayoutParams(layoutParams);
            layout.addView(tv);

            return layout;
        } else {
            return super.initRenderContextView(rendRoot);
        }
    }

    protected void showVersionName() {
        DISPLAY_VERSION_NAME = true;
    }

    @Override
    public void xulOnStart() {
        super.xulOnStart();
        onPageReady();
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
        onPageLeave();
    }

    private void onPageReady() {
        // Runs on every xulOnStart, so each start creates a new PageEventValue and report page.
        // getPageParams builds new params on each call from the current ids and the shared
        // pageEventValue, so changes made through getPageEventValue reach later reports.
        if (this instanceof StcBigDataPageReportObj) {//判断对象是否实现了上报接口，实现则进入数据上报流程
            pageReportObj = ((StcBigDataPageReportObj) this);
            pageEventValue = new PageEventValue(pageReportObj.getPageType());
            pageData = new IPageData() {
                @Override
                public PageParams getPageParams() {
                    return new PageParams(pageReportObj.getPageId(), pageReportObj.getEventSource(), pageEventValue);
                }
            };

            stcPage = STCBigData.pageCreate(pageData);
            /**这里启动了一次上报 调用 STCBigData 接口进行上报*/
            stcPage.pageReady();
        } else {
            XulLog.d(TAG, "非上报对象，取消上报。");
        }
    }

    public PageEventValue getPageEventValue() {
        return pageEventValue;
    }

    /**
     * Public so subclasses can mark their content as loaded; it does nothing for pages that don't
     * report.
     */
    public void onPageLoaded() {
        if (stcPage != null) {
            stcPage.pageLoaded();
        }
    }

    private void onPageLeave() {
        if (stcPage != null) {
            stcPage.pageLeave();
        }
    }

    @XulSubscriber(tag = 49168)
    private void listenConfigUpdate(String eventId) {
        String configId = getConfigId();
        if (configId != null && configId.equals(eventId)) {
            XulDataNode configData = (XulDataNode) EnvironmentsLoader.getEnvironment(eventId);
            onConfigUpdated(configData);
        }
    }

    /**
     * Empty hook for subclasses; it receives the environment node reloaded for the updated id.
     */
    protected void onConfigUpdated(XulDataNode configData) {

    }

    static Set<String> retainedField = new HashSet<>();

    /**
     * Returns false only when there is no binding data or the action type is not "third_app". Once
     * matched it returns true even if the JSON fails to parse or no target can be launched, so the
     * caller treats the event as handled. Targets are tried in this order: package plus class,
     * then package alone, then action.
     */
    public boolean startThirdApp(XulView target) {
        XulDataNode dataNode = target.getBindingData(0);
        if (dataNode == null) {
            return false;
        }
        XulDataNode actionNode = dataNode.getChildNode("action");
        if (actionNode == null || !"third_app".equalsIgnoreCase(actionNode.getAttributeValue("type"))) {
            return false;
        }
        String data = actionNode.getAttributeValue("data");
        try {
            // Example: {"packageName":"p","className":"c","k":"v"} launches p/c with one string
            // extra, k=v.
            JSONObject jsonObject = new JSONObject(data);
            String packageName = jsonObject.optString("packageName");
            String className = jsonObject.optString("className");
            String action = jsonObject.optString("action");
            String data2 = jsonObject.optString("data");
            String type = jsonObject.optString("type");//mime type
            Iterator<String> keys = jsonObject.keys();
            Map<String, String> extraData = new HashMap<>();
            // Any key outside retainedField becomes a string extra through optString, so numbers
            // and booleans arrive in their string form.
            while (keys.hasNext()) {//排除 内部配置字段
                String key = keys.next();
                if (retainedField.contains(key)) {
                    continue;
                }
                extraData.put(key, jsonObject.optString(key));
            }
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                startThirdAppByClassName(packageName, className, data2, type, extraData);
            } else if (!TextUtils.isEmpty(packageName)) {
                startThirdAppByPackageName(packageName, data2, type, extraData);
            } else if (!TextUtils.isEmpty(action)) {
                startThirdAppByAction(action, data2, type, extraData);
            } else {
                XulLog.e(TAG, "启动参数错误---> " + data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Builds an explicit intent for the given component; it is not checked whether that component
     * exists before launching.
     */
    public void startThirdAppByClassName(String packageName, String className, String data, String type, Map<String, String> extraDate) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        if (!TextUtils.isEmpty(data)) {
            Uri _data = Uri.parse(data);
            intent.setData(_data);
        }
        if (!TextUtils.isEmpty(type)) {
            // Intent.setData and setType each clear the other, so setDataAndType with the current
            // data keeps the URI set above while adding the MIME type. When data is empty, getData
            // is null and only the type is set.
            intent.setDataAndType(intent.getData(), type);
        }
        if (extraDate != null && !extraDate.isEmpty()) {
            Set<String> keys = extraDate.keySet();
            for (String key : keys) {
                intent.putExtra(key, extraDate.get(key));
            }
        }
        // setFlags replaces any earlier flags, leaving only NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XulDebugAdapter.startActivity(intent);
        Log.e(TAG, "正在启动 " + packageName + "/" + className);
    }

    public void startThirdAppByPackageName(String packageName, String data, String type, Map<String, String> extraDate) {
        Context context = _presenter.xulGetContext();
        if (context == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        // This is null when the package isn't installed or has no launchable activity; the method
        // then logs and returns, and startThirdApp still returns true.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.e("MainActivity", "未安装应用或者应用页面不能被启动 " + packageName);
            return;
        }
        if (!TextUtils.isEmpty(data)) {
            Uri _data = Uri.parse(data);
            intent.setData(_data);
        }
        if (!TextUtils.isEmpty(type)) {
            intent.setDataAndType(intent.getData(), type);
        }
        if (extraDate != null && !extraDate.isEmpty()) {
            Set<String> keys = extraDate.keySet();
            for (String key : keys) {
                intent.putExtra(key, extraDate.get(key));
            }
        }
        // The launch intent from PackageManager already carries its own flags, and setFlags
        // replaces them with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XulDebugAdapter.startActivity(intent);
        Log.e(TAG, "正在启动" + packageName);
    }

    public void startThirdAppByAction(String action, String data, String type, Map<String, String> extraDate) {
        // Implicit intent resolved by action; data and type narrow which activity matches.
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(data)) {
            Uri _data = Uri.parse(data);
            intent.setData(_data);
        }
        if (!TextUtils.isEmpty(type)) {
            intent.setDataAndType(intent.getData(), type);
        }
        if (extraDate != null && !extraDate.isEmpty()) {
            Set<String> keys = extraDate.keySet();
            for (String key : keys) {
                intent.putExtra(key, extraDate.get(key));
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XulDebugAdapter.startActivity(intent);
        Log.e(TAG, "正在启动" + action);
    }

    /**
     * Subclasses return true to get the release-type label in showTypeLabel.
     */
    protected boolean showVersionType() {
        return false;
    }

    /**
     * Works only when the context is a XulBaseActivity; it adds a full-size overlay to the
     * activity root with the label at the bottom-left. For release types that have no text, the
     * label is empty.
     */
    private void showTypeLabel() {
        if (!showVersionType()) {
            return;
        }
        Context context = _presenter.xulGetContext();
        if (context instanceof XulBaseActivity) {
            ViewGroup rootView = (ViewGroup) ((XulBaseActivity) context).xulGetRootView();
            RelativeLayout layout = new RelativeLayout(context);
            rootView.addView(layout, -1, -1);
            TextView view = new TextView(context);
            view.setTextColor(0xffff0000);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            view.setText(getVersionType());
            view.setPadding(12, 12, 12, 12);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addView(view, params);
        }
    }

    /**
     * Beta and NC_Beta share one text, Demo has its own, and every other type or a null type gives
     * an empty string.
     */
    private String getVersionType() {
        AppVersion.ReleaseType type = AppVersion.getReleaseType();
        if (type == null) {
            return "";
        }
        switch (type) {
            case Beta:
            case NC_Beta:
                return LanguageHelper.getText("app_base_beta_version");
            case Demo:
                return LanguageHelper.getText("app_base_demo_version");
        }
        return "";
    }
}
