/*
 * Plugin entry point for the products feature. Its constructor registers the banner render, the
 * page behaviors, the product data provider and the three UI pages with their layout files, then
 * registers itself as a command handler. The getters report fixed identity values. handleCommand
 * reacts only to "command_open_products": it points the intent at the products list page and opens
 * it.
 */
package com.dalnorix.plugin.products;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.interfaces.CommandHandler;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements CommandHandler {
    private static final String PLUGIN_ID = "plugin://products";
    private static final String PLUGIN_NAME = "products";
    private static final int PLUGIN_VERSION = 1;

    /**
     * Setup runs in the constructor, so all pages, behaviors and the provider are registered
     * before any command can reach handleCommand.
     */
    public Plugin() {

        // register render
        XulCoolBannerRender.register();

        // register behavior
        ProductDetailBehavior.register(this);
        PurchaseQrcodeBehavior.register(this);

        //register dataprovider
        ProductProvider.register();

        UiManager.addUiPage(ProductsBehavior.PAGE_ID, ProductsBehavior.XUL_LAYOUT_FILE, ProductsBehavior.NAME);
        UiManager.addUiPage(ProductDetailBehavior.PAGE_ID, ProductDetailBehavior.XUL_LAYOUT_FILE, ProductDetailBehavior.NAME);
        UiManager.addUiPage("page_purchase_qrcode", "file:///.assets/plugin/products/xul_products_page.xml",
                "com.dalnorix.plugin.products.PurchaseQrcodeBehavior");

        ProductsBehavior.register(this);
        registerCommandHandler(this);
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

    @Override
    public boolean handleCommand(PluginIntent pluginIntent) {
        boolean processed = false;

        if ("command_open_products".equals(pluginIntent.getCommand())) {
            pluginIntent.setPageId(ProductsBehavior.PAGE_ID);
            openPage(pluginIntent);
            processed = true;
        }

        // Any other command leaves processed false, which reports it as not handled.
        return processed;
    }
}
