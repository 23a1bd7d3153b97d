/*
 * Plugin entry point. The constructor creates one FullScreenFacade in a static field, registers a
 * "full_screen" controllable factory, adds the full-screen page bound to MultiPlayerBehavior, and
 * registers the custom poster render. The factory never builds a new object: each create call
 * gives its EventCallback to that same facade and returns it, so the latest caller's callback
 * replaces any earlier one.
 */
package com.dalnorix.plugin.ppfullscreen;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.ControllableManager;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.EventCallback;
import com.dalnorix.plugin.ppfullscreen.render.CustomPosterRender;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {

    public static final int VERSION = 3;
    public static final String ID = "plugin://paipian_fullscreen";
    public static final String NAME = "ppfullscreen";
    static FullScreenFacade facade;

    public Plugin() {
        facade = new FullScreenFacade(this);
        register();

        UiManager.addUiPage("page_full_screen_player", "file:///.assets/plugin/ppfullscreen/xul_fullscreen_page.xml", "com.dalnorix.plugin.ppfullscreen.MultiPlayerBehavior");
        MultiPlayerBehavior.register(this, facade);
        CustomPosterRender.register();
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
        ControllableManager.registerObject("full_screen", new ControllableManager.IControllableFactory() {
            @Override
            public Controllable create(EventCallback eventCallback) {
                facade.setCallback(eventCallback);
                return facade;
            }
        });
    }

}
