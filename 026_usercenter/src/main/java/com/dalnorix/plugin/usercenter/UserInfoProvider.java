/*
 * Turns data-service queries for user accounts into HTTP calls against the user-center backend.
 * The service calls execQueryClause, which reads the clause's action condition and returns a
 * matching XulDataOperation. Each operation builds a named XulHttpStack task from clause
 * conditions and values held by UserInfoHelper, UserInfo and TokenInfo. It sends the request and
 * returns true at once; the result or error reaches the XulDataCallback later, from the HTTP
 * response handler. The token login and logout handlers also write to or clear the saved login
 * state in UserInfoHelper.
 */
package com.dalnorix.plugin.usercenter;

import android.text.TextUtils;

import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugin.usercenter.user.TokenInfo;
import com.dalnorix.plugin.usercenter.user.UserInfo;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;

import java.io.InputStream;

/**
 * Data provider that maps action names to asynchronous user-center requests; it holds no instance
 * state, so each query builds and runs its own operation.
 */
public class UserInfoProvider extends DataProvider {

    /**
     * Name under which register() adds this provider to XulDataService; queries must target this
     * name to reach execQueryClause.
     */
    public static final String TARGET_NAME = "UserInfoProvider";
    /**
     * Condition keys read from the clause by the operations below, each through getConditionValue
     * with an empty-string default.
     */
    public static final String KEY_USER_CODE = "user_code";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_QR_CODE = "qr_code";
    public static final String KEY_STB_ID = "stb_id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_ENTERPRISE_CODE = "enterprise_code";
    public static final String KEY_ENTERPRISE_ID = "enterprise_id";
    public static final String KEY_ACCOUNT = "account";

    // 按账号登陆
    public static final String DKV_LOGIN_BY_ACCOUNT_FOR_ZHAOPAI = "@action_login_by_account_for_zhaopai";
    // 短码登陆，包含企业码、用户码、密码
    public static final String DKV_LOGIN_BY_CODE = "login_by_short_code";
    // 二维码扫描登陆
    public static final String DKV_LOGIN_BY_STATE = "login_by_state";
    // 自动登录
    public static final String DKV_AUTO_LOGIN = "@action_auto_login";
    public static final String DKV_BIND_ENTERPRISE = "dkv_bind_enterprise";

    /**
     * Must run before any query targets TARGET_NAME, because the service can only route queries to
     * providers it has registered.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new UserInfoProvider());
    }

    /**
     * Picks one operation from the DK_ACTION condition. The tests run in order and the first match
     * wins, so a clause is routed to exactly one branch. Several actions are matched by inline
     * literals rather than by the public DKV constants. Any action not listed falls through to the
     * base DataProvider.
     */
    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions dkv = clauseInfo.getCondition(DK_ACTION);
        if (dkv.test("@action_refresh_token")) {//刷新token
            return startRefreshToken(ctx, clauseInfo);
        } else if (dkv.test("@action_login_by_account")) {//账号登录
            return loginByAccount(ctx, clauseInfo);
        } else if (dkv.test(DKV_LOGIN_BY_ACCOUNT_FOR_ZHAOPAI)) {//账号登录
            return loginByAccountForZhaopai(ctx, clauseInfo);
        } else if (dkv.test(DKV_LOGIN_BY_CODE)) {//短码登录
            return loginByShortCode(ctx, clauseInfo);
        } else if (dkv.test("@action_get_qr_code")) {//查询二维码
            return getQRCode(ctx, clauseInfo);
        } else if (dkv.test("@action_login_by_token")) {//Token登录
            return authorize(ctx, clauseInfo);
        } else if (dkv.test("@action_logout")) {//注销账号
            return logout(ctx, clauseInfo);
        } else if (dkv.test(DKV_BIND_ENTERPRISE)) {//绑定企业
            return bindEnterprise(ctx, clauseInfo);
        } else if (dkv.test(DKV_LOGIN_BY_STATE)) {//二维码扫码登陆
            return loginByState(ctx, clauseInfo);
        } else if (dkv.test(DKV_AUTO_LOGIN)) {
            return autoLogin(ctx, clauseInfo);
        }
        // Unrecognised actions go to the base DataProvider's own handling instead of failing here.
        return super.execQueryClause(ctx, clauseInfo);
    }

    /**
     * 获取登陆二维码
     */
    private XulDataOperation getQRCode(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // XulHttpDataOperation sends the request built by createHttpTask and hands the response
        // stream to buildResult.
        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode serviceNode = XulDataNode.buildFromJson(data);
                XulDataNode result = XulDataNode.obtainDataNode("result");

                // buildFromJson can return null, for example on unparseable input, so null is
                // checked before any attribute is read.
                if (serviceNode == null) {
                    result = null;
                } else {
                    String code = serviceNode.getAttributeValue("code");
                    // Compared as a string, so a missing code attribute (null) also counts as
                    // failure.
                    if (!"0".equals(code)) {
                        result = null;
                    } else {
                        XulDataNode stateNode = serviceNode.getChildNode("data");
                        if (stateNode != null) {
                            String state = stateNode.getAttributeValue("state");
                            if (TextUtils.isEmpty(state)) {
                                result = null;
                            } else {
                                String qrcode = stateNode.getAttributeValue("qrcode");
                                if (TextUtils.isEmpty(qrcode)) {
                                    result = null;
                                } else {
                                    // state is copied along with qrcode; loginByState later sends
                                    // a state value back through the KEY_QR_CODE condition.
                                    result.setAttribute("state", state);
                                    result.setAttribute("qrcode", qrcode);
                                }
                            }
                        } else {
                            result = null;
                        }
                    }
                }
                return result;
            }


            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q204_a_1");
            }
        };
    }

    /**
     * 短码登陆
     */
    private XulDataOperation loginByShortCode(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Reads the enterprise code, user code and password, hashes the password with a fresh
        // 4-character random string, and POSTs them. It is the only login here sent with post
        // rather than get.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                String enterpriseCode = clauseInfo.getConditionValue(KEY_ENTERPRISE_CODE, "");//企业码
                String userCode = clauseInfo.getConditionValue(KEY_USER_CODE, "");//用户码
                String password = clauseInfo.getConditionValue(KEY_PASSWORD, "");//密码
                // A new random string is made on each call, and the same value is sent as
                // evs_random next to the hash it salted. Reusing one across requests would give
                // the same hash for the same password.
                final String randomStr = StringUtils.genRandom(4);
                // Only the hash is sent as evs_user_password. A missing password condition still
                // gets hashed, because the default is the empty string.
                password = encryptPwd(password, randomStr);
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_d_1");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());
                httpTask.addQuery("evs_enterprise_code", enterpriseCode);
                httpTask.addQuery("evs_user_code", userCode);
                httpTask.addQuery("evs_user_password", password);
                httpTask.addQuery("evs_random", randomStr);
                httpTask.addQuery("evs_version", AppVersion.getVersion());
                httpTask.post(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return dealResponse(response, clauseInfo, ctx, callback);
                    }
                });
                // Returning true only means the request was started; the outcome is delivered
                // later from onResult through dealResponse.
                return true;
            }
        };
    }

    /**
     * Shared response path for the short-code, account, QR-state and auto-login operations. If
     * checkResponseState fails, the clause goes straight to deliverError. Otherwise the body is
     * parsed as JSON and the whole node is delivered, with no check of a "code" attribute and no
     * change to saved login state. Any exception while parsing or delivering becomes
     * PARSE_DATA_EXCEPTION. It always returns 0 to the HTTP stack.
     */
    private int dealResponse(XulHttpResponse response, XulClauseInfo clauseInfo, XulDataServiceContext ctx, XulDataCallback callback) {
        XulDataService.Clause clause = clauseInfo.getClause();
        int responseCode = response.code;
        InputStream data = response.data;
        if (!checkResponseState(responseCode, data, clause)) {
            ctx.deliverError(callback, clause);
        } else {
            try {
                XulDataNode xulDataNode = XulDataNode.buildFromJson(data);
                // The whole response node is delivered, so callers must inspect its code and data
                // themselves.
                ctx.deliverResult(callback, clause, xulDataNode);
            } catch (Exception e) {
                e.printStackTrace();
                clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION, "data parse error");
                ctx.deliverError(callback, clause);
            }
        }
        return 0;
    }

    /**
     * 绑定企业
     */
    private XulDataOperation bindEnterprise(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Sends the enterprise ID from the clause in a get request. It does not touch the device
        // ID, version or login state.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                String enterpriseId = clauseInfo.getConditionValue(KEY_ENTERPRISE_ID, "");//企业ID

                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_a_5");
                httpTask.addQuery("evs_enterprise_id", enterpriseId);
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataService.Clause clause = clauseInfo.getClause();
                        try {
                            //解析返回数据
                            XulDataNode dataNode = XulDataNode.buildFromJson(response.data);
                            ctx.deliverResult(callback, clause, dataNode);
                        } catch (Exception e) {
                            //解析异常，返回错误
                            clause.setError(-1);
                            ctx.deliverError(callback, clause);
                        }
                        return 0;
                    }
                });
                return true;
            }
        };

    }

    /**
     * 加密password
     *
     * @param password 明文password
     * @param random   随机字符串
     * @return password
     */
    private String encryptPwd(String password, String random) {
        String salt = "YOUR_PASSWORD_SALT";//盐
        String pswEncrypted = XulUtils.calMD5(password + salt);
        return XulUtils.calMD5(pswEncrypted + random);
    }

    /**
     * 账号登录
     */
    private XulDataOperation loginByAccount(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Logs in with an account and a password hashed the same way as in short-code login, but
        // sends them with get and passes the account as evs_login_id.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                String account = clauseInfo.getConditionValue(KEY_ACCOUNT, "");
                String password = clauseInfo.getConditionValue(KEY_PASSWORD, "");
                final String randomStr = StringUtils.genRandom(4);
                password = encryptPwd(password, randomStr);
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_a_1");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());
                httpTask.addQuery("evs_login_id", account);
                httpTask.addQuery("evs_user_password", password);
                httpTask.addQuery("evs_random", randomStr);
                httpTask.addQuery("evs_version", AppVersion.getVersion());
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return dealResponse(response, clauseInfo, ctx, callback);
                    }
                });
                return true;
            }
        };
    }

    /**
     * 账号登录 招牌
     */
    private XulDataOperation loginByAccountForZhaopai(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Same parameters and hashing as loginByAccount; only the HTTP task name differs, so both
        // share dealResponse for the result.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                String account = clauseInfo.getConditionValue(KEY_ACCOUNT, "");
                String password = clauseInfo.getConditionValue(KEY_PASSWORD, "");
                final String randomStr = StringUtils.genRandom(4);
                password = encryptPwd(password, randomStr);
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_sign_a_1");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());
                httpTask.addQuery("evs_login_id", account);
                httpTask.addQuery("evs_user_password", password);
                httpTask.addQuery("evs_random", randomStr);
                httpTask.addQuery("evs_version", AppVersion.getVersion());
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return dealResponse(response, clauseInfo, ctx, callback);
                    }
                });
                return true;
            }
        };
    }


    /**
     * 二维码扫码登录，此方法为异步调用，结果通过{@link XulDataCallback}返回
     *
     * @param clauseInfo {@link #KEY_QR_CODE}:二维码state
     */
    private XulDataOperation loginByState(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Sends the QR state from KEY_QR_CODE with no credentials. The backend's answer, whether
        // the scan has finished or not, is delivered as is through dealResponse.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // An empty default means a clause without KEY_QR_CODE still sends a request, with
                // an empty evs_state.
                String state = clauseInfo.getConditionValue(KEY_QR_CODE, "");//二维码

                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_e_1");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());
                httpTask.addQuery("evs_state", state);//二维码请求参数
                httpTask.addQuery("evs_version", AppVersion.getVersion());
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return dealResponse(response, clauseInfo, ctx, callback);
                    }
                });
                return true;
            }
        };
    }

    /**
     * 刷新Token, 此方法为异步调用，结果通过{@link XulDataCallback}返回
     */
    private XulDataOperation startRefreshToken(final XulDataServiceContext ctx, final XulClauseInfo info) {
        // Sends the current device ID, user ID and auth token, all read from UserInfoHelper. This
        // path does not store the refreshed token itself; whoever handles the delivered node must
        // do that.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_a_2");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());
                httpTask.addQuery("evs_user_id", UserInfoHelper.getInstance().getUserId());
                httpTask.addQuery("evs_token", UserInfoHelper.getInstance().getAuthToken());
                httpTask.addQuery("evs_version", AppVersion.getVersion());
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataService.Clause clause = info.getClause();
                        int responseCode = response.code;
                        InputStream data = response.data;
                        if (!checkResponseState(responseCode, data, clause)) {
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode xulDataNode = XulDataNode.buildFromJson(data);
                                ctx.deliverResult(callback, clause, xulDataNode);
                            } catch (Exception e) {
                                clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION, "data parse error");
                                ctx.deliverError(callback, clause);
                            }
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }

    /**
     * 使用{@link TokenInfo}进行Token认证, 此方法为异步调用，结果通过{@link XulDataCallback}返回
     */
    private XulDataOperation authorize(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Checks the stored token with the backend. Unlike refresh, it reads the user ID and token
        // through the static UserInfo and TokenInfo getters, and it sends no evs_version.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_a_4");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());//设备ID
                httpTask.addQuery("evs_user_id", UserInfo.getUserId());//用户id
                httpTask.addQuery("evs_token", TokenInfo.getAuthToken());//Token
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataService.Clause clause = clauseInfo.getClause();
                        if (!checkResponseState(response, clause)) {
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                //成功后解析返回数据，并保存登录信息
                                XulDataNode xulDataNode = XulDataNode.buildFromJson(response.data);
                                // If buildFromJson returned null, this call throws a
                                // NullPointerException, which the catch below reports as a parse
                                // error.
                                String code = xulDataNode.getAttributeValue("code");
                                if ("0".equals(code)) {
                                    //保存用户信息
                                    UserInfoHelper.getInstance().saveLoginInfo(xulDataNode.getChildNode("data"));
                                    ctx.deliverResult(callback, clause, xulDataNode);
                                    // Returning here skips the shared deliverError after the try
                                    // block, so success delivers exactly once.
                                    return 0;
                                } else {
                                    // A rejected token clears the saved login, so later requests
                                    // that read UserInfoHelper no longer use the old credentials.
                                    UserInfoHelper.getInstance().removeLoginInfo();
                                    clauseInfo.getClause().setError(-1001, "用户登录失败");
                                    response.code = -1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                //解析异常，返回错误
                                clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION, "data parse error");
                            }
                            // Reached by both the non-zero code case and the exception case; the
                            // clause carries whichever error was set above.
                            ctx.deliverError(callback, clause);
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }

    /**
     * 注销账号, 此方法为异步调用，结果通过{@link XulDataCallback}返回
     */
    private XulDataOperation logout(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Sends the device ID, user ID and token so the backend can end the session, then handles
        // the answer the same way authorize does.
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_a_3");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());//设备ID
                httpTask.addQuery("evs_user_id", UserInfo.getUserId());//用户id
                httpTask.addQuery("evs_token", TokenInfo.getAuthToken());//Token
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // Saved login info is removed whether the backend returns code "0" or
                        // another code. Only "0" delivers the result; other codes deliver error
                        // -1002. A parse failure leaves the saved info unchanged and reports
                        // PARSE_DATA_EXCEPTION.
                        XulDataService.Clause clause = clauseInfo.getClause();
                        if (!checkResponseState(response, clause)) {
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                //解析返回数据
                                XulDataNode xulDataNode = XulDataNode.buildFromJson(response.data);
                                String code = xulDataNode.getAttributeValue("code");
                                if ("0".equals(code)) {
                                    //清除用户信息
                                    UserInfoHelper.getInstance().removeLoginInfo();
                                    ctx.deliverResult(callback, clause, xulDataNode);
                                    // The early return keeps a successful logout from also
                                    // reaching deliverError.
                                    return 0;
                                } else {
                                    UserInfoHelper.getInstance().removeLoginInfo();
                                    clauseInfo.getClause().setError(-1002, "用户退出失败");
                                    response.code = -1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                //解析异常，返回错误
                                clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION, "data parse error");
                            }
                            // Shared error delivery for a non-zero code and for a parse exception.
                            ctx.deliverError(callback, clause);
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }

    /**
     * Logs in using the set-top box ID from KEY_STB_ID plus the device ID and version, with no
     * password. The reply goes through dealResponse unchanged, so this path does not save login
     * info itself.
     */
    private XulDataOperation autoLogin(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // With no KEY_STB_ID condition, an empty evs_stb_id is sent rather than the
                // request being skipped.
                String stbId = clauseInfo.getConditionValue(KEY_STB_ID, "");
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q200_g_1");
                httpTask.addQuery("evs_device_id", UserInfoHelper.getInstance().getDeviceId());
                httpTask.addQuery("evs_stb_id", stbId);
                httpTask.addQuery("evs_version", AppVersion.getVersion());
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return dealResponse(response, clauseInfo, ctx, callback);
                    }
                });
                return true;
            }
        };
    }
}
