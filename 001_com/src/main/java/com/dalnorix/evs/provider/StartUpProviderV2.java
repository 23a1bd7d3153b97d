/*
 * Runs the app start-up sequence as a data provider: a query either answers at once with a cached
 * success node or runs a chain of steps on a thread pool and then delivers success or a failure
 * code. The steps form a linked list walked by the shared ExecuteStep, which passes itself to each
 * step as its callback and moves on only while results are 0. The order is local plugin load and
 * first request, time sync, sign-in, client mode fetch, plugin list load, then plugin upgrade
 * check. Static state shared by all instances tracks whether a run is in progress (querying) and
 * how the last run ended (inited); logout, network loss and forced init reset that outcome. On
 * failure the code first asks UpgradeProvider for upgrade data and, if any comes back, shows an
 * upgrade dialog and reports the error only after the dialog is dismissed.
 */
package com.dalnorix.evs.provider;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.business.PluginRefreshManager;
import com.dalnorix.evs.ottapi.OttApi;
import com.dalnorix.evs.schedulingcontrol.base.NetworkTools;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.NetTools;
import com.dalnorix.evs.utils.PluginLoaderHelper;
import com.dalnorix.evs.utils.PluginManagerConfigAdapter;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.bean.PluginConfig;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.content.Properties;
import com.dalnorix.plugins.app.interfaces.Callback;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StartUpProviderV2 extends DataProvider {
    /**
     * Values of inited. READY means no run has finished since the last reset. SUCCESS lets later
     * queries answer at once. ERROR makes the next query run the chain again, and it is also the
     * code reported when there is no network.
     */
    private static final int READY = 0;
    private static final int SUCCESS = 1;
    private static final int ERROR = -1;

    public final static String VALUE_FORCE_INIT = "value.force.init";
    /**
     * Condition key read in execQueryClause. Any non-empty value makes the query skip the
     * in-progress check and rerun the whole chain.
     */
    public final static String KEY_FORCE_INIT = "key.force.init";
    public static final String NAME = "com.dalnorix.evs.provider.StartUpProviderV2";
    /**
     * Static, so a run in progress blocks normal queries on every instance. It is set when a query
     * is accepted and cleared once the chain's outcome comes back or a cached success is
     * delivered.
     */
    private static AtomicBoolean querying = new AtomicBoolean(false);
    /**
     * Static outcome of the last start-up run. exec reads it to choose between the cached answer
     * and a new run.
     */
    private static int inited = READY;
    /**
     * Shared result nodes reused for every delivery. success gets its "code" child of "0" in the
     * static block. failed starts empty and gets, or has overwritten, a single "code" child in
     * handleErrorInner.
     */
    private static final XulDataNode success = XulDataNode.obtainDataNode("result");
    private static final XulDataNode failed = XulDataNode.obtainDataNode("result");
    /**
     * Created by the first SyncTimeStep on this instance and then kept, so later runs find it
     * non-null and start no second periodic sync loop.
     */
    private XulHttpStack.XulHttpResponseHandler _syncTimeHandler;

    static {
        success.appendChild("code", "0");
    }

    /**
     * Registers a new instance under NAME so that queries naming this provider reach
     * execQueryClause.
     */
    public static void register() {
        XulDataService.registerDataProvider(NAME, 1,
                new StartUpProviderV2());
    }

    /**
     * Resetting to READY makes the next query run the whole chain again instead of returning the
     * cached success.
     */
    public static void onUserLogout() {
        inited = READY;
    }

    /**
     * Cached pool: each submitted task gets an idle or new thread, so the blocking latch waits in
     * checkUpgradeSync and the plugin adapter do not hold up other tasks.
     */
    ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Shared head of the step chain. Each run relinks its next to a new Q1Step, and reset() puts
     * it back at the start after a run ends.
     */
    Step execute = new ExecuteStep();

    public StartUpProviderV2() {
        // This registration is what delivers the network-change message to onNetworkChanged.
        XulMessageCenter.getDefault().register(this);
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation o = null;
        String forceInited = clauseInfo.getConditionValue(KEY_FORCE_INIT, "");
        // Normal path: a null operation is returned when a run is already in progress, so
        // concurrent start-up queries are dropped rather than queued. The compareAndSet also
        // catches another thread setting the flag between the get and this point.
        if (TextUtils.isEmpty(forceInited)) {
            if (querying.get()) {
                XulLog.d(TAG, "api querying, cancel");
                return o;
            }
            if (!querying.compareAndSet(false, true)) {
                XulLog.d(TAG, "api querying state set error, cancel");
                return o;
            }
        } else {
            // Force init marks the state READY so exec always runs the chain, and it sets querying
            // without checking its current value.
            XulLog.d(TAG, "force init app");
            inited = READY;
            querying.set(true);
        }
        o = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // Cached path: after a successful run that has not been reset by logout, network
                // loss or force init, the query is answered at once with the success node.
                if (inited == SUCCESS) {
                    XulLog.d(TAG, "api is ready");
                    ctx.deliverResult(callback, clause, success);
                    inited = SUCCESS;
                    querying.set(false);

                } else {
                    // The chain runs off the caller's thread because several steps block or wait
                    // for network replies.
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Receives the chain's final code from ExecuteStep: 0 means every step
                            // passed, and any other value is the code of the first step that
                            // failed.
                            Callback innerCallback = new Callback() {
                                @Override
                                public void handleResult(int code, XulDataNode result) {
                                    if (code == 0) {
                                        handleSuccess();
                                    } else {
                                        handleError(code);
                                    }
                                    // Cleared right after handleSuccess delivers, but after
                                    // handleError only submits its task, so a new query may be
                                    // accepted while the error is still being reported.
                                    querying.set(false);
                                }

                                private void handleSuccess() {
                                    // Sets error 0 on the clause so the delivered success carries
                                    // no error code.
                                    clause.setError(0);
                                    ctx.deliverResult(callback, clause, success);
                                    inited = SUCCESS;
                                }

                                private void handleError(final int code) {

                                    // Runs on another pool thread because checkUpgradeSync blocks
                                    // until UpgradeProvider answers.
                                    executorService.submit(new Runnable() {

                                        private void handleErrorInner() {
                                            int codeInner = code;
                                            // With no network the step's own code is replaced by
                                            // ERROR. For example, a -2 from Q1Step is delivered as
                                            // "-1" when offline and as "-2" when online.
                                            if (!NetTools.isNetworkConnected(App.getAppContext())) {
                                                codeInner = ERROR;
                                            }
                                            String codeVal = String.valueOf(codeInner);
                                            // failed is shared, so after the first error only its
                                            // first child is overwritten instead of another "code"
                                            // child being appended.
                                            if (failed.hasChild()) {
                                                failed.getFirstChild().setValue(codeVal);
                                            } else {
                                                failed.appendChild("code", codeVal);
                                            }
                                            clause.setError(codeInner);
                                            ctx.deliverResult(callback, clause, failed);
                                            inited = ERROR;
                                        }

                                        @Override
                                        public void run() {
                                            // A non-null node means UpgradeProvider returned data.
                                            // The error is then reported only after the dialog is
                                            // dismissed; otherwise it is reported at once.
                                            final XulDataNode dataNode = checkUpgradeSync();
                                            if (dataNode != null) {
                                                XulLog.d(TAG, "需要升级");
                                                // The dialog is shown from the main looper, and its
                                                // dismiss listener then runs handleErrorInner on the
                                                // main thread.
                                                App.getAppInstance().postToMainLooper(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showUpgradeDialog(dataNode, new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                handleErrorInner();
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                handleErrorInner();
                                            }
                                        }
                                    });
                                }
                            };
                            Step q1Step = new Q1Step();
                            Step syncTimeStep = new SyncTimeStep();
                            Step signInStep = new SignInStep();
                            Step fetchModeStep = new ClientModeStep();
                            Step loadPluginStep = new LoadPluginStep();
                            Step upgradePluginStep = new UpgradePluginStep();

                            // ClientModeStep runs before LoadPluginStep, which reads an
                            // environment value named ClientMode. A non-zero code from any step
                            // stops the chain, so the later steps are skipped.
                            q1Step.setNext(syncTimeStep);
                            syncTimeStep.setNext(signInStep);
                            signInStep.setNext(fetchModeStep);
                            fetchModeStep.setNext(loadPluginStep);
                            loadPluginStep.setNext(upgradePluginStep);

                            // The step objects are new on each run but ExecuteStep is reused.
                            // reset() after the previous run left currStep at the head, so walking
                            // starts from q1Step.
                            execute.setNext(q1Step);
                            execute.execute(innerCallback);
                        }
                    });
                }
                return true;
            }
        };
        return o;
    }

    /**
     * Blocks the calling thread on a latch until UpgradeProvider calls back either way. It returns
     * the data node appended on success, or null when the query errors and nothing was appended.
     */
    private XulDataNode checkUpgradeSync() {
        final XulDataNode result = XulDataNode.obtainDataNode("result");
        final CountDownLatch latch = new CountDownLatch(1);
        XulDataService.obtainDataService().query("UpgradeProvider").exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                result.appendChild(data);
                XulLog.d(TAG, "获取到数据");
                latch.countDown();
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
                //获取升级信息失败也要继续往下走
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {

        }
        return result.getFirstChild();
    }

    /**
     * Opens the upgrade page as a dialog with the upgrade data attached; the listener runs when
     * the dialog closes.
     */
    private void showUpgradeDialog(XulDataNode dataNode, DialogInterface.OnDismissListener dismissListener) {
        PluginBaseBehavior.dialog(2, "page_upgrade_dialog")
                .extInfo(dataNode)
                .label("upgrade")
                .onDismissListener(dismissListener)
                .show();
    }

    /**
     * Hands a step's result to the callback on a pool thread, so an HTTP or message handler
     * returns before the next step starts.
     */
    private void threadRun(final Callback callback, final int code, final XulDataNode result) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                callback.handleResult(code, result);
            }
        });
    }

    /**
     * Singly linked node of the start-up chain. Each step reports its code through the callback it
     * is given, and only 0 lets ExecuteStep move on.
     */
    private abstract class Step {
        protected Step next;

        public Step() {
        }

        public boolean hasNext() {
            return next != null;
        }

        public Step next() {
            return next;
        }

        public void setNext(Step next) {
            this.next = next;
        }

        public abstract void execute(Callback callback);
    }

    //当网络中断之后把状态设置为未初始化成功
    @XulSubscriber(tag = 49156)
    private void onNetworkChanged(boolean connect) {
        // Only a disconnect changes state, so the next query reruns the chain; reconnecting leaves
        // inited as it is.
        if (!connect) {
            inited = ERROR;
        }
    }

    /**
     * Drives the chain by passing itself as each step's callback, so every step result comes back
     * through handleResult here before the next step begins.
     */
    private class ExecuteStep extends Step implements Callback {
        private Callback outCallback;
        /**
         * Starts at this head node, is advanced by execute, and is put back by reset after the
         * chain finishes or fails.
         */
        private Step currStep = this;

        public ExecuteStep() {
        }

        @Override
        public void execute(Callback callback) throws RuntimeException {
            if (callback == null) {
                XulLog.e(TAG, "不合法的请求，抛弃。");
                return;
            }
            // Keeps the caller's callback for the whole run; later calls from handleResult pass
            // the same one back.
            if (outCallback != callback) {
                outCallback = callback;
            }

            // From the head this is false only when no first step was linked, in which case
            // success is reported at once.
            if (currStep.hasNext()) {
                currStep = currStep.next();
                currStep.execute(this);
            } else {
                outCallback.handleResult(0, null);
                reset();
            }
        }

        private void reset() {
            outCallback = null;
            currStep = this;
        }

        /**
         * Called by the current step. A non-zero code ends the run with that code; 0 runs the next
         * step, or reports 0 after the last step, UpgradePluginStep.
         */
        @Override
        public void handleResult(int code, XulDataNode result) {
            // A null outCallback means the run has already ended and been reset, so a late result
            // is dropped.
            if (outCallback != null) {
                XulLog.d(TAG, currStep.getClass().getSimpleName() + " result " + code);
                if (code != 0) {
                    outCallback.handleResult(code, result);
                    reset();
                } else {
                    if (currStep.hasNext()) {
                        execute(outCallback);
                    } else {
                        outCallback.handleResult(code, result);
                        reset();
                    }

                }
            }
        }
    }

    /**
     * First step. It fails with -10 when no plugin is found on disk and reports the network
     * state's own code when offline. Otherwise it requests n1_a_1 and passes 0 only when the
     * reply's code attribute is "0".
     */
    private class Q1Step extends Step {
        private Q1Step() {
        }

        private boolean loadLocalPlugins() {
            boolean havePlugin = PluginLoaderHelper.loadDiskPlugins();
            return havePlugin;
        }

        @Override
        public void execute(final Callback callback) {
            if (!loadLocalPlugins()) {
                callback.handleResult(-10, null);
                return;
            }
            NetworkTools.ConnectState connectState = NetworkTools.INSTANCE.isNetWorkConnect();
            XulLog.d("NetworkTools", "netWorkConnect" + connectState.connect);
            if (!connectState.connect) {
                threadRun(callback, connectState.code, null);
            } else {
                XulHttpStack.newTask("n1_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            XulDataNode responseDataNode = XulDataNode.buildFromJson(response.data);
                            String code = responseDataNode.getAttributeValue("code");
                            if ("0".equals(code)) {
                                OttApi.syncN1A1Data(responseDataNode);
                                threadRun(callback, 0, null);
                                return 0;
                            }
                        } catch (Exception e) {
                            XulLog.d(TAG, e);
                        }
                        // Any other code value, a missing code, or an exception while parsing ends
                        // up here as -2.
                        threadRun(callback, -2, null);
                        return 0;
                    }
                });
            }
        }
    }

    private class UpgradePluginStep extends Step {
        private UpgradePluginStep() {
        }

        @Override
        public void execute(Callback callback) {
            // The upgrade check's outcome is not looked at; this last step always reports 0.
            PluginLoaderHelper.checkPluginUpgrade();
            threadRun(callback, 0, null);
        }
    }

    /**
     * Starts the plugin manager plugin with the app-start command, then takes its result from a
     * login message rather than from the start call.
     */
    private class SignInStep extends Step {
        private Callback callback;

        public SignInStep() {
            super();
            // Each run builds a new SignInStep. Once executed, it listens for the login messages
            // only until the first result, then unregisters.
        }

        @Override
        public void execute(Callback callback) {
            this.callback = callback;
            // Registered before the plugin is started, so login messages posted from that point on
            // reach this step.
            XulMessageCenter.getDefault().register(this);
            BasePlugin plugin = (BasePlugin) XulPluginManager.findPluginByName(Properties.queryProperties("plugin_manager_name"));
            // -10 when no plugin matches the name stored under plugin_manager_name.
            if (plugin == null) {
                handleResult(-10);
            } else {
                PluginIntent<String> pluginIntent = new PluginIntent<String>();
                pluginIntent.setCommand("@command_app_start");
                boolean result = plugin.start(pluginIntent);
                // A true return only means the start went ahead. The step's code then comes from
                // onLoginSuccess (0) or onLoginCancel (-3).
                if (!result) {
                    handleResult(-5);
                }
            }
        }

        @XulSubscriber(tag = 32769)
        public void onLoginSuccess(Object obj) {
            XulLog.d(TAG, "onLoginSuccess");
            handleResult(0);
        }

        @XulSubscriber(tag = 32772)
        public void onLoginCancel(Object obj) {
            XulLog.d(TAG, "onLoginCancel");
            handleResult(-3);
        }

        /**
         * Unregisters and clears the callback so that only the first result is forwarded; anything
         * arriving later finds callback null.
         */
        private void handleResult(int code) {
            XulMessageCenter.getDefault().unregister(this);
            if (callback != null) {
                threadRun(callback, code, null);
            }
            callback = null;
        }
    }

    /**
     * Reports 0 right after doSyncTime, without waiting for a reply. A request is sent only on
     * this instance's first run, and the sync then keeps rescheduling itself.
     */
    private class SyncTimeStep extends Step {

        private SyncTimeStep() {
        }

        @Override
        public void execute(Callback callback) {
            doSyncTime();
            callback.handleResult(0, null);
        }

        private void doSyncTime() {
            if (_syncTimeHandler == null) {
                _syncTimeHandler = new XulHttpStack.XulHttpResponseHandler() {
                    long _beginTime = XulUtils.timestamp();
                    SimpleDateFormat _formatV2 = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSSZ");
                    SimpleDateFormat _format = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                    int _retryCounter = 10;
                    private final long RETRY_INTERNAL = TimeUnit.SECONDS.toMillis(5);

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, final XulHttpResponse response) {
                        // Ignores replies for a handler that is no longer the one stored in
                        // _syncTimeHandler.
                        if (_syncTimeHandler != this) {
                            return 0;
                        }
                        try {
                            XulDataNode responseDataNode = XulDataNode.buildFromJson(response.data);
                            String value = responseDataNode.getAttributeValue("data");
                            XulLog.d(TAG, "doSyncTime ", value);
                            Date serverTime;
                            // Chooses the format by length. A 20-character value (8 date digits,
                            // "T", 6 time digits and a zone such as +0800) uses the
                            // second-precision format. Anything else, such as the 23-character
                            // form with 3 millisecond digits, uses the millisecond format.
                            if (value.length() == 20) {
                                serverTime = _format.parse(value);
                            } else {
                                serverTime = _formatV2.parse(value);
                            }
                            // The delay is the time since the request went out; each scheduled
                            // request resets _beginTime just before it is sent.
                            long delay = XulUtils.timestamp() - _beginTime;
                            boolean syncOk = XulTime.syncTime(serverTime.getTime(), delay);
                            // Schedules the next sync two hours later if XulTime accepted the
                            // time, or after RETRY_INTERNAL (5 s) if not.
                            XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    _beginTime = XulUtils.timestamp();
                                    // Requests scheduled after a parsed reply carry no evs_ms
                                    // query, unlike the first request and the error retries.
                                    XulHttpStack.newTask("q4_a_1").get(_syncTimeHandler);
                                }
                            }, syncOk ? TimeUnit.HOURS.toMillis(2) : RETRY_INTERNAL);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // The counter starts at 10 and is decremented before the check.
                            // Failures that leave it at 9 down to 0 each retry after 5 s; the
                            // eleventh failure takes it to -1 and stops the loop.
                            if (-- _retryCounter < 0) {
                                return 0;
                            }
                            XulLog.w(TAG, "failed synchronize time! retry:" + _retryCounter);

                            XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    _beginTime = XulUtils.timestamp();
                                    XulHttpStack.newTask("q4_a_1")
                                            .addQuery("evs_ms", "ms")
                                            .get(_syncTimeHandler);
                                }
                            }, RETRY_INTERNAL);
                        }

                        return 0;
                    }
                };

                XulHttpStack.newTask("q4_a_1")
                        .addQuery("evs_ms", "ms")
                        .get(_syncTimeHandler);
            }
        }
    }

    /**
     * Always reports 0. A reply that cannot be read stores ClientMode as the default 1003, unless
     * a push entry was already read.
     */
    private class ClientModeStep extends Step {
        private ClientModeStep() {
        }

        @Override
        public void execute(final Callback callback) {
            XulHttpStack.newTask("q6_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
                // Maps the push value: "1" to 1000, "2" to 1001, "4" to 1002, and anything else
                // (e.g. "3") to 1003.
                private int parseMode(String value) {
                    int result = 1003;
                    if (value.equals("1")) {
                        result = 1000;
                    } else if (value.equals("2")) {
                        result = 1001;
                    } else if (value.equals("4")) {
                        result = 1002;
                    }
                    return result;
                }

                @Override
                public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                    int clientMode = 1003;
                    String pushMode = String.valueOf(clientMode);

                    try {
                        XulDataNode responseDataNode = XulDataNode.buildFromJson(response.data);
                        if (null != responseDataNode) {
                            XulDataNode dataNode = responseDataNode.getChildNode("data", "config");

                            // Defaults used when a key is missing: a rate of 0.5 and 200 MB, i.e.
                            // 1024*1024*200 = 209,715,200 bytes.
                            float cacheRate = 0.5f;
                            long singleFileLimit = 1024L * 1024L * 200; // in byte

                            if (null != dataNode && dataNode.hasChild()) {
                                for (XulDataNode child = dataNode.getFirstChild(); null != child; child = child.getNext()) {
                                    String key = child.getAttributeValue("key");
                                    String value = child.getAttributeValue("value");
                                    if ("push".equals(key)) {
                                        clientMode = parseMode(value);
                                        pushMode = String.valueOf(clientMode);
                                    } else if ("cache_space_rate".equals(key)) {
                                        cacheRate = XulUtils.tryParseFloat(value, 0.5f);
                                    } else if ("cache_file_max".equals(key)) { // in M
                                        // The value is in megabytes with an optional M or m
                                        // suffix. "300M" becomes 300 and then 314,572,800 bytes; a
                                        // value that cannot be parsed falls back to 200.
                                        value = value.replace("M", "").replace("m", "");
                                        long singleFileLimitInMB = XulUtils.tryParseLong(value, 200L);
                                        singleFileLimit = 1024L * singleFileLimitInMB * 1024L;
                                    }
                                }
                            }
                            // Applied whenever the reply parsed to a node; with no config entries,
                            // the defaults are set.
                            VideoCacheHelper.INSTANCE.setSizeControlPara(cacheRate, singleFileLimit);
                        }
                    } catch (Exception e) {
                        XulLog.e(TAG, e);
                    }

                    EnvironmentsProvider.insertGlobalSetting("ClientMode", pushMode);
                    threadRun(callback, 0, null);
                    return 0;
                }
            });
        }
    }

    /**
     * Installs the adapter that PluginLoaderHelper uses to fetch plugin configs, then loads
     * plugins unless the ClientMode value read here is 1000.
     */
    private class LoadPluginStep extends Step {
        private LoadPluginStep() {
        }

        @Override
        public void execute(final Callback callback) {
            PluginLoaderHelper.setAdapter(new PluginManagerConfigAdapter() {
                // Blocks on a latch until PluginProvider answers; an error leaves the returned set
                // empty.
                Set<PluginConfig> _getPluginConfigs() {
                    PluginCacheHelper.setEntryConfigId("");
                    final CountDownLatch latch = new CountDownLatch(1);
                    final Set<PluginConfig> result = new HashSet<>();
                    XulDataService.obtainDataService().query("com.dalnorix.plugins.demo.plugin.manager.PluginProvider")
                            .exec(new XulDataCallback() {
                                @Override
                                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                    super.onResult(clause, code, data);
                                    Set<PluginConfig> configs = parseManifest(data);
                                    result.addAll(configs);
                                    latch.countDown();
                                }

                                @Override
                                public void onError(XulDataService.Clause clause, int code) {
                                    super.onError(clause, code);
                                    latch.countDown();
                                }
                            });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                Set<PluginConfig> parseManifest(XulDataNode data) {
                    XulDataNode manifest = data.getChildNode("data", "plugin_manifest");
                    // Cleared first, then parseConfig sets it for each item marked as entry. With
                    // several entry items the last one wins; with none it stays "".
                    PluginCacheHelper.setEntryConfigId("");
                    Set<PluginConfig> sets = new HashSet<>();
                    if (null != manifest) {
                        for (XulDataNode item = manifest.getFirstChild(); null != item; item = item.getNext()) {
                            PluginConfig config = parseConfig(item);
                            sets.add(config);
                        }
                    }
                    return sets;
                }

                PluginConfig parseConfig(XulDataNode item) {
                    PluginConfig config = new PluginConfig();
                    String configId = item.getAttributeValue("id");
                    config.setId(configId);
                    config.setEntry("true".equals(item.getAttributeValue("entry")));
                    if (config.isEntry()) {
                        PluginCacheHelper.setEntryConfigId(configId);
                    }
                    config.setPageName(item.getAttributeValue("name"));
                    config.setPageId(item.getAttributeValue("page_id"));

                    XulDataNode plugin = item.getChildNode("plugin");
                    if (null != plugin) {
                        PluginInfo info = new PluginInfo();
                        info.setId(plugin.getAttributeValue("id"));
                        info.setName(plugin.getAttributeValue("name"));
                        info.setUrl(plugin.getAttributeValue("url"));
                        info.setVersion(XulUtils.tryParseInt(plugin.getAttributeValue("version")));
                        config.setpInfo(info);
                    }
                    return config;
                }

                // Stores the provider's config data under configId, or removes that setting when
                // the data is null or the query fails. In every case it counts down the latch
                // supplied by the caller.
                void _loadPluginConfigSync(final String configId, final CountDownLatch latch) {
                    XulDataNode.obtainDataNode("result");
                    XulDataService.obtainDataService().query("com.dalnorix.plugins.demo.plugin.manager.PluginProvider")
                            .where("DK_ACTION_TYPE").is("@load_plugin_config")
                            .where("configId").is(configId)
                            .exec(new XulDataCallback() {
                                @Override
                                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                    super.onResult(clause, code, data);
                                    if (null != data) {
                                        EnvironmentsProvider.insertGlobalSetting(configId, data);
                                    } else {
                                        EnvironmentsProvider.removeGlobalConfig(configId);
                                    }
                                    latch.countDown();
                                }

                                @Override
                                public void onError(XulDataService.Clause clause, int code) {
                                    super.onError(clause, code);
                                    EnvironmentsProvider.removeGlobalConfig(configId);
                                    latch.countDown();
                                }
                            });
                }

                @Override
                public Set<PluginConfig> getPluginConfigs() {
                    return _getPluginConfigs();
                }

                @Override
                public void loadPluginConfig(String configId, CountDownLatch latch) {
                    _loadPluginConfigSync(configId, latch);
                }
            });
            String mode = EnvironmentsLoader.getEnvironmentAsString("ClientMode");
            // In mode 1000 the adapter stays installed but loadPlugins is not called, and the step
            // reports 0.
            if (String.valueOf(1000).equals(mode)) {
                threadRun(callback, 0, null);
                XulLog.d(TAG, "强制推送模式，不检查插件列表。");
            } else {
                PluginLoaderHelper.loadPlugins(new Callback() {
                    @Override
                    public void handleResult(int code, XulDataNode result) {
                        // -7 from loadPlugins is treated like 0: the refresh manager starts and
                        // the step reports 0. Any other non-zero code ends the chain with that
                        // code.
                        if (code != 0 && code != -7) {
                            threadRun(callback, code, null);
                        } else {
                            PluginRefreshManager.INSTANCE.startup();
                            threadRun(callback, 0, null);
                        }
                    }
                });
            }
        }
    }
}
