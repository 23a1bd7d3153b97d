/*
 * Wires the user-center plugin into the host: the constructor registers its behaviors, pages, data
 * provider and command handler, and it prefetches images. On the app-start command, handleCommand
 * checks the stored token and user id. It then logs in by token through a UserInfoProvider query,
 * falls back to a device-id login, or opens the user_center page. A token login can open an
 * enterprise selection dialog, and resumeEnterpriseSelect binds the choice. Successful logins set
 * the login flag and post message tag 32769, and failed device-id logins show an error dialog that
 * exits the app.
 */
package com.dalnorix.plugin.usercenter;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.app.interfaces.CommandHandler;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;

public class Plugin extends BasePlugin implements Buildable, CommandHandler {
  public static final String PLUGIN_NAME = "usercenter";
  public static final String PLUGIN_ID = "plugin://user-center";

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  @Override
  public String getPluginId() {
    return PLUGIN_ID;
  }

  @Override
  public int getPluginVersion() {
    return 4;
  }

  /**
   * Page and behavior registrations run before registerCommandHandler, so user_center already
   * exists when handleCommand starts it. The user_center layout is chosen once here from
   * SystemUtil.isHorizontal(), so a later orientation change does not switch it.
   */
  public Plugin() {
    UserCenter.register(this);
    PurchaseHistoryBehavior.register(this);
    UiManager.addUiPage("user_center", SystemUtil.isHorizontal() ? "file:///.assets/plugin/usercenter/xul_user_center.xml" :
            "file:///.assets/plugin/usercenter/xul_user_center_v.xml", "com.dalnorix.plugin.usercenter.UserCenter");
    UiManager.addUiPage("purchase_history", PurchaseHistoryBehavior.LAYOUT_FILE_PATH, PurchaseHistoryBehavior.NAME);
    UserInfoProvider.register();

    registerCommandHandler(this);

    // 预加载图片
    XulResPrefetchManager.prefetchImage("file:///.assets/plugin/usercenter/image/default_avatar.png", 266, 266, 0, 0, -1);
    XulResPrefetchManager.prefetchImage("file:///.assets/plugin/usercenter/image/order_icon.png", 249, 230, 0, 0, -1);
    XulResPrefetchManager.prefetchImage("file:///.assets/plugin/usercenter/image/shopping_icon.png", 211, 203, 0, 0, -1);
    XulResPrefetchManager.prefetchImage("file:///.assets/plugin/usercenter/image/order_bg.png", 440, 680, 0, 0, -1);
    XulResPrefetchManager.prefetchImage("file:///.assets/plugin/usercenter/image/shopping_bg.png", 440, 680, 0, 0, -1);
    XulResPrefetchManager.prefetchImage("file:///.assets/plugin/usercenter/image/user_info_bg.png", 650, 680, 0, 0, -1);
    // The last prefetch takes a color descriptor string instead of a file path and uses the same
    // trailing arguments as the image prefetches.
    XulResPrefetchManager.prefetchImage("@color:33f8ffff,30,30", 266, 69, 0, 0, -1);
  }

  @Override
  public boolean handleCommand(PluginIntent intent) {
    boolean stop_dispatch = false;
    if ("@command_app_start".equals(intent.getCommand())) {
      stop_dispatch = true;

      final String authToken = UserInfoHelper.getInstance().getAuthToken();
      final String userId = UserInfoHelper.getInstance().getUserId();
      // Stays empty unless AppVersion.isHeBei() is true and the stb_id system property is read.
      // The literal "Unknown" counts as no value, so an empty deviceId means there is no device-id
      // fallback anywhere below.
      String deviceId = "";

      //河北盒子定制逻辑，APP启动时检测设备Id获取token
      if (AppVersion.isHeBei()) {
        deviceId = SystemUtil.getSystemProp("persist.sys.hwconfig.stb_id");
        if ("Unknown".equals(deviceId)) {
          deviceId = "";
        }
      }

      // If either the token or the user id is missing, the token login is skipped. With a device
      // id the device login runs; without one, the user_center page opens for a manual login.
      if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(userId)) {
        if (!TextUtils.isEmpty(deviceId)) {
          automaticLogin(deviceId);
          return stop_dispatch;
        }
        PluginIntent in = new PluginIntent();
        in.setPageId("user_center");
        startNextPage(in);
        return stop_dispatch;
      }

      // Copied into a final local because the anonymous callback below captures it.
      final String finalDeviceId = deviceId;
      XulDataService.obtainDataService()
              .query("UserInfoProvider")
              .where(DataProvider.DK_ACTION).is("@action_login_by_token")
              .exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int resultId, XulDataNode data) {
                  super.onResult(clause, resultId, data);
                  // A non-null enterprise_items environment entry means the account must pick an
                  // enterprise first. setUserLogin is not called on this branch; only a successful
                  // bind sets it.
                  XulDataNode enterpriseItem = (XulDataNode) EnvironmentsLoader.getEnvironment("enterprise_items");
                  if (enterpriseItem != null) {
                    BaseBehavior.dialog("page_dialog_select").onCustomEventListener(new DialogCustomEvent() {
                      @Override
                      public void call(int evenId, Object... object) {
                        // Event 1000 posts tag 32772 and binds nothing. Event 1001 carries the
                        // chosen id as its first argument and starts the bind.
                        if (evenId == 1000) {
                          XulMessageCenter.buildMessage().setTag(32772).post();
                        } else if (evenId == 1001) {
                          String selectId = (String) object[0];
                          resumeEnterpriseSelect(selectId);
                          // Removed right after the bind request is issued, not after it
                          // completes, so the entry is gone whether or not binding succeeds.
                          EnvironmentsProvider.removeGlobalConfig("enterprise_items");
                        }
                      }
                    }).show();
                  } else {
                    // Sets the login flag before posting tag 32769, the same order the device and
                    // enterprise paths use.
                    UserInfoHelper.getInstance().setUserLogin(true);
                    XulMessageCenter.buildMessage().setTag(32769).post();
                  }
                }

                @Override
                public void onError(XulDataService.Clause clause, int resultId) {
                  super.onError(clause, resultId);
                  // 失败后如果是河北盒子，自动使用设备id登录
                  if (!TextUtils.isEmpty(finalDeviceId)) {
                    automaticLogin(finalDeviceId);
                  } else {
                    PluginIntent in = new PluginIntent();
                    in.setPageId("user_center");
                    startNextPage(in);
                  }
                }
              });
    }
    return stop_dispatch;
  }

  private void automaticLogin(String deviceId) {
    XulDataService.obtainDataService()
      .query("UserInfoProvider")
      .where(DataProvider.DK_ACTION).is("@action_auto_login")
      .where("stb_id").is(deviceId)
      .exec(new XulDataCallback() {
        @Override
        public void onResult(XulDataService.Clause clause, int resultId, XulDataNode data) {
          super.onResult(clause, resultId, data);
          //0:成功，其他：失败
          String code = data.getAttributeValue("code");
          if ("0".equals(code)) {
            UserInfoHelper.getInstance().saveLoginInfo(data.getChildNode("data"));
            UserInfoHelper.getInstance().setUserLogin(true);
            XulMessageCenter.buildMessage().setTag(32769).post();
          } else {
            popDeviceErrorDialog();
          }
        }

        @Override
        public void onError(XulDataService.Clause clause, int resultId) {
          super.onError(clause, resultId);
          popDeviceErrorDialog();
        }
      });
  }

  /**
   * Posted to the main looper so the dialog is built on the UI thread, whichever thread runs the
   * data callback. However the dialog is dismissed, dismissal finishes all pages and exits the
   * app.
   */
  private void popDeviceErrorDialog() {
    App.getAppInstance().postToMainLooper(new Runnable() {
      @Override
      public void run() {
        PluginBaseBehavior.dialog(1, "page_error_dialog")
                .extInfo(BaseDialogBehavior.buildErrorInfo(LanguageHelper.getText("usercenter_device_illegal")))
                .onDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                    UiManager.finishAllPage();
                    SystemUtil.exit();
                  }
                }).closeType(1)
                .show();

      }
    });

  }

  /**
   * Thin wrapper over the inherited start, used by each branch that falls back to the user_center
   * page.
   */
  private void startNextPage(PluginIntent intent) {
    start(intent);
  }

  /**
   * Binds the chosen enterprise through the dkv_bind_enterprise action. Only a non-null result
   * with code "0" counts as success. A null result, any other code, or a request error sends the
   * user to the user_center page instead.
   */
  private void resumeEnterpriseSelect(String enterpriseId) {
    XulDataService.obtainDataService().query("UserInfoProvider")
        .where(DataProvider.DK_ACTION).is("dkv_bind_enterprise")
        .where("enterprise_id").is(enterpriseId)
        .exec(new XulDataCallback() {
          @Override
          public void onResult(XulDataService.Clause clause, int resultId, XulDataNode data) {
            if (data == null || !"0".equals(data.getAttributeValue("code"))) {
              PluginIntent in = new PluginIntent();
              in.setPageId("user_center");
              startNextPage(in);
              return;
            }
            UserInfoHelper.getInstance().setUserLogin(true);
            XulMessageCenter.buildMessage().setTag(32769).post();
          }

          @Override
          public void onError(XulDataService.Clause clause, int resultId) {
            PluginIntent in = new PluginIntent();
            in.setPageId("user_center");
            startNextPage(in);
          }
        });
  }
}
