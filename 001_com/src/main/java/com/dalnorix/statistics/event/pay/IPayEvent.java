/*
 * Contract for pay reporting: set video details and the event source and target, create an order,
 * then report its one outcome.
 */
package com.dalnorix.statistics.event.pay;

/**
 * 支付事件接口
 */
public interface IPayEvent {
    void clearVideoInfo();

    void setVideoInfo(String videoId, String videoName);

    void onCreate(String orderId, String productId, String productName, String price);

    void onSuccess();

    void onFailed();

    void onCancel();

    void setEventArgs(String eventSource, String eventTarget);
}
