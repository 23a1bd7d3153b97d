/*
 * A singleton runs a background loop that refreshes plugin configs periodically. After one call to
 * startup, the loop wakes every 10 seconds and, once over 30 minutes have passed, reloads each
 * known plugin config through the data service. Each reload blocks on a latch until its callback
 * fires. The new node is compared with the node stored in the environment under the config id by
 * MD5 of its printed text. Only a changed config is written to the global settings and announced
 * with a message carrying its id.
 */
package com.dalnorix.evs.business;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.bean.PluginConfig;
import com.dalnorix.plugins.app.content.AppPluginConfigs;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public enum PluginRefreshManager {

    INSTANCE;

    public static final String TAG = "PluginRefreshManager";

    /**
     * getAndSet makes startup run once even if it is called again or concurrently.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private static final long REFRESH_INTERVAL = 30;

    /**
     * Used only for a timed wait; no code in this class notifies it, so each wait ends at its
     * 10-second timeout.
     */
    private Object waitter = new Object();

    private long lastRefreshTime;

    public void startup(){
        if (running.getAndSet(true)) {
            XulLog.d(TAG, "已经启动了刷新首页的逻辑，不需要重新启动。");
            return;
        } else {
            // The timer starts at startup, so the first refresh comes at the first check after 30
            // minutes, roughly 30:10.
            lastRefreshTime = XulTime.currentTimeMillis();
            ExecutorService service = Executors.newCachedThreadPool();
            service.submit(new Runnable() {
                @Override
                public void run() {
                    loopForRefresh();
                }
            });
        }
    }

    private void loopForRefresh() {
        while (true) {
            synchronized (waitter) {
                try {
                    waitter.wait(TimeUnit.SECONDS.toMillis(10));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long now = XulTime.currentTimeMillis();
            long duration = now - lastRefreshTime;
            // The interval is 30 × 60,000 = 1,800,000 ms, and the check is strict, so exactly 30
            // minutes does not refresh.
            if (duration > TimeUnit.MINUTES.toMillis(REFRESH_INTERVAL)) {
                // The timestamp is updated before the refresh, so the next interval is counted
                // from the start of this refresh, not its end.
                updateLastRefreshTimestamp(now);
                startRefreshPluginConfigs();
            }
        }
    }

    private void startRefreshPluginConfigs() {
        XulLog.d(TAG, "开始刷新插件配置");
        Set<PluginConfig> configs = AppPluginConfigs.getAll();
        for (PluginConfig config : configs) {
            String id = config.getId();
            XulDataNode newData = loadPluginConfigSync(id);
            compareAndNotify(config, newData);
        }
    }

    private void updateLastRefreshTimestamp(long now) {
        lastRefreshTime = now;
    }

    private XulDataNode loadPluginConfigSync(String configId){
        // Turns the asynchronous query into a blocking call; both the result and error callbacks
        // count down the latch.
        final CountDownLatch latch = new CountDownLatch(1);
        // The callback appends any data under this holder node, so getFirstChild returns it, or
        // null after an error or null data.
        final XulDataNode result = XulDataNode.obtainDataNode("result");
        XulDataService.obtainDataService().query("com.dalnorix.plugins.demo.plugin.manager.PluginProvider")
                .where("DK_ACTION_TYPE").is("@load_plugin_config")
                .where("configId").is(configId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        super.onResult(clause, errorCode, data);
                        if (data != null) {
                            result.appendChild(data);
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                        latch.countDown();
                    }
                });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.getFirstChild();
    }

    private void compareAndNotify(PluginConfig config, XulDataNode newData){
        // A failed load keeps the stored config and sends no notice.
        if (newData == null) {
            XulLog.e(TAG, config.getPageName() + ": 未能获取到config。");
            return;
        }
        XulDataNode oldData = (XulDataNode) EnvironmentsLoader.getEnvironment(config.getId());
        if (!checkXulDataNodeSame(oldData, newData)) {
            XulLog.d(TAG, config.getPageName() + " 数据已更新，通知变更");
            notify(config.getId(), newData);
        }
    }

    private void notify(String configId, XulDataNode configData) {
        // The setting is written before the message is posted, carrying the config id as its data.
        EnvironmentsProvider.insertGlobalSetting(configId, configData);
        XulMessageCenter.buildMessage().setTag(49168).setData(configId).post();
    }

    /**
     * 比较两个XulDataNode是否内容一致
     */
    private boolean checkXulDataNodeSame(XulDataNode oldData, XulDataNode newData) {
        // A null node gives a null digest; otherwise the digest covers the node's printed text, so
        // trees that print the same count as equal.
        String oldMd5 = getContentMd5(oldData);
        String newMd5 = getContentMd5(newData);
        return StringUtils.equals(oldMd5, newMd5);
    }

    private String getContentMd5(XulDataNode dataNode) {
        if (dataNode == null)
            return null;
        String content = SystemUtil.printXulDataNode(dataNode);
        return XulUtils.calMD5(content);
    }
}
