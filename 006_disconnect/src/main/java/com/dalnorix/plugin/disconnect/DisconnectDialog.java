/*
 * A dialog behavior that opens the system settings screen and closes its presenter when the OK
 * command arrives. The static register method must run first, so that the behavior manager can
 * build one under NAME for each presenter. Every action, handled or not, is still passed on to the
 * base dialog behavior.
 */
package com.dalnorix.plugin.disconnect;

import android.content.Intent;
import android.provider.Settings;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.debug.XulDebugAdapter;

public class DisconnectDialog extends BaseDialogBehavior {
    public final static String PAGE_ID = "page_disconnect_dialog";
    public static final String NAME = "com.dalnorix.plugin.disconnect.DisconnectDialog";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/disconnect/xul_disconnect_dialog.xml";

    public DisconnectDialog(XulPresenter xulPresenter) {
        super(xulPresenter);
    }


    /**
     * 注册对应的behavior类
     */
    public static final void register() {
        // The anonymous factory returns a new instance for each presenter it is given.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new DisconnectDialog(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return DisconnectDialog.class;
            }
        });
    }

    @Override
    public void xulDoAction(XulView source, String cmdlistName, String cmdclass, String cmd, Object cmddata) {
        // Only "okClick" is handled here, and cmd must be non-null or equals throws.
        if (cmd.equals("okClick")) {
            XulDebugAdapter.startActivity(getSettingIntent());
            // The dialog is torn down only after the settings activity has been requested.
            _presenter.xulDestroy();
        }
        super.xulDoAction(source, cmdlistName, cmdclass, cmd, cmddata);
    }

    /**
     * 启动系统设置界面
     */
    private Intent getSettingIntent() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // Android requires NEW_TASK when an activity is started from a context that is not itself
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
