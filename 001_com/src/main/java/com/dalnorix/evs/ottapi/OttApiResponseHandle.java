/*
 * Watches responses to requests that carried a user token and reacts to one server result code in
 * the JSON body. When that code appears, it posts a dialog to the main looper; dismissing the
 * dialog closes all pages, logs the user out, clears the stored id and token, posts a message and
 * opens the welcome page. The filter then posts the response itself and returns -1 instead of
 * calling the base handler. Requests whose path contains /plugin/q2/a skip the check entirely.
 */
package com.dalnorix.evs.ottapi;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;

public class OttApiResponseHandle extends XulHttpFilter {
    @Override
    public String name() {
        return "OttApiResponseHandle";
    }

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse resp) {
        XulHttpRequest req = ctx.getRequest();
        // The token is read from the query string that OttApiRequestCompensator appended, so
        // requests sent without a logged-in token are never checked.
        String userToken = req.getQueryString("evs_token");
        // q2/a 接口不做用户踢出检查
        if (!TextUtils.isEmpty(req.path) && req.path.contains("/plugin/q2/a")){
            return super.handleResponse(ctx, resp);
        }
        if (StringUtils.isNotEmpty(userToken)) {
            if (resp.data != null && resp.code == 200) {
                // Parsing consumes the response stream. reset rewinds it so whoever receives the
                // response can read the body again; a reset failure is only printed.
                XulDataNode xulDataNode = XulDataNode.buildFromJson(resp.data);
                try {
                    resp.data.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (xulDataNode != null) {
                    String code = xulDataNode.getAttributeValue("code");
                    if ("1504102017".equals(code)) {
                        XulLog.d("kickcheck", "code  = " + code + " user kicked");
                        // The dialog and page changes are posted to the main looper because they
                        // touch the UI; handleResponse itself only schedules them.
                        App.getAppInstance().postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                XulDataNode data = XulDataNode.obtainDataNode("data");
                                data.appendChild("content", LanguageHelper.getText("user_token_kicked"));
                                PluginBaseBehavior.dialog(1, "page_error_dialog").extInfo(data)
                                        .onDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // These steps run only when the dialog is dismissed.
                                                // Removing the stored id and token means the next
                                                // request built by OttApiRequestCompensator no
                                                // longer carries them.
                                                UiManager.finishAllPage();
                                                App.onUserLogout();
                                                ControllerCenter.INSTANCE.dealExternalEvents("user_logout");
                                                EnvironmentsProvider.removeGlobalConfig("@user_id");
                                                EnvironmentsProvider.removeGlobalConfig("@user_token");

                                                XulMessageCenter.buildMessage().setTag(32770).post();
                                                UiManager.openUiPage("page_welcome");
                                            }
                                        }).label("user_token_kicked").closeType(1).show();
                            }
                        });
                        // The original response, with its rewound body, is still delivered before
                        // returning -1.
                        ctx.postResponse(resp);
                        return -1;
                    }
                }
            }
        }
        return super.handleResponse(ctx, resp);
    }
}
