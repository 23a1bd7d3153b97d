/*
 * Sets up the extweb plugin when constructed. It registers a factory for "html" controllables,
 * maps ExtWebBehavior's page id to its XUL layout, behavior name and CommonDialogActivity, and
 * registers the behavior factory. All of these share one ExtWebFacade instance.
 */
package com.dalnorix.plugin.extweb;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.activities.CommonDialogActivity;
import com.dalnorix.evs.schedulingcontrol.ControllableManager;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.EventCallback;
import com.dalnorix.plugins.sdk.BasePlugin;

/**
 * 最顶层插件说明文件
 */
@SuppressWarnings("unused")
public class Plugin extends BasePlugin {
    public static final String PLUGIN_ID = "plugin://extweb";
    public static final String PLUGIN_NAME = "extweb";
    public static final int PLUGIN_VERSION = 1;

    /**
     * Field initializers run before the constructor body, so the facade exists by the time
     * register and ExtWebBehavior.register use it.
     */
    private ExtWebFacade mExtWebFacade = new ExtWebFacade(this);

    public Plugin() {
        register();
        UiManager.addUiPage(ExtWebBehavior.PAGE_ID, ExtWebBehavior.XUL_LAYOUT_FILE, ExtWebBehavior.NAME, CommonDialogActivity.class);
        ExtWebBehavior.register(this, mExtWebFacade);
    }

    private void register() {
        // Every create call returns this same facade, after setting its callback to the given
        // target.
        ControllableManager.registerObject("html", new ControllableManager.IControllableFactory() {

            @Override
            public Controllable create(EventCallback target) {
                mExtWebFacade.setCallback(target);
                return mExtWebFacade;
            }
        });
    }


    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public int getPluginVersion() {
        return PLUGIN_VERSION;
    }

}
