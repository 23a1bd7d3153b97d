/*
 * Drives the user-center login screen. At start it checks a saved token, then sends account,
 * short-code and QR-code logins to the UserInfoProvider data service. Every login reply passes
 * through handleLoginResult, which turns the reply code into feedback or finishes the login. A
 * successful reply saves the login data, then either asks the view to pick an enterprise and binds
 * it, or stores the single enterprise id, before closing the page, setting the logged-in flag and
 * posting a message. QR login keeps its state id and image in fields that getQRCode fills or
 * reuses, startQueryLoginResult polls while the polling flag is on, and a "success" status
 * triggers loginByState.
 */
package com.dalnorix.plugin.usercenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugin.usercenter.user.TokenInfo;
import com.dalnorix.plugin.usercenter.user.UserInfo;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.TimeUnit;

public class UserCenterPresenter implements UserCenterContract.Presenter {
    public static final String TAG = "UserCenterPresenter";
    /**
     * Error types passed to the view's onLoginError by handleLoginResult: TYPE_PSW with the
     * password-error code, and TYPE_ERROR_ENTERPRISE and TYPE_ERROR_USER with the enterprise-code
     * and user-code error replies.
     */
    public static final int TYPE_ERROR_ENTERPRISE = 1;
    public static final int TYPE_ERROR_USER = 2;
    public static final int TYPE_PSW = 0;
    private UserCenterContract.View mView;
    private String mState, mQRCode;
    // 长轮询标志 true：继续查询；false：停止查询
    private boolean mPollingSwitch = false;
    /**
     * Main-looper handler that only carries the ten-minute QR timeout task, so that task's view
     * calls run on the UI thread. removeCallbacksAndMessages(null) cancels it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the timeout task once the QR code has expired. pollingTimeOut reports it, and the QR
     * query error path, removeQRCodeData and detach reset it.
     */
    private boolean mTimeOut = false;

    /**
     * The view is kept for every callback, and all queries go through its XulDataService.
     */
    public UserCenterPresenter(UserCenterContract.View view) {
        this.mView = view;
    }

    @Override
    public void start(XulDataNode xulDataNode) {
        String userId = UserInfo.getUserId();
        String authToken = TokenInfo.getAuthToken();
        // Token login is tried only when both the user id and the auth token are present. Only a
        // result with code "0" counts as success. Any other result, or onError, falls back to the
        // login view.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(authToken)) {
            // If the helper already reports a logged-in user, the logout view is shown without
            // contacting the provider.
            if (UserInfoHelper.getInstance().isUserLogin()) {
                mView.showLogoutView();
            } else {
                mView.getXulDataService()
                        .query("UserInfoProvider")
                        .where(DataProvider.DK_ACTION).is("@action_login_by_token")
                        .exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                                super.onResult(clause, self, data);
                                if (data != null && "0".equals(data.getAttributeValue("code"))) {
                                    onLoginSuccess();
                                } else {
                                    mView.showLoginView();
                                }
                            }

                            @Override
                            public void onError(XulDataService.Clause clause, int self) {
                                super.onError(clause, self);
                                mView.showLoginView();
                            }
                        });
            }
        } else {
            mView.showLoginView();
        }
    }

    @Override
    public void login(final String account, final String password) {
        // Loading is shown before the query and dismissed in both callbacks. onError does nothing
        // else. Every reply, including null, goes to handleLoginResult with the account so it can
        // be saved as the login id.
        mView.getBehavior().showLoading();
        mView.getXulDataService().query("UserInfoProvider")
                .where(DataProvider.DK_ACTION).is("@action_login_by_account")
                .where("account").is(account)
                .where("password").is(password)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                        super.onResult(clause, self, data);
                        mView.getBehavior().dismissLoading();
                        handleLoginResult(account, data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int self) {
                        super.onError(clause, self);
                        mView.getBehavior().dismissLoading();
                    }
                });
    }

    @Override
    public void loginForZhaopai(final String account, final String password) {
        // Same flow as login, differing only in the @action_login_by_account_for_zhaopai action
        // value.
        mView.getBehavior().showLoading();
        mView.getXulDataService().query("UserInfoProvider")
                .where(DataProvider.DK_ACTION).is("@action_login_by_account_for_zhaopai")
                .where("account").is(account)
                .where("password").is(password)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                        super.onResult(clause, self, data);
                        mView.getBehavior().dismissLoading();
                        handleLoginResult(account, data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int self) {
                        super.onError(clause, self);
                        mView.getBehavior().dismissLoading();
                    }
                });
    }

    /**
     * 登录成功之后检查企业信息：有多个企业时需要选择并绑定企业，根据绑定返回的code判断
     * 是否成功；只有一个企业时直接保存企业ID。
     */
    private void checkEnterPriseInfo(final String account, final XulDataNode xulDataNode) {
        // The enterprise list is read from data/enterprise. If it is null or has no children,
        // login finishes without an enterprise id being saved.
        final XulDataNode enterprise = xulDataNode.getChildNode("data", "enterprise");
        // Login info and the account are stored before any enterprise choice. The bind success
        // path stores them again from the same captured node.
        UserInfoHelper.getInstance().saveLoginInfo(xulDataNode.getChildNode("data"));
        UserInfo.saveUserLoginId(account);
        // Example: a list with three children takes this branch and the view receives three item
        // nodes. A list with one child skips the choice and saves that child's id.
        if (enterprise != null && enterprise.size() > 1) {
            // Builds a fresh node whose item children hold only name and id, copied in list order,
            // for the view's selection.
            XulDataNode enterpriseNode = XulDataNode.obtainDataNode("enterprise");
            for (XulDataNode node = enterprise.getFirstChild(); node != null; node = node.getNext()) {
                XulDataNode itemNode = enterpriseNode.appendChild("item");
                itemNode.appendChild("name", node.getAttributeValue("name"));
                itemNode.appendChild("id", node.getAttributeValue("id"));
            }
            // 多个企业时需要选择企业，绑定成功后才能完成登录
            mView.onSelectEnterprise(enterpriseNode, new UserCenterContract.SelectCallback() {
                @Override
                public void onSelect(final String id) {
                    // Loading covers the bind request and is dismissed in both callbacks.
                    mView.getBehavior().showLoading();
                    mView.getXulDataService()
                            .query("UserInfoProvider")
                            .where(DataProvider.DK_ACTION).is("dkv_bind_enterprise")
                            .where("enterprise_id").is(id)
                            .exec(new XulDataCallback() {
                                @Override
                                public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                                    mView.getBehavior().dismissLoading();
                                    // A null reply or any code other than "0" counts as a failed
                                    // bind. Only feedback is shown and onLoginSuccess is not
                                    // called, so the page stays open.
                                    if (data == null || !"0".equals(data.getAttributeValue("code"))) {
                                        // 绑定失败
                                        mView.showFeedback(LanguageHelper.getText("usercenter_unknown_error"));
                                        return;
                                    }
                                    // 绑定成功
                                    UserInfo.saveEnterpriseId(id);
                                    UserInfoHelper.getInstance().saveLoginInfo(xulDataNode.getChildNode("data"));
                                    UserInfo.saveUserLoginId(account);
                                    onLoginSuccess();
                                }

                                @Override
                                public void onError(XulDataService.Clause clause, int self) {
                                    mView.getBehavior().dismissLoading();
                                    mView.showFeedback(LanguageHelper.getText("usercenter_unknown_error"));
                                }
                            });
                }
            });
        } else {
            if (enterprise != null && enterprise.size() == 1) {
                // size() is exactly 1 here, so the first child exists.
                XulDataNode node = enterprise.getFirstChild();
                String id = node.getAttributeValue("id");
                UserInfo.saveEnterpriseId(id);
            }
            // Reached for a single enterprise, an empty list or no list at all.
            onLoginSuccess();
        }
    }

    /**
     * 登录成功：退出登录窗口，设置登录状态并通知其他模块登录状态已更新
     */
    private void onLoginSuccess() {
        // Closes the login page, sets the logged-in flag that start checks, then posts a message
        // with tag 32769 for other modules.
        mView.getBehavior().finish();
        UserInfoHelper.getInstance().setUserLogin(true);
        XulMessageCenter.buildMessage().setTag(32769).post();
    }

    @Override
    public void logout() {
        // Only a reply with code "0" logs out. Any other reply, or an error, just dismisses
        // loading and leaves the logged-in flag set.
        mView.getBehavior().showLoading();
        mView.getXulDataService()
                .query("UserInfoProvider")
                .where(DataProvider.DK_ACTION).is("@action_logout")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                        super.onResult(clause, self, data);
                        mView.getBehavior().dismissLoading();
                        // A null reply yields a null code, which fails the "0" comparison.
                        String code = data == null ? null : data.getAttributeValue("code");
                        if ("0".equals(code)) {
                            // 退出之后需要关闭所有页面 返回到欢迎界面
                            UiManager.finishAllPage();
                            UiManager.openUiPage("page_welcome");
                            UserInfoHelper.getInstance().setUserLogin(false);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int self) {
                        super.onError(clause, self);
                        mView.getBehavior().dismissLoading();
                    }
                });
    }

    @Override
    public void loginByCode(final String enterpriseCode, final String userCode, final String pwd) {
        XulLog.d(TAG, enterpriseCode + "    " + userCode);
        mView.getBehavior().showLoading();
        mView.getXulDataService().query("UserInfoProvider")
                .where(DataProvider.DK_ACTION).is("login_by_short_code")
                .where("enterprise_code").is(enterpriseCode)
                .where("user_code").is(userCode)
                .where("password").is(pwd)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                        super.onResult(clause, self, data);
                        mView.getBehavior().dismissLoading();
                        // The enterprise and user codes are stored as global settings on every
                        // reply, before its code is checked, so they are kept even when the login
                        // is rejected.
                        EnvironmentsProvider.insertGlobalSetting("key_enterprise_code", enterpriseCode);
                        EnvironmentsProvider.insertGlobalSetting("key_user_code", userCode);
                        // An empty account is passed, so a successful short-code login saves an
                        // empty login id in checkEnterPriseInfo.
                        handleLoginResult("", data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int self) {
                        super.onError(clause, self);
                        mView.getBehavior().dismissLoading();
                    }
                });
    }

    @Override
    public void getQRCode() {

        // Reusing a cached pair turns polling on and shows the cached image, but posts no new
        // timeout task.
        if (useLocalData()) {
            mPollingSwitch = true;
            mView.showQRCode(mQRCode);

            XulLog.d("allen", "use cache data");
        } else {
            mView.getBehavior().showLoading();
            mView.getXulDataService().query("UserInfoProvider")
                    .where(DataProvider.DK_ACTION).is("@action_get_qr_code")
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                            super.onResult(clause, self, data);
                            mView.getBehavior().dismissLoading();
                            // A null reply changes no fields and schedules no timeout; only
                            // loading is dismissed.
                            if (data != null) {
                                mPollingSwitch = true;
                                mState = data.getAttributeValue("state");
                                // These values replace any cached pair. useLocalData checks them,
                                // and both startQueryLoginResult and loginByState send mState.
                                mQRCode = data.getAttributeValue("qrcode");
                                mView.showQRCode(mQRCode);

                                XulLog.d("allen", "state" + mState + " qrcode" + mQRCode);

                                // Each freshly fetched code arms one ten-minute timeout.
                                sendTimeOutTask();
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int self) {
                            super.onError(clause, self);

                            mView.getBehavior().dismissLoading();

                            // On error, polling stops, any pending timeout is cancelled and the
                            // timeout flag is reset. The cached state and image are left as they
                            // were.
                            mPollingSwitch = false;
                            mHandler.removeCallbacksAndMessages(null);
                            mTimeOut = false;
                        }
                    });
        }
    }

    private boolean useLocalData() {
        // Both fields must be non-empty. After removeQRCodeData empties them this returns false,
        // and the next getQRCode queries again.
        return StringUtils.isNotEmpty(mState) && StringUtils.isNotEmpty(mQRCode);
    }

    @Override
    public void removeQRCodeData() {
        // Clears the cache and the timeout flag but leaves the polling flag and any pending
        // timeout task untouched; detach handles those.
        mState = "";
        mQRCode = "";
        mTimeOut = false;
    }

    private void sendTimeOutTask() {
        // After ten minutes (600000 ms) polling stops, the timeout flag is set so pollingTimeOut
        // can re-show the expired code, and the view shows its retry prompt.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPollingSwitch = false;
                mTimeOut = true;
                mView.showQRCodeRetry();

            }
        }, TimeUnit.MINUTES.toMillis(10));
    }

    @Override
    public void startQueryLoginResult() {
        // Each call sends at most one status query and schedules nothing further. Calls made after
        // success, timeout, a QR query error or detach send nothing, because those clear the flag.
        if (mPollingSwitch) {
            // The status query goes to StateQueryProvider with the cached state as status_id. The
            // reply node's value is the status string handed to handleResult. A null reply or an
            // error is ignored.
            mView.getXulDataService().query("com.dalnorix.evs.provider.StateQueryProvider")
                    .where("status_id").is(mState)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                            super.onResult(clause, self, data);
                            if (data != null) {
                                handleResult(data.getValue());
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int self) {
                            super.onError(clause, self);

                        }
                    });
        }
    }

    @Override
    public void loginByState() {
        // Exchanges the cached state for a login and passes the reply to handleLoginResult with an
        // empty account. It shows no loading indicator, and errors do nothing.
        mView.getXulDataService().query("UserInfoProvider")
                .where(DataProvider.DK_ACTION).is("login_by_state")
                .where("qr_code").is(mState)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int self, XulDataNode data) {
                        super.onResult(clause, self, data);
                        handleLoginResult("", data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int self) {
                        super.onError(clause, self);
                    }
                });
    }

    @Override
    public void detach() {
        // Cancels the timeout task before clearing the flags, so it cannot run after detaching.
        // removeQRCodeData then also empties the cached state and image.
        mHandler.removeCallbacksAndMessages(null);
        mTimeOut = false;
        mPollingSwitch = false;
        removeQRCodeData();
    }

    @Override
    public boolean pollingTimeOut() {
        // Example: once the ten-minute task has run, this call re-shows the cached image with the
        // retry prompt and returns true. Otherwise it touches no view and returns false.
        if (mTimeOut) {
            mView.showQRCode(mQRCode);
            mView.showQRCodeRetry();
        }
        return mTimeOut;
    }

    private void handleResult(String value) {

        // Only "success" acts. It turns polling off before calling loginByState, so later polls
        // send nothing. "ready", "scanned", "timeout", "failed" and any other value leave polling
        // on.
        switch (value) {
            case "ready":

                break;
            case "scanned":

                break;
            case "success":
                mPollingSwitch = false;

                loginByState();

                break;
            case "timeout":

                break;
            case "failed":

                break;
            default:

                break;
        }
    }


    private void handleLoginResult(final String account, final XulDataNode data) {
        // A null reply shows the sign-in failure text. A non-null reply is judged only by its code
        // attribute.
        if (data == null) {
            mView.showFeedback(LanguageHelper.getText("usercenter_signin_failed"));
        } else {
            String code = data.getAttributeValue("code");
            // "0" is the only success path. Each listed numeric code maps to its own text key, and
            // three of them also pass an error type to onLoginError.
            if ("0".equals(code)) {
                checkEnterPriseInfo(account, data);
            } else if ("1504102004".equals(code)) {
                mView.showFeedback(LanguageHelper.getText("usercenter_please_input_right_account"));
            } else if ("1504102001".equals(code)) {
                mView.showFeedback(LanguageHelper.getText("usercenter_password_error"));
                mView.onLoginError(TYPE_PSW);
            } else if ("1504102005".equals(code)) {
                mView.showFeedback(LanguageHelper.getText("usercenter_can_not_relogin"));
            } else if ("1504102015".equals(code)) {
                mView.showFeedback(LanguageHelper.getText("usercenter_enterprise_code_error"));
                mView.onLoginError(TYPE_ERROR_ENTERPRISE);
            } else if ("1504102016".equals(code)) {
                mView.showFeedback(LanguageHelper.getText("usercenter_user_code_error"));
                mView.onLoginError(TYPE_ERROR_USER);
            } else {
                // Re-reads the same code attribute for logging and for the fallback message.
                code = data.getAttributeValue("code");
                XulLog.e(TAG, "login ---> " + code);
                // Example: an unlisted code such as "42" is formatted into the
                // usercenter_login_faild text. A missing or empty code shows the unknown-error
                // text instead.
                if (StringUtils.isNotEmpty(code)) {
                    mView.showFeedback(String.format(LanguageHelper.getText("usercenter_login_faild"), code));
                } else {
                    mView.showFeedback(LanguageHelper.getText("usercenter_unknown_error"));
                }

            }
        }
    }
}
