/*
 * Runs a QR-code payment page: on first startup it fetches the product detail and places an order
 * in one scheduled batch, then shows the returned QR image and starts polling. While
 * loopQuerySwitch is set, each subscribed tick asks a state provider about the order state id kept
 * in state, and the answer swaps the content container to a waiting, failed or success component.
 * A main-looper handler holds a 15-minute timeout that stops polling and shows a retry button;
 * retry places a new order only, reusing the product detail already loaded. Order creation,
 * failure, success and cancel are reported through the pay reporter from StcBigDataHelper.
 */
package com.dalnorix.plugin.products;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.statistics.event.pay.IPayEvent;
import com.dalnorix.xul.Prop.XulPropNameCache.TagId;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.TimeUnit;

/**
 * Page behavior created per presenter through the factory registered in register; it also supplies
 * the page type, id and event source for statistics reporting.
 */
public class PurchaseQrcodeBehavior extends BaseBehavior implements StcBigDataPageReportObj {

    public final static String NAME = PurchaseQrcodeBehavior.class.getName();
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/products/xul_products_page.xml";
    public static final int ERROR_PAGE_API = -4;
    private static final int API_ERROR = -3;
    private static final int NO_RESULT = -2;
    public static final int NO_STATE_ID = -1;
    public static final String PAGE_ID = "page_purchase_qrcode";
    private XulView contentContainer;
    /**
     * Bound to the main looper so the timeout runnable touches views on the UI thread; the handler
     * holds only that timeout, which removeCallbacksAndMessages(null) clears.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private XulView toolTips;
    private XulView qrcodeImage;
    private XulView retryBtn;
    /**
     * True between showing a QR image and reaching a final state, timeout or retry;
     * onSecondChanged polls only while it is set.
     */
    private boolean loopQuerySwitch;
    /**
     * Filled only by a non-null product_detail result, so a failed query leaves the previous value
     * (null on first load).
     */
    private XulDataNode mProductInfo;
    /**
     * Order result holding url, state and orderId; cleared before each retry so a failed order is
     * seen as null.
     */
    private XulDataNode mOrderData;
    /**
     * State id from the order result, passed as status_id to the state query; polling does nothing
     * while it is empty.
     */
    private String state;

    /**
     * Must run before the page is opened so the behavior manager can build this behavior by NAME.
     */
    public static void register(final BasePlugin plugin) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new PurchaseQrcodeBehavior(xulPresenter, plugin);
            }

            @Override
            public Class getBehaviorClass() {
                return PurchaseQrcodeBehavior.class;
            }
        });
    }

    public PurchaseQrcodeBehavior(XulPresenter xulPresenter, BasePlugin plugin) {
        super(xulPresenter, plugin);
    }

    @Override
    protected void appOnStartUp(boolean first) {
        super.appOnStartUp(first);
        // Views are looked up on every startup, but data is fetched only on the first one, so a
        // resumed page keeps its QR code and polling state.
        contentContainer = findViewById("content_container");
        toolTips = findViewById("scan_tool_tips");
        qrcodeImage = findViewById("qrcode_image");
        retryBtn = findViewById("id_retry_btn");
        if (first) {
            String purchaseToolName = getPurchaseToolName();
            // The tip text is formatted only when the purchase type is known, otherwise the
            // layout's default tip stays.
            if (StringUtils.isNotEmpty(purchaseToolName)) {
                toolTips.setAttr(TagId.TEXT, String.format(LanguageHelper.getText("products_qrcode_purchase_tip"), purchaseToolName));
                toolTips.resetRender();
            }
            fetchProductDetail();
        }
    }

    /**
     * Returns a colored markup label when the purchase type contains "weixin", and null for any
     * other type, which leaves the tip untouched.
     */
    private String getPurchaseToolName() {
        String toolName = null;
        String purchaseType = getPurchaseType();
        if (purchaseType.contains("weixin")) {
            toolName = "<font color=\"#5EA915\">微信</font>";
        }
        return toolName;
    }


    /**
     * Parses the launch params anew on every call; both getters read the same PurchaseEntity
     * fields.
     */
    private String getProductId() {
        LaunchParam launchParam = getLaunchParam();
        PurchaseEntity purchaseEntity = PurchaseEntity.parse(launchParam.params);
        return purchaseEntity.getProductId();
    }

    private String getPurchaseType() {
        LaunchParam launchParam = getLaunchParam();
        PurchaseEntity purchaseEntity = PurchaseEntity.parse(launchParam.params);
        return purchaseEntity.getPurchaseType();
    }

    /**
     * Batches the product_detail and start_pay queries under one scheduler; each wrapped callback
     * only stores its node, and the scheduler's own callback then renders both. The code relies on
     * that outer onResult running after the wrapped results are stored.
     */
    private void fetchProductDetail() {
        showLoading();
        XulQueryScheduler queryScheduler = new XulQueryScheduler(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode pi) {
                super.onResult(clause, code, pi);
                dismissLoading();
                // Product info is bound before the order is handled, because onCreatePayment reads
                // mProductInfo for the pay event.
                onPageLoaded();
                onGetProductInfo(mProductInfo);
                onGetPurchaseInfo(mOrderData);
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
                // Any failure of the batch shows the error dialog, which closes the page on
                // dismiss.
                queryError(ERROR_PAGE_API);
                dismissLoading();
            }
        });
        xulGetDataService().
                query(ProductProvider.class.getName())
                .where(ProductProvider.DK_TYPE).is("product_detail")
                .where("product_id").is(getProductId())
                .exec(queryScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode pi) {
                        super.onResult(clause, code, pi);
                        if (pi != null) {
                            mProductInfo = pi;
                        }
                    }
                }));

        // Joins the same scheduler, so the order is placed in parallel with the product query
        // rather than after it.
        commitOrder(queryScheduler);
        queryScheduler.exec();
    }

    /**
     * Builds the start_pay query; with a scheduler the callback is wrapped into that batch, with
     * null it would run on its own.
     */
    private void commitOrder(XulQueryScheduler queryScheduler) {
        XulDataService.QueryClause queryClause = xulGetDataService().
                query(ProductProvider.class.getName())
                .where(ProductProvider.DK_TYPE).is("start_pay")
                .where("product_id").is(getProductId())
                .where("purchase_type").is(getPurchaseType());
        XulDataCallback callback = new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode xulDataNodes) {
                super.onResult(clause, code, xulDataNodes);
                if (xulDataNodes != null) {
                    mOrderData = xulDataNodes;
                }
            }
        };
        if (queryScheduler != null) {
            callback = queryScheduler.wrap(callback);
        }
        queryClause.exec(callback);
    }

    // Polls the payment state on every tick while the QR code is active.
    @XulSubscriber(tag = 49153)
    public void onSecondChanged(Object data) {
        if (loopQuerySwitch) {
            startQueryPayResult();
        }
    }

    /**
     * A null order node means the order failed and shows the failed page; a node with an empty url
     * does nothing, so no QR code, polling or timeout starts.
     */
    private void onGetPurchaseInfo(XulDataNode xulDataNodes) {
        if (xulDataNodes == null) {
            XulLog.e("BaseBehavior", "下单失败，返回结果错误。");
            showPurchaseFailedPage();
        } else {
            String url = xulDataNodes.getChildNodeValue("url");
            state = xulDataNodes.getChildNodeValue("state");
            if (StringUtils.isNotEmpty(url)) {
                qrcodeImage.setAttr(TagId.IMAGE_0, url);
                qrcodeImage.resetRender();
                loopQuerySwitch = true;
                // Drops any earlier timeout before posting a new one, so a retry restarts the full
                // 15 minutes instead of keeping two timers.
                handler.removeCallbacksAndMessages(null);
                sendTimeOutTask();
                onCreatePayment();
            }
        }
    }

    /**
     * Fires after 15 minutes (900000 ms) unless a final state or destroy clears the handler first;
     * it ends polling and reports a cancel.
     */
    private void sendTimeOutTask() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRetryImageBtn();
                StcBigDataHelper.payReporter().onCancel();
            }
        }, TimeUnit.MINUTES.toMillis(15));
    }

    /**
     * Stopping the loop first means later ticks no longer query; the QR view keeps its image slot
     * but shows the timeout text and overlay.
     */
    private void showRetryImageBtn() {
        loopQuerySwitch = false;
        retryBtn.removeClass("hide");
        retryBtn.resetRender();
        qrcodeImage.setAttr(TagId.TEXT, LanguageHelper.getText("products_purchase_timeout"));
        qrcodeImage.setAttr(TagId.IMAGE_1_VISIBLE, "true");
        qrcodeImage.resetRender();
    }

    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        // Removes the pending timeout so it cannot touch views or report a cancel after the page
        // is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Resets the retry button and QR view, then requests a new order only; mProductInfo from the
     * first load is reused for reporting.
     */
    private void requestQrcode() {
        retryBtn.addClass("hide");
        retryBtn.resetRender();
        qrcodeImage.setAttr(TagId.TEXT, "");
        qrcodeImage.setAttr(TagId.IMAGE_1_VISIBLE, "false");
        qrcodeImage.setAttr(TagId.IMAGE_0, "");
        qrcodeImage.resetRender();
        XulQueryScheduler queryScheduler = new XulQueryScheduler(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode pi) {
                super.onResult(clause, code, pi);
                onGetPurchaseInfo(mOrderData);
            }
        });
        // Cleared so that, if start_pay returns null, onGetPurchaseInfo sees null and shows the
        // failed page instead of the old order.
        mOrderData = null;
        commitOrder(queryScheduler);
        queryScheduler.exec();
    }

    /**
     * Asynchronous, one request per tick; a slow reply can overlap the next tick, and errors are
     * ignored so polling just continues.
     */
    private void startQueryPayResult() {
        if (StringUtils.isNotEmpty(state)) {
            xulGetDataService().
                    query("com.dalnorix.evs.provider.StateQueryProvider")
                    .where("status_id").is(state)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode pi) {
                            super.onResult(clause, code, pi);
                            if (pi != null) {
                                // Shadows the field: the field keeps the status id for querying,
                                // while this local is the reported state name.
                                String state = pi.getValue();
                                handleResult(state);
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            super.onError(clause, code);
                        }
                    });
        }
    }

    /**
     * "ready" and unknown values keep polling; "scanned" switches to the waiting page but keeps
     * polling; "timeout", "failed" and "success" stop polling and cancel the timeout.
     */
    private void handleResult(String state) {
        switch (state) {
            case "ready":
                break;
            case "scanned":
                showWaitPurchaseResultPage();
                break;
            case "timeout":
            case "failed":
                loopQuerySwitch = false;
                showPurchaseFailedPage();
                handler.removeCallbacksAndMessages(null);
                break;
            case "success":
                loopQuerySwitch = false;
                setSuccessNoticeInfo();
                handler.removeCallbacksAndMessages(null);
                break;
            default:
                break;
        }
    }


    private void queryError(final int error) {
        XulLog.d("BaseBehavior", "error = " + error);
        XulDataNode extInfo = XulDataNode.obtainDataNode("data");
        extInfo.appendChild("content", getErrorMsg(error));
        // Dialog type 1 with close type 1, carrying the message in a "content" child of extInfo.
        dialog(1, "page_error_dialog")
                .extInfo(extInfo)
                .onDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the error dialog finishes the page, since it has no data to
                        // show.
                        finish();
                    }
                })
                .closeType(1)
                .show();
    }

    private String getErrorMsg(int error) {
        String text = LanguageHelper.getText("products_system_error");
        return text;
    }

    /**
     * Binds the product node to the layout's "product" binding; a null node from a failed detail
     * query is passed through as is.
     */
    private void onGetProductInfo(XulDataNode data) {
        _xulRenderContext.refreshBinding("product", data);
    }

    private void showWaitPurchaseResultPage() {
        contentContainer.setAttr(TagId.COMPONENT, "purchase_waiting_component");
        contentContainer.resetRender();
    }

    /**
     * Changing the component later raises on_purchase_failed_component_changed, which moves focus
     * to the back button.
     */
    private void showPurchaseFailedPage() {
        contentContainer.setAttr(TagId.COMPONENT, "purchase_failed_component");
        contentContainer.resetRender();
        StcBigDataHelper.payReporter().onFailed();
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        super.xulDoAction(source, action, type, command, userdata);
        if ("action_retry".equals(command)) {
            // Acts only while the retry button is visible, i.e. after the timeout has shown it.
            if (source.isVisible()) {
                requestQrcode();
            }
        } else if ("backPressed".equals(command)) {
            finish();
        } else if ("on_purchase_failed_component_changed".equals(command) ||
                "on_purchase_success_component_changed".equals(command)) {
            onComponentChanged(command);
        }
    }

    /**
     * Runs once the new component is rendered; the 200 ms delay lets its views exist before they
     * are looked up and focused.
     */
    private void onComponentChanged(String action) {
        if ("on_purchase_success_component_changed".equals(action)) {
            // Without product info the success texts and focus are skipped entirely.
            if (mProductInfo != null) {
                runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        String name = mProductInfo.getChildNodeValue("name");
                        String expiration = mProductInfo.getChildNodeValue("expiration");
                        XulView xulView;
                        xulView = findViewById("success_notice_info");
                        if (xulView != null) {
                            xulView.setAttr(TagId.TEXT, String.format(LanguageHelper.getText("products_qrcode_purchase_success_tip"), name));
                            xulView.resetRender();
                        }
                        xulView = findViewById("product_range_info");
                        if (xulView != null) {
                            xulView.setAttr(TagId.TEXT, LanguageHelper.getText("products_qrcode_purchase_success_expire") + expiration);
                            xulView.resetRender();
                        }
                        xulView = findViewById("button_back");
                        // The back-button text depends on ProductsBehavior.BUY_FROM: value 1
                        // selects the plain back text, any other value the back-to-play text.
                        if (ProductsBehavior.BUY_FROM == 1) {
                            xulView.setAttr(TagId.TEXT, LanguageHelper.getText("products_qrcode_back"));
                        } else {
                            xulView.setAttr(TagId.TEXT, LanguageHelper.getText("products_qrcode_back_play"));
                        }
                        xulView.resetRender();
                        requestFocus(xulView);
                    }
                }, 200);
            }
        } else if ("on_purchase_failed_component_changed".equals(action)) {
            runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    XulView xulView = findViewById("button_back");
                    requestFocus(xulView);
                }
            }, 200);
        }
    }

    /**
     * Posts the product id before switching to the success component, so listeners are told even
     * if the view update fails.
     */
    private void setSuccessNoticeInfo() {
        // Announces the purchased product id to other listeners.
        XulMessageCenter
                .buildMessage().setTag(98305).setData(getProductId())
                .post();
        contentContainer.setAttr(TagId.COMPONENT, "purchase_success_component");
        contentContainer.resetRender();
        StcBigDataHelper.payReporter().onSuccess();
    }

    @Override
    public String getPageType() {
        return "p_product_order";
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }

    /**
     * Every back press is reported as a cancel, whatever state the payment is in.
     */
    @Override
    public boolean xulOnBackPressed() {
        StcBigDataHelper.payReporter().onCancel();
        return super.xulOnBackPressed();
    }

    /**
     * Called only after a non-null order with a url, so mOrderData is set here; product fields
     * fall back to null when the detail query gave nothing.
     */
    private void onCreatePayment() {
        String orderId = mOrderData.getChildNodeValue("orderId");
        String productid = mProductInfo == null ? null : mProductInfo.getChildNodeValue("id");
        String productName = mProductInfo == null ? null : mProductInfo.getChildNodeValue("name");
        String productPrice = mProductInfo == null ? null : mProductInfo.getChildNodeValue("price");
        IPayEvent payEvent = StcBigDataHelper.payReporter();
        // The event args must be set before onCreate so the event is tied to this page's id and
        // source.
        payEvent.setEventArgs(getPageId(), getEventSource());
        payEvent.onCreate(orderId, productid, productName, productPrice);
    }

}
