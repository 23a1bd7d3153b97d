/*
 * Routes scheduling events to one Controllable per parsed type and decides when each is started,
 * reused, reset or stopped. eventNotice may first open the scheduling home page, then filters the
 * event, then creates or reuses a controllable on the main looper. Each live controllable is held
 * by a MyEventCallback in mCallbackMap, which reference-counts notices and stops or resets the
 * controllable one second after its count reaches zero. failureNotice tears down in the same way
 * at once. dealExternalEvents reads client mode and play mode at startup, opens the first page and
 * may begin scanning through arrangeFilmTask, and stops everything on logout.
 */
package com.dalnorix.evs.schedulingcontrol;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.EventCallback;
import com.dalnorix.evs.schedulingcontrol.eventnotice.EventNoticeCache;
import com.dalnorix.evs.schedulingcontrol.eventnotice.PaiPianOperateMonitor;
import com.dalnorix.evs.schedulingcontrol.eventnotice.SchedulingNotice;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResourceManager;
import com.dalnorix.evs.schedulingcontrol.timeline.TimeLine;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.content.Properties;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.CancellableRunnable;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public enum ControllerCenter implements TimeLine.TimeEvent<XulDataNode> {
    INSTANCE;
    private static final String TAG = "allen";
    private static final int DELAY_MS = 1000;

    /**
     * Keyed by the parsed type ("full_screen", "plain_text", "html"), so there is at most one
     * callback, and one controllable, per type; a new callback for the same type replaces the old
     * entry.
     */
    private Map<String, MyEventCallback> mCallbackMap = new HashMap<>();
    /**
     * Replaced by the first argument of the start_up_finish event; isDefaultClientMode compares
     * against 1003.
     */
    private int mClientMode = 1003;//默认客户端模式
    /**
     * Either "online" or "offline"; Scanner reads it on each fetch to choose which data to pull.
     */
    private String currentPlayMode = "online";

    /**
     * The enum constant is built once, on first use, and registers itself with the message center
     * at that point.
     */
    ControllerCenter() {
        XulMessageCenter.getDefault().register(this);
    }

    /**
     * jumpPageByMode runs before filterLogic, so the home page can be opened even for an event
     * that is then filtered out. Only the create-or-reuse step is posted to the main looper; the
     * filter runs on the caller's thread.
     */
    @Override
    public void eventNotice(final XulDataNode dataNode) {
        SystemUtil.printXulDataNode(dataNode);

        XulLog.d(TAG, "eventNotice");

        jumpPageByMode(dataNode);

        if (filterLogic(dataNode)) {
            return;
        }

        XulApplication.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                createOrReuseControllable(dataNode);
            }
        });
    }

    /**
     * Little-screen notices are cached and never filtered; full-screen notices are always cached
     * and are dropped only when the user acted recently while on the home page. Example: a
     * full-screen notice arriving 120 s after the last operation on the home page gives 120000 <
     * 300000 and filter = true; at 400 s it plays.
     */
    public boolean filterLogic(XulDataNode dataNode) {
        boolean filter = false;

        if (isLittleScreenType(dataNode)) {
            //小屏缓存一下类型，排片首页oncreated的时候处理
            EventNoticeCache.INSTANCE.storeCache(dataNode);
        } else if (isFullScreenType(dataNode)) {
            //缓存一下类型，等到其它页面操作的时候，再决策处理
            EventNoticeCache.INSTANCE.storeCache(dataNode);

            //如果距离上次操作不到5分钟，且仍在排片首页，则不播放
            if (PaiPianOperateMonitor.getInstance().idleTime() < 300 * 1000) {
                XulLog.d(TAG, "排片首页操作间隔小于5分");
                filter = isInPaiPianHomePage();
            }
        }

        return filter;
    }

    /**
     * Skips the page jump and the filter, and creates or reuses synchronously on the calling
     * thread instead of posting to the main looper.
     */
    public void forceStartControllable(XulDataNode dataNode) {
        SystemUtil.printXulDataNode(dataNode);

        createOrReuseControllable(dataNode);
    }

    /**
     * Acts only in default client mode, only for full-screen notices, and only when no home page
     * behavior is open yet; it opens the page with request "0".
     */
    private void jumpPageByMode(XulDataNode node) {
        if (isDefaultClientMode() && isFullScreenType(node)) {
            boolean has = UiManager.get().hasBehavior("page_paipian_home");
            if (!has) {
                openPaipianHomeWithParam(false);
                XulLog.d(TAG, "jumpPageByMode PaiPianHomeBehavior");
            }
        }
    }

    /**
     * The flag travels as "1" or "0" in the ext_info node; startup paths pass true and the
     * event-driven jump passes false.
     */
    private void openPaipianHomeWithParam(boolean isRequest) {
        XulDataNode params = XulDataNode.obtainDataNode("ext_info");
        params.appendChild("request", isRequest ? "1" : "0");
        UiManager.openUiPage("page_paipian_home", params);
    }

    /**
     * A null node gives false; type attributes "0", "1" and "2" all count as full screen after
     * parseType.
     */
    private boolean isFullScreenType(XulDataNode node) {
        boolean before = false;
        if (node != null) {
            String type = parseType(node);
            if (isFullScreen(type)) {
                before = true;
            }
        }

        return before;
    }

    private boolean isLittleScreenType(XulDataNode node) {
        boolean before = false;
        if (node != null) {
            String type = parseType(node);
            if (isLittleScreen(type)) {
                before = true;
            }
        }

        return before;
    }

    public boolean isFullScreen(String type) {
        return "full_screen".equals(type);
    }

    public boolean isLittleScreen(String type) {
        return "little_screen".equals(type);
    }

    /**
     * Returns false when there is no container behavior; otherwise compares the current page id
     * with the home page id.
     */
    private boolean isInPaiPianHomePage() {
        boolean is = false;
        XulUiBehavior behavior = UiManager.get().getContainerBehavior();
        if (behavior != null) {
            String curPage = behavior.xulGetCurPageId();
            if (curPage.equals("page_paipian_home")) {
                is = true;
                XulLog.d(TAG, "当前在排片首页");
            }
        }

        return is;
    }

    public boolean isDefaultClientMode() {
        return 1003 == mClientMode;
    }

    /**
     * The cached notice is dropped first. In default client mode the controllable is stopped and
     * its callback removed, so the next notice of this type builds a fresh one. In other modes it
     * is only reset and kept for reuse. The page behavior is closed only away from the home page,
     * for full-screen types, and when an entry page is configured.
     */
    @Override
    public void failureNotice(final XulDataNode dataNode) {
        EventNoticeCache.INSTANCE.removeCache(dataNode);
        String type = parseType(dataNode);
        MyEventCallback callback = mCallbackMap.get(type);
        if (null != callback) {
            Controllable controllable = callback.getControllable();
            if (null != controllable) {
                XulLog.d(TAG, "当前排片已失效，关闭");
                if (isDefaultClientMode()) {
                    if (!isInPaiPianHomePage() && isFullScreen(type) && hasEntryId()) {
                        PaiPianOperateMonitor.getInstance().closePaiPianBehavior();
                    }
                    controllable.stop();
                    removeEventCallback(type);
                } else {
                    controllable.reset();
                }

            }
        }
    }

    public String getCurrentPlayMode() {
        return currentPlayMode;
    }

    public boolean isOfflineMode() {
        return "offline".equals(getCurrentPlayMode());
    }

    public void setCurrentPlayMode(String currentPlayMode) {
        this.currentPlayMode = currentPlayMode;
    }

    /**
     * Returns the last node stored by createOrReuseControllable for the same parsed type, or null
     * if none is running or the input is null.
     */
    public XulDataNode getRunningNodeByType(XulDataNode dataNode) {
        XulDataNode node = null;
        if (null != dataNode) {
            String type = parseType(dataNode);
            MyEventCallback callback = mCallbackMap.get(type);
            if (callback != null && callback.getDataNode() != null) {
                node = callback.getDataNode();
            }
        }

        return node;
    }

    /**
     * start_up_finish expects object[0] (parsed from toString) as the client mode and object[1] as
     * the play mode string. In offline mode the break inside the try leaves the switch at once. A
     * missing or wrongly typed argument throws, which is only printed, and control falls through
     * to the mode decision using whatever mClientMode now holds.
     */
    public void dealExternalEvents(String eventType, Object... object) {
        XulLog.d(TAG, "dealExternalEvents() " + "eventType = " + eventType);
        switch (eventType) {
            case "start_up_finish":
                try {
                    mClientMode = XulUtils.tryParseInt(object[0].toString());
                    String playMode = (String) object[1];
                    setCurrentPlayMode(playMode);
                    if (playMode.equals("offline")) {
                        openPaipianHomeWithParam(true);
                        sendPaiPianState(5);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached for online play mode or after an exception above.
                if (isDefaultClientMode()){
                    jump2ConfigPage();
                }else{
                    openPaipianHomeWithParam(true);
                    sendPaiPianState(2);
                }


                break;
            case "user_logout":
                stopAllEvent();
                break;

        }
    }

    /**
     * The state number goes out as a SchedulingNotice under message tag 49160, posted sticky with
     * a 300 ms delay.
     */
    private void sendPaiPianState(int state) {
        XulMessageCenter.buildMessage()
                .setTag(49160)
                .setData(SchedulingNotice.obtainNotice(state))
                .setDelay(300L)
                .postSticky();
    }

    /**
     * Each controllable is stopped before the map is cleared. The timeline, the scanner and the
     * notice cache are then reset, so no further fetches or events arrive until arrangeFilmTask
     * runs again.
     */
    private void stopAllEvent() {
        XulLog.w(TAG, "stopAllEvent");
        for (MyEventCallback myEventCallback : mCallbackMap.values()) {
            if (null != myEventCallback) {
                Controllable controllable = myEventCallback.getControllable();
                if (null != controllable) {
                    XulLog.d(TAG, "停止当前排片");
                    controllable.stop();
                }
            }
        }
        mCallbackMap.clear();

        TimeLine.INSTANCE.clearAll();
        Scanner.INSTANCE.stopScan();

        EventNoticeCache.INSTANCE.storeCache(null);

    }

    /**
     * With no configured entry id it falls back to the home page with state 2. Otherwise it opens
     * that plugin page and starts the scheduling tasks; in the shown code this is the only path
     * that calls arrangeFilmTask.
     */
    private void jump2ConfigPage() {
        String configId = PluginCacheHelper.loadEntryId();
        if (TextUtils.isEmpty(configId)) {
            XulLog.e(TAG, "用户未配置页面，默认跳转到排片首页");
            openPaipianHomeWithParam(true);
            sendPaiPianState(2);
        } else {
            PluginIntent p = new PluginIntent<>(configId);
            startPluginPage(p);
            arrangeFilmTask();
        }

    }

    private boolean hasEntryId() {
        String configId = PluginCacheHelper.loadEntryId();
        return !TextUtils.isEmpty(configId);
    }
    /**
     * Makes this instance the timeline's event receiver and starts the scanner; calling it again
     * restarts the scanner, because startScan shuts down any earlier executor.
     */
    public void arrangeFilmTask() {
        TimeLine.INSTANCE.setTimeEvent(this);
        Scanner.INSTANCE.startScan();
        ArrangeFilmHelper.registerArrangeObserver();
        GasketResourceManager.INSTANCE.loadGasket();
    }

    /**
     * Removes by identity rather than by type, so a newer callback that has already replaced this
     * one under the same key is left in place. The iterator's remove avoids a
     * ConcurrentModificationException while walking the entries.
     */
    public void removeEventCallback(MyEventCallback eventCallback) {
        Iterator<Map.Entry<String, MyEventCallback>> it = mCallbackMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MyEventCallback> entry = it.next();
            if (eventCallback == entry.getValue()) {
                it.remove();
            }
        }
    }

    public void removeEventCallback(String type) {
        mCallbackMap.remove(type);
    }

    /**
     * 关闭当前播放
     */
    private void closePlayer() {
        XulMessageCenter.buildMessage()
                .setTag(65542)
                .post();
    }

    /**
     * 创建或复用排片
     *
     * @param dataNode
     * @return 0:创建或复用成功 -1:type属性缺失或无法识别 -2:创建失败
     */
    private int createOrReuseControllable(XulDataNode dataNode) {
        String type = parseType(dataNode);

        // May be null; it is stored as the callback's dataMode.
        String arrangeMode = dataNode.getAttributeValue("arrange_film_mode");
        if (Constants.Type.NONE == type) {
            return -1;
        }

        // For full-screen notices, current playback is asked to close before the controllable is
        // reused or created.
        if ("full_screen" == type) {
            closePlayer();
        }

        MyEventCallback callback = mCallbackMap.get(type);
        if (callback != null) {
            Controllable controllable = callback.getControllable();
            if (null != controllable) {
                if (controllable.changeData(dataNode)) {
                    callback.incrementCount();
                    callback.cancelDelayStop();
                    callback.setDataNode(arrangeMode, dataNode);
                    XulLog.d(TAG, "Controller reuse, type = " + type);
                    return 0;
                }
                controllable.stop();
            }
        }
        // A fresh callback starts with a count of 0, which becomes 1 after the incrementCount
        // below.
        callback = new MyEventCallback();
        Controllable controllable = ControllableManager.obtainObject(type, callback);
        if (null != controllable) {
            callback.setControllable(controllable);
            controllable.start(dataNode);
            // The callback is stored only after start(dataNode) has been called.
            mCallbackMap.put(type, callback);
            callback.incrementCount();
            callback.setDataNode(arrangeMode, dataNode);
            XulLog.d(TAG, "Create new Controller");

            return 0;
        }

        return -2;//创建失败
    }

    /**
     * Maps the raw type attribute to a category. "0", "1" and "2" all become "full_screen",
     * "plain_text" and "html" keep their names, and a missing or unknown value becomes
     * Constants.Type.NONE. Example: type="2" gives "full_screen".
     */
    private String parseType(XulDataNode dataNode) {
        String type;
        String typeAttr = dataNode.getAttributeValue("type");
        if (typeAttr == null) {
            type = Constants.Type.NONE;
        } else {
            switch (typeAttr) {
                case "0":
                case "1":
                case "2":
                    type = "full_screen";
                    break;
                case "plain_text":
                    type = "plain_text";
                    break;
                case "html":
                    type = "html";
                    break;
                default:
                    type = Constants.Type.NONE;
                    break;
            }
            XulLog.d(TAG, "parseType = " + type);
        }
        return type;
    }

    /**
     * Looks up the plugin manager whose name comes from properties and returns the result of
     * start; jump2ConfigPage ignores that result.
     */
    private boolean startPluginPage(PluginIntent p) {
        String plugin = Properties.queryProperties("plugin_manager_name");
        BasePlugin pm = (BasePlugin) XulPluginManager.findPluginByName(plugin);
        return pm.start(p);
    }

    /**
     * Reference-counts one controllable. Each create or reuse increments the count, and each
     * onFinished decrements it and schedules a check 1000 ms later. Example: two notices make the
     * count 2; the first finish leaves 1, so its check only logs; the second finish reaches 0, and
     * one second later the controllable is stopped or reset.
     */
    private class MyEventCallback implements EventCallback {
        private Controllable controllable;
        private AtomicInteger counter = new AtomicInteger(0);
        /**
         * At most one delayed check is pending: a new finish replaces it, and a reuse cancels it.
         */
        private CancellableRunnable mDelayStop;
        private XulDataNode dataNode;
        /**
         * Starts as "normal" and is overwritten with the arrange_film_mode attribute, which may be
         * null.
         */
        private String dataMode = "normal";

        public Controllable getControllable() {
            return controllable;
        }

        private void setControllable(Controllable controllable) {
            this.controllable = controllable;
        }

        public String getDataMode() {
            return dataMode;
        }

        public void setDataMode(String dataMode) {
            this.dataMode = dataMode;
        }

        public XulDataNode getDataNode() {
            return dataNode;
        }

        public void setDataNode(XulDataNode dataNode) {
            this.dataNode = dataNode;
        }

        public void setDataNode(String dataMode, XulDataNode dataNode) {
            this.dataMode = dataMode;
            this.dataNode = dataNode;
        }

        public void incrementCount() {
            counter.incrementAndGet();
        }

        public void decrementCount() {
            counter.decrementAndGet();
        }

        public void cancelDelayStop() {
            if (mDelayStop != null) {
                mDelayStop.cancel();
                mDelayStop = null;
                XulLog.d(TAG, "cancel delay stop");
            }
        }

        @Override
        public void onModuleStateOK() {
            XulLog.d(TAG, "onModuleStateOK");
        }

        @Override
        public void onError() {
            XulLog.d(TAG, "onError");
        }

        @Override
        public void onFinished() {
            XulLog.d(TAG, "onFinished");
            decrementCount();
            delayStopControllable();
        }

        @Override
        public void onInfo(Event event) {
            XulLog.d(TAG, "onInfo event = " + event);
        }

        /**
         * Any earlier pending check is cancelled first, so only the latest finish decides. The
         * check runs on the main looper, and the count is read when it runs, not when it is
         * scheduled.
         */
        private void delayStopControllable() {
            if (mDelayStop != null) {
                mDelayStop.cancel();
                mDelayStop = null;
            }
            mDelayStop = new CancellableRunnable() {
                @Override
                protected void doRun() {
                    // In default client mode the controllable is stopped, cleared and removed from
                    // the map, closing the page behavior under the same conditions as
                    // failureNotice. In other modes it is only reset and stays registered.
                    if (counter.get() == 0) {//计数为0
                        if (controllable == null) {
                            return;
                        }
                        if (isDefaultClientMode()) {
                            if (!isInPaiPianHomePage() && isFullScreenType(dataNode) && hasEntryId()) {
                                PaiPianOperateMonitor.getInstance().closePaiPianBehavior();
                            }
                            
                            controllable.stop();
                            controllable = null;
                            ControllerCenter.this.removeEventCallback(MyEventCallback.this);
                            XulLog.d(TAG, "start delay stop ms = " + DELAY_MS);
                        } else {
                            controllable.reset();
                        }
                    } else {
                        XulLog.e(TAG, "counter is not zero");
                    }
                }
            };
            XulApplication.getAppInstance().postDelayToMainLooper(mDelayStop, DELAY_MS);
        }

        /**
         * Returns false, so key events are never consumed here.
         */
        @Override
        public boolean handleKeyEvent(KeyEvent event) {
            XulLog.d(TAG, "handleKeyEvent keyCode = " + event.getKeyCode());
            return false;
        }
    }
}
