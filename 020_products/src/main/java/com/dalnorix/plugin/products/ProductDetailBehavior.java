/*
 * Product detail page. On first start it sends two provider queries keyed by the product id from
 * the launch parameters: one for the product's details and one for its purchase types. A single
 * scheduler joins the two queries and shows a loading state while they run. Results are bound to
 * the "product" and "purchase" layout bindings. A null result from either query opens an error
 * dialog that closes the page. Clicking a purchase type opens the QR-code purchase page with the
 * product and type ids, and a matching message under tag 98305 closes this page.
 */
package com.dalnorix.plugin.products;

import android.content.DialogInterface;

import com.dalnorix.data.acquisition.beanExternal.PageEventValue;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;

public class ProductDetailBehavior extends BaseBehavior implements StcBigDataPageReportObj {
    public static final String NAME = ProductDetailBehavior.class.getName();
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/products/xul_products_page.xml";
    public static final String PAGE_ID = "page_product_detail";
    /**
     * Purchase-type container, looked up on every start; it receives focus after the purchase
     * types are bound.
     */
    private XulView container;
    /**
     * Detail node from the latest detail query; it stays null until that query returns a result
     * and is read when the page event is filled in.
     */
    private XulDataNode productDetailInfo;

    public ProductDetailBehavior(XulPresenter presenter, BasePlugin pluginObj) {
        super(presenter, pluginObj);
    }

    /**
     * 注册本页面的行为工厂
     */
    public static void register(final BasePlugin pluginObj) {
        // Registers a factory under the full class name, so the page added with the same NAME can
        // build this behavior with the plugin attached.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ProductDetailBehavior(presenter, pluginObj);
            }

            @Override
            public Class getBehaviorClass() {
                return ProductDetailBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean firstTime) {
        super.appOnStartUp(firstTime);

        // The view lookup runs on every start, but data is fetched only on the first, so returning
        // to the page does not reload it.
        container = findViewById("purchase_type_container");
        if (firstTime) {
            fetchProductDetail();
        }
    }

    private void fetchProductDetail() {
        showLoading();
        // The scheduler callback hides the loading view shown above on both the result path and
        // the error path; only the result path fills in and reports the page event.
        XulQueryScheduler scheduler = new XulQueryScheduler(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int success, XulDataNode result) {
                super.onResult(clause, success, result);
                dismissLoading();

                PageEventValue pageEventValue = getPageEventValue();
                pageEventValue.setProduct_id(getProductId());
                // The product id comes from the launch parameters and is always set; the product
                // name is added only when the detail query delivered data.
                if (productDetailInfo != null) {
                    String productName = productDetailInfo.getChildNodeValue("name");
                    pageEventValue.setProduct_name(productName);
                }

                onPageLoaded();
            }

            @Override
            public void onError(XulDataService.Clause clause, int errCode) {
                super.onError(clause, errCode);
                dismissLoading();
            }
        });
        XulDataService ds = xulGetDataService();
        // Detail query: the provider maps DK_TYPE product_detail plus the product id to a request,
        // and a null result is treated here as a failure.
        ds.query(ProductProvider.TARGET_NAME)
                .where(ProductProvider.DK_TYPE).is(ProductProvider.DKV_PRODUCT_DETAIL)
                .where(ProductProvider.PRODUCT_ID).is(getProductId())
                .exec(scheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int success, XulDataNode result) {
                        super.onResult(clause, success, result);
                        if (result != null) {
                            onGetProductInfo(result);
                        } else {
                            ProductDetailBehavior.this.onError();
                        }
                    }
                }));
        // Purchase-type query for the same product id, wrapped in the same scheduler so both
        // queries share one loading cycle.
        ds.query(ProductProvider.TARGET_NAME)
                .where(ProductProvider.DK_TYPE).is(ProductProvider.DKV_PURCHASE_TYPE)
                .where(ProductProvider.PRODUCT_ID).is(getProductId())
                .exec(scheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int success, XulDataNode result) {
                        super.onResult(clause, success, result);
                        if (result != null) {
                            onGetPurchaseType(result);
                        } else {
                            ProductDetailBehavior.this.onError();
                        }
                    }
                }));

        // Both queries are wrapped before the scheduler starts; the loading indicator is dismissed
        // only from the scheduler callbacks above.
        scheduler.exec();
    }

    /**
     * Shows the error dialog with the localized products_detail_error text; dismissing it finishes
     * the page, so a missing detail or purchase-type result ends the detail view.
     */
    private void onError() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("data");
        extInfo.appendChild("content", LanguageHelper.getText("products_detail_error"));
        dialog(1, "page_error_dialog")
                .extInfo(extInfo)
                .onDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .closeType(1)
                .show();
    }

    private void onGetPurchaseType(XulDataNode result) {
        _xulRenderContext.refreshBinding("purchase", result);
        // Focus moves to the container on the UI thread after a 100 ms delay, not directly after
        // the binding refresh.
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                requestFocus(container);
            }
        }, 100);
    }

    private void onGetProductInfo(XulDataNode data) {
        productDetailInfo = data;
        _xulRenderContext.refreshBinding("product", data);
    }

    /**
     * The params field carries the bare product id, which is what the products list page puts
     * there when it opens this page.
     */
    private String getProductId() {
        LaunchParam launchParam = getLaunchParam();
        String productId = launchParam.params;
        return productId;
    }

    @Override
    public void xulDoAction(XulView source, String area, String action, String command, Object extraData) {
        // Clicks are handled before the base handling, and every action still reaches super
        // afterwards.
        if ("on_item_click".equals(command)) {
            handleItemClick(source);
        }
        super.xulDoAction(source, area, action, command, extraData);

    }

    /**
     * Reads the purchase-type id from the clicked item's first binding node and packs it with the
     * product id via PurchaseEntity. It then opens page_purchase_qrcode with that string as the
     * launch params inside an ext_info node. A null source or a missing binding does nothing.
     */
    private void handleItemClick(XulView source) {
        if (source != null) {
            XulDataNode data = source.getBindingData(0);
            if (data != null) {
                String purchaseTypeId = data.getChildNodeValue("id");
                String params = new PurchaseEntity(getProductId(), purchaseTypeId).build();
                LaunchParam launchParam = new LaunchParam("", "page_purchase_qrcode", "", params);
                XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
                extInfo.appendChild("page_info", launchParam.build());
                BaseUiManager.get().openPage("page_purchase_qrcode", extInfo);
            }
        }
    }

    /**
     * Finishes only when the message equals this page's product id, so a message for another
     * product leaves the page open; an empty product id never matches.
     */
    @XulSubscriber(tag = 98305)
    private void onPurchaseResult(String message) {
        String productId = getProductId();
        if (StringUtils.isNotEmpty(productId) && productId.equals(message)) {
            finish();
        }
    }

    /**
     * Page type, page id and event source are fixed values used for page statistics reporting.
     */
    @Override
    public String getPageType() {
        return "p_product_detail";
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }
}
