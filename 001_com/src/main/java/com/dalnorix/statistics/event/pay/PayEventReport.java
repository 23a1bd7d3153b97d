/*
 * Reports the life of one payment order as "pay" events. onCreate stores the order, stamps its
 * creation time and reports status pay_create. The first of onSuccess, onFailed or onCancel then
 * switches the status and reports once more. Any later outcome call finds the status no longer
 * pay_create and is dropped, so each order yields at most one create report and one outcome
 * report. Video id and name are static, so every instance shares them.
 */
package com.dalnorix.statistics.event.pay;

import android.text.TextUtils;

import com.dalnorix.statistics.event.EventReportValue;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付统计上报数据类
 */
public class PayEventReport extends EventReportValue implements IPayEvent {
    public static final String TAG = "PayEventReport";

    private static final String PAY_CREATE = "pay_create";
    private static final String PAY_CANCEL = "pay_cancel";
    private static final String PAY_OK = "pay_ok";
    private static final String PAY_ERROR = "pay_error";

    private String orderId;
    private String productId;
    private String productName;
    private String payStatus;
    /**
     * Static: a setVideoInfo call on any instance changes what every instance reports, until it is
     * cleared.
     */
    private static String videoId;
    private static String videoName;
    private String price;
    private String orderCreateTime;

    public PayEventReport() {
        super("pay");
    }

    @Override
    public void clearVideoInfo() {
        setVideoInfo("", "");
    }

    @Override
    public void setVideoInfo(String videoId, String videoName) {
        PayEventReport.videoId = videoId;
        PayEventReport.videoName = videoName;
    }

    @Override
    public void onCreate(String orderId, String productId, String productName, String price) {
        this.orderId = orderId;
        this.productId = productId;
        this.productName = productName;
        // Set before the check, so the create report goes out whenever orderId is non-empty.
        this.payStatus = PAY_CREATE;
        this.price = price;

        // Creation time in milliseconds, kept as text and sent again with the outcome report.
        this.orderCreateTime = String.valueOf(XulTime.currentTimeMillis());
        if (!checkPayStateInvalid()) {
            report();
        }
    }

    @Override
    public void onSuccess() {
        if (!checkPayStateInvalid()) {
            // Changed only after the check has passed; once it leaves pay_create, every further
            // outcome call is refused.
            this.payStatus = PAY_OK;
            report();
        }
    }

    @Override
    public void onFailed() {
        if (!checkPayStateInvalid()) {
            this.payStatus = PAY_ERROR;
            report();
        }
    }

    @Override
    public void onCancel() {
        if (!checkPayStateInvalid()) {
            this.payStatus = PAY_CANCEL;
            report();
        }
    }

    @Override
    public void setEventArgs(String eventSource, String eventTarget) {
        setEventSource(eventSource);
        setEventTarget(eventTarget);
    }

    /**
     * 检测支付状态是否合法，如果存在相同的状态或者非法的状态，则返回true，表示不需要再上报了
     */
    private boolean checkPayStateInvalid() {
        // Gives false only for status pay_create with a non-empty orderId; for example, status
        // pay_cancel or an empty orderId gives true.
        boolean isInvalid = true;
        if (!PAY_CREATE.equals(payStatus)) {
            XulLog.e(TAG, "支付状态不正确，取消上报");
        } else if (TextUtils.isEmpty(orderId)) {
            XulLog.e(TAG, "没有订单ID，取消上报");
        } else if (PAY_OK.equals(payStatus) || PAY_ERROR.equals(payStatus)) {
            XulLog.d(TAG, "无效的上报状态。");
        } else {
            isInvalid = false;
        }
        return isInvalid;
    }

    @Override
    protected Map<String, String> buildEventValue() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("video_id", videoId);
        map.put("video_name", videoName);
        map.put("order_id", orderId);
        map.put("pay_status", payStatus);
        map.put("p_name", productName);
        map.put("p_id", productId);
        map.put("price", price);
        // Sent with the same value as price.
        map.put("dis_price", price);
        map.put("order_create_time", orderCreateTime);
        return map;
    }
}
