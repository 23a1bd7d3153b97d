/*
 * Registers the products plugin's banner renderer, three page behaviors and the product data
 * provider when it is constructed. It maps three page ids to layouts and behavior class names. It
 * then answers the "open products" command by opening the product list page.
 */
package com.dalnorix.plugin.products;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.interfaces.CommandHandler;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements CommandHandler {
    private static final String PLUGIN_ID = "plugin://products";
    private static final String PLUGIN_NAME = "products";
    private static final int PLUGIN_VERSION = 4;

    /**
     * The detail and purchase-QR pages reuse the list page's layout file and differ only in the
     * behavior class name passed with them.
     */
    public Plugin() {
        XulCoolBannerRender.register();
        ProductDetailBehavior.register(this);
        PurchaseQrcodeBehavior.register(this);
        ProductProvider.register();
        UiManager.addUiPage(ProductsBehavior.PAGE_ID, ProductsBehavior.XUL_LAYOUT_FILE, ProductsBehavior.NAME);
        UiManager.addUiPage("page_product_detail", "file:///.assets/plugin/products/xul_products_page.xml",
                "com.dalnorix.plugin.products.ProductDetailBehavior");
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
    public boolean handleCommand(PluginIntent intent) {
        String cmd = intent.getCommand();
        // Any command other than command_open_products leaves the intent untouched and returns
        // false.
        boolean isCmdHandled = false;
        if ("command_open_products".equals(cmd)) {
            // The page id is overwritten before openPage, so the list page opens whatever page id
            // the intent carried.
            intent.setPageId(ProductsBehavior.PAGE_ID);
            openPage(intent);
            isCmdHandled = true;
        }
        return isCmdHandled;
    }

}
