/*
 * Keeps one shared login helper that refreshes the auth token in the background and stores or
 * clears login data. The constructor subscribes the instance to the message center and starts a
 * repeating tag-32771 message every 10 seconds. Each tick runs onRefreshToken, which asks
 * UserInfoProvider for a refresh only once a token exists, saveLoginInfo has recorded a timestamp
 * and interval, and that interval has passed. A successful reply goes back through saveLoginInfo,
 * which resets the timer. A rejected one goes through removeLoginInfo, which posts tag 32770.
 */
package com.dalnorix.plugin.usercenter;

import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.plugin.usercenter.user.TokenInfo;
import com.dalnorix.plugin.usercenter.user.UserInfo;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.concurrent.TimeUnit;

public class UserInfoHelper {
    public static final String TAG = "UserInfoHelper";
    /**
     * Both are in milliseconds and stay zero until saveLoginInfo runs, so no refresh is attempted
     * before a login has been saved.
     */
    private long lastRefreshTokenTimeStamp;  //上一次刷新TOKEN的时间戳
    private long refreshTokenIntervalTime; //刷新 token的间隔时长
    private boolean isUserLogin= false;

    /**
     * The holder class is initialised on the first getInstance call, so the constructor and its
     * message setup run once, lazily.
     */
    private static class UserInfoHolder {
        private static UserInfoHelper infoHelper = new UserInfoHelper();
    }

    private UserInfoHelper() {
        XulMessageCenter.getDefault().register(this);
        // With Integer.MAX_VALUE repeats at 10 seconds each, the tick keeps firing for the life of
        // the process.
        XulMessageCenter.buildMessage().setTag(32771).setInterval(TimeUnit.SECONDS.toMillis(10)).setRepeat(Integer.MAX_VALUE).post();
    }

    public boolean isUserLogin() {
        return isUserLogin;
    }

    public void setUserLogin(boolean status) {
        this.isUserLogin = status;
    }

    public static UserInfoHelper getInstance() {
        return UserInfoHolder.infoHelper;
    }

    @XulSubscriber(tag = 32771)
    private void onRefreshToken(Object msg) {
        final String token = getAuthToken();
        if (TextUtils.isEmpty(token)) {
            XulLog.w(TAG, "token is null or empty, cancel refresh token task.");
            return;
        }

        if (lastRefreshTokenTimeStamp == 0 || refreshTokenIntervalTime == 0) {
            XulLog.d(TAG, "have no refresh info, cancel refresh token task.");
            return;
        }
        // Example: refresh_time "3600" gives 3,600,000 ms. A tick 59 minutes after saving returns
        // here, and the first tick at or past 60 minutes refreshes, so a refresh can run up to 10
        // seconds late.
        long duration = XulTime.currentTimeMillis() - lastRefreshTokenTimeStamp;
        if (duration < refreshTokenIntervalTime) {
            XulLog.d(TAG, "refresh token interval time is not arrived, cancel refresh token task.");
            return;
        }
        refreshToken(token);
    }

    private void refreshToken(String token) {
        if (TextUtils.isEmpty(token)) {
            XulLog.d(TAG, "token is null or empty, cancel refresh token task.");
            return;
        }

        XulDataService.obtainDataService().query("UserInfoProvider")
                .where(DataProvider.DK_ACTION).is("@action_refresh_token")
                .where("token").is(token)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int requestCode, XulDataNode dataNode) {
                        super.onResult(clause, requestCode, dataNode);
                        String code = dataNode.getAttributeValue("code");
                        if ("0".equals(code)) {
                            saveLoginInfo(dataNode.getChildNode("data"));
                            XulLog.d(TAG, "token fresh success.");
                        } else {
                            removeLoginInfo();
                            XulLog.e(TAG, "token is invalid.");
                            lastRefreshTokenTimeStamp = XulTime.currentTimeMillis();
                        }
                    }

                    // The timestamp is left unchanged here, so after an error the next 10-second
                    // tick tries again.
                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                    }
                });
    }

    /**
     * Expects an auth_token child whose refresh_time is a whole number of seconds. Long.parseLong
     * throws on a missing or non-numeric value after the timestamp is set but before the token is
     * saved. The user node is optional, and an empty id or name keeps whatever is stored.
     */
    public void saveLoginInfo(XulDataNode dataNode) {
        XulDataNode token_node = dataNode.getChildNode("auth_token");
        String refresh_time = token_node.getAttributeValue("refresh_time");
        String token = token_node.getAttributeValue("token");
        XulDataNode user = dataNode.getChildNode("user");
        String id = "";
        String name = "";
        if (user != null) {
            id = user.getAttributeValue("id");
            name = user.getAttributeValue("name");
        }
        lastRefreshTokenTimeStamp = XulTime.currentTimeMillis();
        // A refresh_time of "0" gives a zero interval, which onRefreshToken treats as missing, so
        // background refresh stops.
        refreshTokenIntervalTime = TimeUnit.SECONDS.toMillis(Long.parseLong(refresh_time));

        TokenInfo.saveAuthToken(token);

        if (!TextUtils.isEmpty(id)) {
            UserInfo.saveUserId(id);
        }

        if (!TextUtils.isEmpty(name)) {
            UserInfo.saveUserName(name);
        }

        XulLog.d(TAG, "save login info lastRefreshTokenTimeStamp = " + lastRefreshTokenTimeStamp + " refreshTokenIntervalTime = "
                + refreshTokenIntervalTime + " userId = " + id + "userName = " + name);
    }

    /**
     * Clears the global user settings and posts tag 32770 once, but leaves the refresh timestamp,
     * interval and isUserLogin as they are.
     */
    public void removeLoginInfo() {
        App.onUserLogout();
        ControllerCenter.INSTANCE.dealExternalEvents("user_logout");
        EnvironmentsProvider.removeGlobalConfig("@user_id");
        EnvironmentsProvider.removeGlobalConfig("@user_token");
        XulMessageCenter.buildMessage().setTag(32770).post();
    }

    public String getAuthToken() {
        return TokenInfo.getAuthToken();

    }

    public String getUserId() {
        return UserInfo.getUserId();
    }

    public String getDeviceId() {
        return DeviceInfo.getDeviceId();
    }
}
