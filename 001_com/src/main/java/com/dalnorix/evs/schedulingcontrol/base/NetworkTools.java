/*
 * Process-wide singleton that checks connectivity in two stages: the system's network status
 * first, then an HTTP GET to a probe URL on a three-thread pool. Each NetWorkState listener is
 * kept in a weak map with its attempt count. A failed probe sleeps five seconds and retries until
 * the count passes the limit, then reports disconnect with code 1001, while an offline device
 * reports code 1000 at once. isNetWorkConnect wraps this in a blocking call, and a message-center
 * subscription re-runs the check on network changes and passes the result to ControllerCenter.
 */
package com.dalnorix.evs.schedulingcontrol.base;

import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.NetTools;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public enum NetworkTools {
    INSTANCE;
    /**
     * Probe requests run here, so at most three HTTP checks are in flight at once; retry sleeps
     * also occupy these threads.
     */
    private ExecutorService mService = Executors.newFixedThreadPool(3);
    /**
     * Attempt count per listener, starting at 1; weak keys let an entry drop once its listener is
     * no longer referenced.
     */
    private WeakHashMap<NetWorkState, Integer> mNetWorkObj = new WeakHashMap<>();
    private static final int MAX_RETRY_COUNT = 3;
    private static final String BASE_URL = "https://api.service.example/terminal-api/evs/q1";
    private static final String TAG = NetworkTools.class.getSimpleName();
    private String testUrl;

    NetworkTools() {
        // Registering here is what lets the message center deliver to onNetworkChange.
        XulMessageCenter.getDefault().register(this);

    }

    public String getTestUrl() {
        // The probe URL is resolved once and cached: AppVersion's URL is used if non-empty,
        // otherwise BASE_URL. setTestUrl replaces the cache, and an empty value makes the next
        // call resolve it again.
        if (TextUtils.isEmpty(testUrl)) {
            String url = AppVersion.getN1AUrl();
            if (TextUtils.isEmpty(url)) {
                testUrl = BASE_URL;
            } else {
                testUrl = url;
            }
        }
        XulLog.d(TAG, "testUrl = " + testUrl);
        return testUrl;
    }

    public void setTestUrl(String url) {
        testUrl = url;
    }

    public ConnectState isNetWorkConnect() {
        // Blocks the calling thread until the check ends; on repeated failure that includes four
        // five-second retry sleeps plus the request timeouts.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ConnectState mConnectState = new ConnectState();
        checkNetWork(new NetWorkState() {
            @Override
            public void connect() {
                mConnectState.connect = true;
                countDownLatch.countDown();

            }

            @Override
            public void disconnect() {
                mConnectState.connect = false;
                countDownLatch.countDown();
            }

            @Override
            public void setCode(int code) {
                // The code is set only on the disconnect paths, so a connected result keeps code
                // 0.
                mConnectState.code = code;
            }
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // If interrupted, the state is returned with its defaults, connect false and code 0.
            e.printStackTrace();
        }
        return mConnectState;
    }

    public void checkNetWork(NetWorkState state) {
        if (state == null) {
            XulLog.e(TAG, "NetWorkState is null");
        } else {
            XulLog.d(TAG, "enter " + state);
            synchronized (mNetWorkObj) {
                // Each new check restarts the count at 1, even for a listener that is already
                // being retried.
                mNetWorkObj.put(state, 1);
            }
            doCheck(state);
        }
    }

    /**
     * Called by the message center for the subscribed tag; the payload is ignored, and a fresh
     * check reports true or false to ControllerCenter as a network_change event.
     */
    @XulSubscriber(tag = 49156)
    private void onNetworkChange(Object object) {
        checkNetWork(new NetWorkState() {
            @Override
            public void connect() {
                ControllerCenter.INSTANCE.dealExternalEvents("network_change", true);
            }

            @Override
            public void disconnect() {
                ControllerCenter.INSTANCE.dealExternalEvents("network_change", false);
            }

            @Override
            public void setCode(int code) {
            }
        });
    }


    private void doCheck(NetWorkState state) {
        // An offline device fails immediately with code 1000, with no HTTP request and no retry.
        boolean connected = NetTools.isNetworkConnected(App.getAppContext());
        if (!connected) {
            XulLog.d(TAG, "networkDisConnected");
            state.setCode(1000);
            state.disconnect();
            return;
        }
        mService.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL urlObj = new URL(getTestUrl());
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setConnectTimeout(3 * 1000);
                    conn.setReadTimeout(3 * 1000);
                    conn.setRequestMethod("GET");
                    int responseCode = conn.getResponseCode();
                    conn.disconnect();
                    XulLog.d(TAG, "setCode" + responseCode);
                    // Only HTTP 200 counts as connected; any other status, a redirect included,
                    // goes to retry.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //网络状态稳定
                        XulLog.d(TAG, "responseCode object：" + state);
                        state.connect();
                    } else {
                        retry();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    retry();
                }
            }

            // Runs on the pool thread: it sleeps, then either submits another check or reports
            // failure, so each retry holds a thread for five seconds.
            private void retry() {
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Integer times;
                synchronized (mNetWorkObj) {
                    times = mNetWorkObj.get(state);
                }
                XulLog.e(TAG,"retry logic count = "+times +" object："+state);
                // Trace: the count starts at 1 and becomes 2, 3 and 4 after the first three
                // failures; on the fourth failure 4 exceeds MAX_RETRY_COUNT, so four probes are
                // made in all before code 1001.
                if (times <= MAX_RETRY_COUNT) {
                    times += 1;
                    synchronized (mNetWorkObj) {
                        mNetWorkObj.put(state, times);
                    }
                    // doCheck tests the system network again first, so going offline during
                    // retries ends with code 1000 instead.
                    doCheck(state);
                } else {
                    XulLog.e(TAG, "disconnect object：" + state);
                    state.setCode(1001);
                    state.disconnect();
                }
            }
        });
    }

    public class ConnectState {
        public boolean connect;
        public int code;
    }

    public interface NetWorkState {
        void connect();

        void disconnect();

        void setCode(int code);
    }
}
