/*
 * Drives the product list page. On a reload it reads the launch params as a data id, records in
 * the static BUY_FROM whether the page was reached from a video or from the user center, and
 * queries ProductProvider for the list. The result switches visibility between the product
 * container and a no-data view. Clicking an item opens the detail page for that product id. A
 * purchase-success message closes the page only when a data id was supplied.
 */
package com.dalnorix.plugin.products;

import android.text.TextUtils;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class ProductsBehavior extends BaseBehavior implements StcBigDataPageReportObj {
    public static final String PAGE_ID = "page_products";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/products/xul_products_page.xml";
    public static final String NAME = "ProductsBehavior";
    public static final int BUY_FROM_USER_CENTER = 1;
    public static final int BUY_FROM_VIDEO = 2;
    /**
     * Static and therefore shared across all instances. Each startup resets it to
     * BUY_FROM_USER_CENTER, and a reload whose data id has a non-empty fId sets it to
     * BUY_FROM_VIDEO.
     */
    public static int BUY_FROM = BUY_FROM_USER_CENTER;

    public ProductsBehavior(XulPresenter xulPresenter, BasePlugin attachedPlugin) {
        super(xulPresenter, attachedPlugin);
    }

    public static void register(final BasePlugin plugin) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ProductsBehavior(xulPresenter, plugin);
            }

            @Override
            public Class getBehaviorClass() {
                return ProductsBehavior.class;
            }
        });
    }

    /**
     * Both views are looked up in appOnStartUp, and the list callbacks depend on that. A callback
     * that runs before startup would find these fields null.
     */
    private XulView container;
    private XulView noData;

    @Override
    protected void appOnStartUp(boolean isReload) {
        super.appOnStartUp(isReload);
        container = findViewById("products_container");
        noData = findViewById("no_data");
        BUY_FROM = BUY_FROM_USER_CENTER;
        // Only a reload fetches the list; otherwise the views are looked up and BUY_FROM is reset,
        // but no query is sent.
        if (isReload) {
            String dataId = getDataId();
            DataId dataIdObj = DataModelUtils.parseDataId(dataId);
            if (TextUtils.isEmpty(dataIdObj.fId)) {//表示从个人中心进入的购买列表，将原来的代表视频的BigDataData设置为空，因为不需要
                StcBigDataHelper.payReporter().clearVideoInfo();
            } else {
                BUY_FROM = BUY_FROM_VIDEO;
            }
            fetchProductList(dataId);
        }
    }

    /**
     * Returns the raw launch params string. The same value serves as the list query's media id and
     * as the test in onGetProductListNull and onPurchaseSuccess.
     */
    private String getDataId() {
        LaunchParam launchParam = getLaunchParam();
        String params = launchParam.params;
        return params;
    }

    private void fetchProductList(String dataId) {
        xulGetDataService().query(ProductProvider.TARGET_NAME).where(DataProvider.DK_TYPE)
                .is(ProductProvider.DKV_PRODUCT_LIST).where(DataProvider.DK_MEDIA_ID)
                .is(dataId).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int pageIndex, XulDataNode data) {
                // A null or childless result counts as no data. super.onResult is reached only on
                // the success path.
                if (data != null && data.hasChild()) {
                    onGetProductList(data);
                    super.onResult(clause, pageIndex, data);
                } else {
                    onGetProductListNull();
                }

            }

            @Override
            public void onError(XulDataService.Clause clause, int errorCode) {
                // An error ends in the same no-data state as an empty result.
                super.onError(clause, errorCode);
                onGetProductListNull();
            }
        });
    }

    private void onGetProductListNull() {
        String dataId = getDataId();
        // The offline text is set only when a data id was supplied. Otherwise the no_data view
        // keeps whatever text it already has.
        if (StringUtils.isNotEmpty(dataId)) {
            noData.setAttr(XulPropNameCache.TagId.TEXT, LanguageHelper.getText("products_product_offline"));
        }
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

        // Binds the products tree from queryProductList. Focus is requested 100 ms later on the UI
        // thread, after the views have been re-rendered, and onPageLoaded runs right after the
        // delayed task is scheduled.
        _xulRenderContext.refreshBinding("products", data);
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                requestFocus(container);
            }
        }, 100);
        super.onPageLoaded();
    }

    @Override
    public void xulDoAction(final XulView view, String event, String currentTarget, final String cmd, Object param) {
        super.xulDoAction(view, event, currentTarget, cmd, param);
        if ("on_item_click".equals(cmd)) {
            // The first binding of a clicked item is a product node from queryProductList, whose
            // id child holds the product id.
            final XulDataNode data = view.getBindingData(0);
            if (data != null) {
                String productId = data.getChildNodeValue("id");
                // The product id goes into the LaunchParam params position. The built launch
                // string is wrapped as page_info inside an ext_info node before the detail page is
                // opened.
                LaunchParam lp = new LaunchParam("", "page_product_detail", "", productId);
                XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
                dataNode.appendChild("page_info", lp.build());
                BaseUiManager.get().openPage("page_product_detail", dataNode);
            }
        }
    }

    /**
     * Handles messages published with this tag. The data id is read again when the message
     * arrives, not taken from the value seen at startup.
     */
    @XulSubscriber(tag = 98305)
    private void onPurchaseSuccess(String tag) {
        String dataId = getDataId();
        if (!TextUtils.isEmpty(dataId)) {//只有从视频进入的列表在购买成功后自动结束此页面，从个人中心进入的列表不关闭
            finish();
        }
    }

    /**
     * Page type string reported to the statistics interface, while getEventSource reports the page
     * id.
     */
    @Override
    public String getPageType() {
        return "p_product_list";
    }

    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }

}
