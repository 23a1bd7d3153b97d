/*
 * Fetches film-list data from a data-service provider and passes each non-null result to
 * TimeLine.INSTANCE.receiveEvent. Two static message observers start these fetches when messages
 * arrive, but only after registerArrangeObserver adds them to the dispatcher. Server, offline and
 * push fetches all query the same provider and differ only by the DK_TYPE where clause, or by
 * having none. recover2Online instead queries the start-up provider with a force-init key and
 * blocks the calling thread until its callback reports a code.
 */
package com.dalnorix.evs.schedulingcontrol;

import android.util.Log;

import com.dalnorix.evs.provider.ArrangeFilmProvider;
import com.dalnorix.evs.schedulingcontrol.offline.ErrorCodeHandle;
import com.dalnorix.evs.schedulingcontrol.timeline.TimeLine;
import com.dalnorix.sdk.msg.dispatch.MessageDispatcher;
import com.dalnorix.sdk.msg.dispatch.MessageObserver;
import com.dalnorix.sdk.msg.dispatch.SystemMessage;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.CountDownLatch;

/**
 * 片单相关控制类
 */

public class ArrangeFilmHelper {

    public static final String TAG = "ArrangeFilmHelper";

    /**
     * Built with argument 1; on any message it first resets the provider's cache flag and then
     * starts a server fetch, so the fetch does not reuse cached data.
     */
    private static MessageObserver scheduleMessageObserver = new MessageObserver(1) {

        @Override
        protected void onMessage(SystemMessage msg) {
            //重置缓存标记位
            ArrangeFilmProvider.resetTag();
            //拉取服务器信息
            fetchServerData();

        }
    };

    /**
     * Built with argument 3; each message it receives starts a push-data fetch.
     */
    private static MessageObserver pushMessageObserver = new MessageObserver(3) {

        @Override
        protected void onMessage(SystemMessage msg) {
            //拉取推送信息
            fetchPushData();
        }
    };

    /**
     * Neither observer gets any messages until this method has run.
     */
    public static void registerArrangeObserver() {
        MessageDispatcher.addMessageObserver(scheduleMessageObserver);
        MessageDispatcher.addMessageObserver(pushMessageObserver);
    }

    /**
     * 获取服务器片单
     */
    public static void fetchServerData() {
        // No where clause is set, which is how this request differs from the offline and push
        // requests to the same provider.
        XulDataService.obtainDataService()
                .query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        super.onResult(clause, code, data);
                        // The result code is not checked here; any non-null data is sent to the
                        // timeline.
                        if (data != null) {
                            TimeLine.INSTANCE.receiveEvent(data);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.e(TAG, "fetchServerData Interface access failed");
                    }
                });
    }

    /**
     * 获取离线游动片单
     */
    public static void fetchOfflineData() {
        XulDataService.obtainDataService()
                .query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .where(ArrangeFilmProvider.DK_TYPE).is("fetchOfflineData")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        super.onResult(clause, code, data);
                        XulLog.d(TAG, "fetchOfflineData Interface access success");
                        // A non-zero code goes to the error dialog and the data is dropped; only
                        // code 0 with non-null data reaches the timeline.
                        if (code != 0) {
                            ErrorCodeHandle.showErrorDialog(code);
                        } else {
                            if (data != null) {
                                TimeLine.INSTANCE.receiveEvent(data);
                            }
                        }

                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.e(TAG, "fetchOfflineData Interface access failed");
                    }
                });
    }

    /**
     * 获取智能推送数据
     */
    public static void fetchPushData() {
        XulDataService.obtainDataService()
                .query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .where(ArrangeFilmProvider.DK_TYPE).is("fetchPushData")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        super.onResult(clause, code, data);
                        XulLog.d(TAG, "fetchPushData Interface access success");
                        // As with the server fetch, only non-null data is forwarded, whatever the
                        // code.
                        if (data != null) {
                            TimeLine.INSTANCE.receiveEvent(data);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.e(TAG, "fetchPushData Interface access failed");
                    }
                });
    }

    /**
     * 强制重新初始化，阻塞等待结果
     * @return 初始化成功返回 true
     */
    public static boolean recover2Online() {
        // A one-element array lets the anonymous callback write the result back to this method; -1
        // stays as the failure value if no callback sets it.
        final int[] result = {-1};
        // A count of 1 means one callback, result or error, releases the waiting thread.
        final CountDownLatch signal = new CountDownLatch(1);
        XulDataService.obtainDataService()
                .query("com.dalnorix.evs.provider.StartUpProviderV2")
                .where("key.force.init").is("key.force.init")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        // The provider's code is stored as given; only 0 later counts as success.
                        result[0] = code;
                        signal.countDown();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        result[0] = -1;
                        signal.countDown();
                    }
                });

        try {
            // Waits with no timeout until a callback counts down.
            signal.await();
        } catch (InterruptedException e) {
            // An interrupt is logged and swallowed, and the method goes on to read whatever result
            // holds at that moment.
            e.printStackTrace();
        }

        Log.d(TAG, "setCode = " + result[0]);

        // Any code other than 0, including the -1 default, returns false.
        return result[0] == 0;
    }
}
