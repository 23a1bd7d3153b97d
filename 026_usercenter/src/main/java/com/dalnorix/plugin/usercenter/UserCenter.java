/*
 * Runs the user-center page: it turns commands from the page's scripts into login, logout and
 * QR-code actions on a presenter, and the presenter calls back through the View methods. Those
 * callbacks swap the login or logout component, show warning text, show or time out the QR code
 * and focus the field that failed. The presenter is created in the constructor, started after app
 * start-up and detached in xulOnDestroy, so it lives as long as the page. A subscriber on message
 * tag 49153 makes the presenter query the login result. Script methods give the page the stored
 * login id, enterprise code and user code.
 */
package com.dalnorix.plugin.usercenter;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugin.usercenter.user.UserInfo;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.plugins.app.dialog.DialogIntercept;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Script.IScriptContext;
import com.dalnorix.xul.ScriptWrappr.Annotation.ScriptMethod;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter extends BaseBehavior implements UserCenterContract.View, DialogIntercept, StcBigDataPageReportObj {
    /**
     * Key under which register() files the factory with XulBehaviorManager; the factory's
     * getBehaviorClass also reports this class.
     */
    static final String NAME = "com.dalnorix.plugin.usercenter.UserCenter";
    static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/usercenter/xul_user_center.xml";
    static final String LAYOUT_FILE_PATH_V = "file:///.assets/plugin/usercenter/xul_user_center_v.xml";
    static final String PAGE_ID = "user_center";

    /**
     * Built in the constructor with this behavior as its view, so it is set before any lifecycle
     * or command method can use it.
     */
    private UserCenterContract.Presenter mPresenter;

    public UserCenter(XulPresenter xulPresenter, BasePlugin plugin) {
        super(xulPresenter, plugin);
        mPresenter = new UserCenterPresenter(this);
    }

    /**
     * Each createBehavior call builds a new UserCenter for the given presenter, and every instance
     * shares the plugin passed here.
     */
    public static void register(final BasePlugin plugin) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new UserCenter(xulPresenter, plugin);
            }

            @Override
            public Class getBehaviorClass() {
                return UserCenter.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean isWaitingResult) {
        super.appOnStartUp(isWaitingResult);
        // Runs after the base start-up has finished, and passes null as the presenter's start
        // argument.
        mPresenter.start(null);
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object param) {
        if ("jsCmd".equals(type)) {
            try {
                // Malformed JSON throws JSONException, which is caught below and only printed.
                // optString gives an empty string for a missing key, so a missing field fails the
                // blank checks instead of throwing.
                JSONObject cmdObj = new JSONObject(command);
                String cmd = cmdObj.optString("cmd");
                if ("code".equals(cmd)) {
                    String enterprise_code = cmdObj.optString("enterprise_code");
                    String user_code = cmdObj.optString("user_code");
                    String pwd = cmdObj.optString("pwd");

                    // If a field is blank after trimming, the check shows a message and the method
                    // returns before the base handler runs.
                    if (!checkLoginParams(enterprise_code, user_code, pwd)) {
                        return;
                    }

                    mPresenter.loginByCode(enterprise_code, user_code, pwd);
                } else if ("login".equals(cmd)) {
                    String user = cmdObj.optString("user");
                    String pwd = cmdObj.optString("pwd");

                    if (!checkLoginParams(user, pwd)) {
                        return;
                    }

                    mPresenter.login(user, pwd);
                } else if ("login_for_zhaopai".equals(cmd)) {
                    String user = cmdObj.optString("user");
                    String pwd = cmdObj.optString("pwd");

                    if (!checkLoginParams(user, pwd)) {
                        return;
                    }

                    mPresenter.loginForZhaopai(user, pwd);
                } else if ("logout".equals(cmd)) {
                    // Logout waits for the user in a confirmation dialog; any other event from
                    // that dialog leaves the session as it is.
                    dialog(1, "page_common_dialog")
                            .extInfo(BaseDialogBehavior.buildErrorInfo(LanguageHelper.getText("usercenter_exit_tip")))
                            .onCustomEventListener(new DialogCustomEvent() {
                                @Override
                                public void call(int event, Object... args) {
                                    // 100: logout confirmed
                                    if (event == 100) {
                                        mPresenter.logout();
                                    }
                                }
                            }).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("usr_cmd".equals(type)) {
            // The "name" view is used without a null check, so the page needs a view with that id
            // when this command arrives.
            if (command.equals("logoutInstance")) {
                XulView watchHistoryArea = findViewById("name");
                watchHistoryArea.setAttr("text", UserInfo.getUserName());
                watchHistoryArea.resetRender();
            } else if ("scanQRCodeInstance".equals(command)) {
                XulView qrCodeToolTIps = findViewById("scan_tool_tips");
                String tools_name = getLoginToolName();

                qrCodeToolTIps.setAttr(XulPropNameCache.TagId.TEXT, String.format(LanguageHelper.getText("usercenter_qrcode_tip"), tools_name));
                qrCodeToolTIps.resetRender();

                // A new code is fetched only while the presenter reports that polling has not
                // timed out.
                if (!mPresenter.pollingTimeOut()) {
                    mPresenter.getQRCode();
                }
            } else if ("orderArea".equals(command)) {
                sendCommand(buildCommandIntent("command_open_products", null, null));

            } else if ("purchaseHistory".equals(command)) {
                UiManager.openUiPage("purchase_history");
            } else if ("SyncRecordList".equals(command)) {
                syncRecordList();
            } else if (command.equals("action_retry")) {
                requestQRCode();
            }
        }
        super.xulDoAction(source, action, type, command, param);
    }

    /**
     * Puts the QR panel back to a blank state: it hides the retry button, clears the text and both
     * images, and drops the presenter's stored QR data before asking for a new code. Then it moves
     * focus to the login item whose login_id is "login_by_scan_qrcode".
     */
    private void requestQRCode() {
        XulView retryBtn = findViewById("retry_btn");
        retryBtn.addClass("hide");
        retryBtn.resetRender();
        XulView qrcode_image = findViewById("qrcode_image");
        qrcode_image.setAttr(XulPropNameCache.TagId.TEXT, "");
        qrcode_image.setAttr(XulPropNameCache.TagId.IMAGE_1_VISIBLE, "false");
        qrcode_image.setAttr(XulPropNameCache.TagId.IMAGE_0, "");
        qrcode_image.resetRender();

        mPresenter.removeQRCodeData();
        mPresenter.getQRCode();
        XulArrayList<XulView> items = _xulRenderContext.findItemsByClass("login_item");
        for (XulView item : items) {
            String login_id = item.getAttrString("login_id");
            // getAttrString is called on each result without a null check, so every "login_item"
            // needs a login_id. The loop does not stop at the first match.
            if (login_id.equals("login_by_scan_qrcode")) {
                requestFocus(item);
            }
        }
    }

    /**
     * Wraps a fixed label in a green HTML font tag; the result fills the %s in the
     * "usercenter_qrcode_tip" text.
     */
    private String getLoginToolName() {
        return String.format("<font color=\"#5EA915\">%s</font>", "微信扫一扫");
    }


    /**
     * For each child of area_record_list it reads "status" from the first bound data node. Any
     * value other than "1" adds font_record_item_disable to each font_record_item, and "1" removes
     * it. For example, status "0" adds the class. resetRender runs only when addClass or
     * removeClass returns true.
     */
    private void syncRecordList() {
        XulArea area = (XulArea) findViewById("area_record_list");
        area.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int index, XulView item) {
                // Assumes every record view has at least one binding and that its "status" child
                // exists; otherwise get(0) or status.equals fails.
                XulDataNode node = (XulDataNode) item.getBindingData().get(0);
                String status = node.getChildNodeValue("status");
                String remove = "font_record_item_disable";
                XulArrayList<XulView> recordItems = item.findItemsByClass("font_record_item");
                for (XulView recordItem : recordItems) {
                    if (!status.equals("1")) {
                        if (recordItem.addClass(remove)) {
                            recordItem.resetRender();
                        }

                    } else {
                        if (recordItem.removeClass(remove)) {
                            recordItem.resetRender();
                        }

                    }
                }

                return super.onXulView(index, item);
            }
        });
    }

    /**
     * Both values are trimmed, so input made only of spaces counts as empty. The account is
     * checked first, so one message shows at a time. When both are present, the warning text is
     * left as it was.
     */
    private boolean checkLoginParams(String user, String pwd) {
        boolean ret = false;
        String _u = user.trim();
        String _p = pwd.trim();

        if (_u.length() <= 0) {
            showFeedback(LanguageHelper.getText("usercenter_account_not_null"));
        } else if (_p.length() <= 0) {
            showFeedback(LanguageHelper.getText("usercenter_password_not_null"));
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Checks the enterprise code, then the user code, then the password, and shows the message for
     * the first one that is blank. When all are present, showFeedback("") hides the warning.
     */
    private boolean checkLoginParams(String enter_code, String user_code, String pwd) {
        boolean ret = false;
        String enterprise_code = enter_code.trim();
        String userCode = user_code.trim();
        String password = pwd.trim();
        if (enterprise_code.length() <= 0) {
            showFeedback(LanguageHelper.getText("usercenter_input_enterprise_code"));
        } else if (userCode.length() <= 0) {
            showFeedback(LanguageHelper.getText("usercenter_input_user_code"));
        } else if (password.length() <= 0) {
            showFeedback(LanguageHelper.getText("usercenter_input_password"));
        } else {
            showFeedback("");
            ret = true;
        }

        return ret;
    }


    @Override
    public void showFeedback(String msg) {
        XulView warnView = findViewById("warn-text");
        if (warnView != null) {
            if (!TextUtils.isEmpty(msg)) {
                warnView.setAttr("text", msg);
                warnView.setStyle("display", "block");
            } else {
                warnView.setStyle("display", "none");
            }
            warnView.resetRender();
        }
    }

    @Override
    public BaseBehavior getBehavior() {
        return this;
    }

    @Override
    public void onSelectEnterprise(XulDataNode dataNode, final UserCenterContract.SelectCallback callback) {
        EnvironmentsProvider.insertGlobalSetting("enterprise_items", dataNode);
        dialog("page_dialog_select").onCustomEventListener(new DialogCustomEvent() {
            @Override
            public void call(int event, Object... args) {
                // 1000: dialog closed, 1001: enterprise selected
                if (event == 1000) {
                    xulOnBackPressed();

                } else if (event == 1001) {
                    String idVal = (String) args[0];
                    callback.onSelect(idVal);
                    EnvironmentsProvider.removeGlobalConfig("enterprise_items");

                }

            }
        }).show();
    }

    @Override
    public void showQRCode(String url) {
        XulView qrcode_image = findViewById("qrcode_image");
        if (qrcode_image != null) {
            qrcode_image.setAttr("img.0", url);
            qrcode_image.resetRender();
        }
    }

    @Override
    public void showQRCodeRetry() {
        XulView retryBtn = findViewById("retry_btn");
        if (retryBtn != null) {
            retryBtn.removeClass("hide");
            retryBtn.resetRender();
            XulView qrcode_image = findViewById("qrcode_image");
            qrcode_image.setAttr(XulPropNameCache.TagId.TEXT, LanguageHelper.getText("usercenter_login_timeout"));
            qrcode_image.setAttr(XulPropNameCache.TagId.IMAGE_1_VISIBLE, "true");
            qrcode_image.resetRender();
        }
    }

    @Override
    public void onLoginError(int code) {
        XulView xulView;
        switch (code) {
            case 1:
                xulView = findViewById("enterprise_code");
                if (xulView != null) {
                    IXulExternalView xulExternalView = xulView.getExternalView();
                    assert xulExternalView instanceof EditText;
                    ((EditText) xulExternalView).requestFocus();
                    ((EditText) xulExternalView).setTextIsSelectable(true);
                    ((EditText) xulExternalView).selectAll();
                    _xulRenderContext.getLayout().requestFocus(xulView);
                }
                break;
            case 2:
                xulView = findViewById("user_code");
                if (xulView != null) {
                    IXulExternalView xulExternalView = xulView.getExternalView();
                    assert xulExternalView instanceof EditText;
                    ((EditText) xulExternalView).requestFocus();
                    ((EditText) xulExternalView).setTextIsSelectable(true);
                    ((EditText) xulExternalView).selectAll();
                    _xulRenderContext.getLayout().requestFocus(xulView);
                }
                break;
            case 0:
                xulView = findViewById("account_pwd");
                if (xulView != null) {
                    IXulExternalView xulExternalView = xulView.getExternalView();
                    assert xulExternalView instanceof EditText;
                    ((EditText) xulExternalView).requestFocus();
                    ((EditText) xulExternalView).setTextIsSelectable(true);
                    ((EditText) xulExternalView).selectAll();
                    _xulRenderContext.getLayout().requestFocus(xulView);
                }
                break;
        }
    }


    /**
     * Each message posted with tag 49153 runs one login-result query, so how often those messages
     * are posted sets the pace of login polling.
     */
    @XulSubscriber(tag = 49153)
    public void onSecondChanged(Object obj) {
        mPresenter.startQueryLoginResult();
    }

    @Override
    public XulDataService getXulDataService() {
        return xulGetDataService();
    }

    @ScriptMethod("getUserLoginId")
    public String _script_getUserLoginId(IScriptContext scriptContext) {
        return UserInfo.getUserLoginId();
    }

    @ScriptMethod("getEnterpriseCode")
    public String _script_getEnterpriseCode(IScriptContext scriptContext) {
        return UserInfo.getEnterpriseCode();
    }

    @ScriptMethod("getUserCode")
    public String _script_getUserCode(IScriptContext scriptContext) {
        return UserInfo.getUserCode();
    }

    @Override
    public void showLoginView() {
        XulArea contentArea = (XulArea) findViewById("content-area");
        if (AppVersion.isZhaoPai()) {
            contentArea.setAttr(XulPropNameCache.TagId.COMPONENT, "page_zhaopai_user_login");
        } else {
            contentArea.setAttr(XulPropNameCache.TagId.COMPONENT, "page_user_login");
        }
        contentArea.resetRender();
    }

    @Override
    public void showLogoutView() {
        XulArea contentArea = (XulArea) findViewById("content-area");
        contentArea.setAttr(XulPropNameCache.TagId.COMPONENT, "user_logout_page");
        contentArea.resetRender();
    }

    @Override
    public String[] getInterceptLabel() {
        return new String[]{"upgrade"};
    }

    @Override
    public boolean xulOnBackPressed() {
        XulMessageCenter.buildMessage().setTag(32772).post();
        return super.xulOnBackPressed();
    }

    @Override
    public View initRenderContextView(View view) {
        showVersionName();
        return super.initRenderContextView(view);
    }

    @Override
    public String getPageType() {
        return "p_user_center";
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        super.onPageLoaded();
    }

    @Override
    public void xulOnDestroy() {
        // Detaches the presenter after the base teardown, which ends the life the constructor and
        // appOnStartUp began.
        super.xulOnDestroy();
        mPresenter.detach();
    }
}
