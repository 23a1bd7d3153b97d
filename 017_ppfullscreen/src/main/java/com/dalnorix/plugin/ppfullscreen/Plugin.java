/*
 * Wires the full-screen plugin into the host at construction time. The constructor builds one
 * FullScreenFacade, registers it as the "full_screen" controllable, adds the player UI page and
 * registers the page behavior with that same facade. Controllers and the page behavior therefore
 * work through one shared facade object.
 */
package com.dalnorix.plugin.ppfullscreen;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.ControllableManager;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.EventCallback;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
    public static final String ID = "plugin://paipian_fullscreen";
    public static final String NAME = "ppfullscreen";
    public static final int VERSION = 1;

    /**
     * Reassigned on each construction; the factory reads it when create runs, so it returns the
     * facade from the latest constructor call.
     */
    static FullScreenFacade facade;

    public Plugin() {
        // Must be assigned before MediaAndImagePlayerBehavior.register below, which receives this
        // value as an argument.
        facade = new FullScreenFacade(this);
        register();
        UiManager.addUiPage(MediaAndImagePlayerBehavior.PAGE_ID,
                MediaAndImagePlayerBehavior.XUL_LAYOUT_FILE, MediaAndImagePlayerBehavior.NAME);
        MediaAndImagePlayerBehavior.register(this, facade);
    }

    @Override
    public String getPluginId() {
        return ID;
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public int getPluginVersion() {
        return VERSION;
    }

    private void register() {
        // Each create call passes its callback to the one shared facade and returns that same
        // instance, not a new object.
        ControllableManager.registerObject("full_screen", new ControllableManager.IControllableFactory() {
            @Override
            public Controllable create(EventCallback callback) {
                facade.setCallback(callback);
                return facade;
            }
        });
    }
}
