/*
 * Shows a fatal error dialog for an ErrorConst code and shuts the app down once it is dismissed.
 * showErrorDialog posts its work to the main looper, where code2Content maps the code to localized
 * text that is placed in the dialog's data node under content.
 */
package com.dalnorix.evs.schedulingcontrol.offline;

import android.content.DialogInterface;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

public class ErrorCodeHandle {

    public static void showErrorDialog(final int code) {
        App.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                XulLog.d("ErrorCodeHandle", "show error dialog" + code);
                XulDataNode dataNode = XulDataNode.obtainDataNode("data");
                dataNode.appendChild("content", code2Content(code));
                PluginBaseBehavior.dialog(1, "page_error_dialog")
                        .extInfo(dataNode)
                        .onDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissing the dialog by any means closes every page and exits,
                                // so no error shown here is recoverable.
                                UiManager.finishAllPage();
                                SystemUtil.exit();
                            }
                        })
                        .label("errorCode")
                        .closeType(1)
                        .show();
            }
        });
    }

    /**
     * Every branch assigns msg, so its initial value is never returned; for example 1003 yields
     * the text for error_no_schedule_list, and any code outside 1000 to 1004 falls to
     * error_unknown.
     */
    private static String code2Content(int code) {
        String msg = "";
        switch (code) {
            case ErrorConst.ERROR_NETWORK_DISCONNECTED:
                msg = LanguageHelper.getText("error_network_disconnected");
                break;
            case ErrorConst.ERROR_CANNOT_REACH_SERVER:
                msg = LanguageHelper.getText("error_cannot_reach_server");
                break;
            case ErrorConst.ERROR_NO_CACHE_MODE:
                msg = LanguageHelper.getText("error_no_cache_mode");
                break;
            case ErrorConst.ERROR_NO_SCHEDULE_LIST:
                msg = LanguageHelper.getText("error_no_schedule_list");
                break;
            case ErrorConst.ERROR_NO_SCHEDULE_CONTENT:
                msg = LanguageHelper.getText("error_no_schedule_content");
                break;
            default:
                msg = LanguageHelper.getText("error_unknown");
        }
        XulLog.e("ErrorCodeHandle", "show error dialog code = " + code + " msg =" + msg);
        return msg;
    }
}
