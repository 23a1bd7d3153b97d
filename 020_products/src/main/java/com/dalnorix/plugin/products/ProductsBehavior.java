/*
 * Product list page. On first start it takes a media data id from the launch parameters and
 * queries the product provider for that media's products. It then binds the products to the
 * container or shows the no-data view. Clicking a product opens the detail page with the product
 * id as its launch params. A message under tag 98305 closes this page when it was opened with a
 * data id.
 */
package com.dalnorix.plugin.products;

import android.text.TextUtils;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class ProductsBehavior extends BaseBehavior implements StcBigDataPageReportObj {
    /**
     * Simple class name; the plugin uses it as the key for both the behavior factory and the UI
     * page.
     */
    public static final String NAME = ProductsBehavior.class.getSimpleName();
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/products/xul_products_page.xml";
    public static final String PAGE_ID = "page_products";
    /**
     * Both views are looked up on every start and swapped with the hide class to show either the
     * list or the empty state.
     */
    private XulView container;
    private XulView noData;

    public ProductsBehavior(XulPresenter presenter, BasePlugin pluginObj) {
        super(presenter, pluginObj);
    }

    /**
     * 注册本页面的行为工厂
     */
    public static void register(final BasePlugin pluginObj) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ProductsBehavior(presenter, pluginObj);
            }

            @Override
            public Class getBehaviorClass() {
                return ProductsBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean firstTime) {
        super.appOnStartUp(firstTime);

        container = findViewById("products_container");
        noData = findViewById("no_data");

        // Only the first start loads the list. An empty fId means the data id carries no media, so
        // video info held by the pay reporter is cleared before the query.
        if (firstTime) {
            String dataId = getDataId();
            DataId dataIdObj = DataModelUtils.parseDataId(dataId);
            if (TextUtils.isEmpty(dataIdObj.fId)) {
                // fId为空时清理之前的视频信息
                StcBigDataHelper.payReporter().clearVideoInfo();
            }
            fetchProductList(dataId);
        }
    }

    /**
     * The launch params hold the media data id, which is passed unchanged to the provider as
     * DK_MEDIA_ID.
     */
    private String getDataId() {
        LaunchParam launchParam = getLaunchParam();
        String mediaId = launchParam.params;
        return mediaId;
    }

    private void fetchProductList(String mediaId) {
        xulGetDataService().query(ProductProvider.TARGET_NAME)
                .where(ProductProvider.DK_TYPE).is(ProductProvider.DKV_PRODUCT_LIST)
                .where(ProductProvider.DK_MEDIA_ID).is(mediaId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int success, XulDataNode result) {
                        // A null or childless result counts as no data; the provider returns an
                        // empty products node when the list path exists but has no entries.
                        if (result != null && result.hasChild()) {
                            onGetProductList(result);
                            super.onResult(clause, success, result);
                        } else {
                            onGetProductListNull();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errCode) {
                        super.onError(clause, errCode);
                        // Errors show the same empty view as an empty result.
                        onGetProductListNull();
                    }
                });
    }

    /**
     * Reveals no_data and hides the container; resetRender follows each class change so the view
     * renders with its new class.
     */
    private void onGetProductListNull() {
        noData.removeClass("hide");
        noData.resetRender();

        container.addClass("hide");
        container.resetRender();
    }

    private void onGetProductList(XulDataNode data) {
        noData.addClass("hide");
        noData.resetRender();

        container.removeClass("hide");
        container.resetRender();

        _xulRenderContext.refreshBinding("products", data);
        // Focus goes to the container on the UI thread 100 ms later, and the page-loaded report is
        // made right away without waiting for it.
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                requestFocus(container);
            }
        }, 100);

        super.onPageLoaded();
    }

    @Override
    public void xulDoAction(XulView source, String area, String action, String command, Object extraData) {
        // Unlike the detail page, the base action handling runs first, and the click is handled
        // afterwards.
        super.xulDoAction(source, area, action, command, extraData);

        if ("on_item_click".equals(command)) {
            XulDataNode data = source.getBindingData(0);
            if (data != null) {
                String id = data.getChildNodeValue("id");
                // The product id is the whole params string, which the detail page's getProductId
                // reads back unchanged.
                LaunchParam launchParam = new LaunchParam("", ProductDetailBehavior.PAGE_ID, "", id);
                XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
                extInfo.appendChild("page_info", launchParam.build());
                BaseUiManager.get().openPage(ProductDetailBehavior.PAGE_ID, extInfo);
            }
        }
    }

    @XulSubscriber(tag = 98305)
    private void onPurchaseSuccess(String message) {
        // Any message closes the page as long as it was opened with a non-empty data id; the
        // message content is not compared.
        String dataId = getDataId();
        if (!TextUtils.isEmpty(dataId)) {
            finish();
        }
    }

    /**
     * Fixed page type, page id and event source reported for page statistics.
     */
    @Override
    public String getPageType() {
        return "p_product_list";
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
