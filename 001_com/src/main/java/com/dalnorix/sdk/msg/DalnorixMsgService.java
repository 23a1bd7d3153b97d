/*
 * Keeps one connection to the message server and dispatches what arrives on it as system messages.
 * startUp queues connectMessageServer on a single-thread executor. That task reads the host and
 * port, builds a MessageClient with the current tags, then blocks in checkMessageService, polling
 * the shared state every five seconds until a disconnect or connect error. It then queues a reset
 * to STATE_READY and a new startUp unless shutdown was called. Login and logout events toggle
 * userOffline, which gates delivery, and login also loads the user tags sent to the client. A
 * debug HTTP handler can send test messages or clean up the client.
 */
package com.dalnorix.sdk.msg;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dalnorix.evs.entity.ProviderCacheManager;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.sdk.msg.dispatch.FastJsonSystemMessage;
import com.dalnorix.sdk.msg.dispatch.MessageDispatcher;
import com.dalnorix.sdk.msg.dispatch.MessageObserver;
import com.dalnorix.sdk.msg.dispatch.SystemMessage;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugMonitor;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public enum DalnorixMsgService {
    INSTANCE;

    /**
     * Host and port are overwritten from persistent storage on each connect attempt; 12365 is the
     * fallback passed to tryParseInt for the stored port.
     */
    public static String MESSAGE_SERVER_HOST;
    public static int PORT = 12365;
    private final static String TAG = "DalnorixMsgService";
    /**
     * Connection state codes kept in state: only STATE_READY lets startUp begin, and
     * checkMessageService restarts on STATE_DISCONNECTED or STATE_CONNECT_ERROR.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_START = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTED = 4;
    private static final int STATE_CONNECT_ERROR = 5;
    /**
     * Attribute names looked up in the user tags data; each one becomes a client tag key, mapped
     * to null when the data has no matching child.
     */
    private static final String[] tags = {"userId", "enterpriseId", "domainId"};

    private MessageClient client;
    /**
     * Read and written from several threads (the executor, client callbacks, sendMessage), so it
     * is an AtomicInteger rather than a plain int.
     */
    private AtomicInteger state = new AtomicInteger();
    /**
     * Monitor for the five-second timed wait in checkMessageService.
     */
    private Object waitLock = new Object();
    /**
     * Latest user tag values; guarded by synchronizing on the map itself, and copied before
     * sending so the lock is not held during the client call.
     */
    private Map<String, String> clientTags = new HashMap<>();
    /**
     * Starts true, so incoming messages are dropped until a login event arrives.
     */
    private boolean userOffline = true;
    private boolean tagUpdated = false;
    /**
     * Set by shutdown() and cleared by startUp(); the retry task on the executor thread reads it,
     * hence volatile.
     */
    private volatile boolean shutdown = false;
    private final MessageObserver messageObserver;
    private final ExecutorService msgService;
    /**
     * Non-null once a debug monitor was found and the command handler registered; later
     * registerDebugHelper calls then do nothing.
     */
    private static XulDebugMonitor _dbgMonitor;

    DalnorixMsgService() {
        registerDebugHelper();

        // Registering with XulMessageCenter lets the @XulSubscriber methods below receive login
        // and logout events.
        XulMessageCenter.getDefault().register(this);
        state.set(STATE_READY);
        // Any system message delivered to this observer triggers a fresh tag query; the message
        // content itself is ignored.
        messageObserver = new MessageObserver(2) {

            @Override
            protected void onMessage(SystemMessage message) {
                XulLog.d(TAG, "收到更新客户端标签的消息");
                initClientTags();
            }
        };
        MessageDispatcher.addMessageObserver(messageObserver);
        // One named worker thread: connecting, monitoring and scheduling the retry all run on it
        // in order, so two connect attempts from startUp never overlap.
        msgService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Evs Message Service");
            }
        });
    }

    private void onMessageServerDisconnected(MessageClient client) {
        XulLog.e(TAG, "message server disconnected .");
        // checkMessageService sees this state on its next poll and schedules a reconnect.
        state.set(STATE_DISCONNECTED);
    }

    private void onMessageServerConnected(MessageClient client) {
        XulLog.d(TAG, "message server connected success .");
        // sendMessage refuses to send unless the state is exactly this value.
        state.set(STATE_CONNECTED);
    }

    private void onNewMessage(String message) {
        // Messages arriving while no user is logged in are dropped, not queued.
        if (userOffline) {
            // 用户离线，不处理消息
            XulLog.e(TAG, "用户离线，不处理消息");
        } else {
            XulLog.d(TAG, "new message :" + message);
            try {
                // The body is Base64 text wrapping JSON; a decode or parse failure is printed and
                // the message is dropped.
                byte[] decodeMessage = android.util.Base64.decode(message, android.util.Base64.NO_WRAP);
                FastJsonSystemMessage systemMessage = JSON.parseObject(decodeMessage, FastJsonSystemMessage.class);
                MessageDispatcher.dispatch(systemMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onTagsChanged(HashMap<String, String> tags) {
        XulLog.d(TAG, "my tags has changed.");
    }

    private void onError(int code, String msg) {
        XulLog.e(TAG, String.format("catch a error, code is %s and msg is %s", code, msg));
        // Any client error, including the -1 "create session failed" report from MsgClient, moves
        // to STATE_DISCONNECTED so the monitor loop reconnects.
        state.set(STATE_DISCONNECTED);
    }

    /**
     * Merges the new values into clientTags on a short-lived background thread, then sends the
     * whole merged set through addTags; a key mapped to null is passed on as null, which
     * MsgClient.addTags treats as a removal.
     */
    private void updateClientTags(final Map<String, String> tags) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (clientTags) {
                    for (Map.Entry<String, String> entry : tags.entrySet()) {
                        clientTags.put(entry.getKey(), entry.getValue());
                    }
                }
                addTags(client);
            }
        });
        // shutdown lets the submitted task finish and then ends that thread.
        executor.shutdown();
    }

    public void startUp() {
        // Clearing the flag first re-enables automatic retries after an earlier shutdown.
        shutdown = false;
        // Only a start from STATE_READY proceeds; repeated calls while a connection is running are
        // ignored because the state is then START or later.
        if (canStart()) {
            state.set(STATE_START);
            msgService.execute(new Runnable() {
                @Override
                public void run() {
                    connectMessageServer();
                }
            });
        }
    }

    private boolean canStart() {
        return state.get() == STATE_READY;
    }

    private void connectMessageServer() {
        MESSAGE_SERVER_HOST = ProviderCacheManager.loadPersistentString("dalnorix.msg.host");
        // Example: stored port text that is not a number gives 12365.
        PORT = XulUtils.tryParseInt(ProviderCacheManager.loadPersistentString("dalnorix.msg.port"), 12365);
        state.set(STATE_CONNECTING);
        // Any previous client is cleaned up before being replaced, so only the newest one stays
        // referenced.
        if (client != null) {
            client.cleanUp();
        }
        client = new MessageClient();
        // The new client has no session yet, so MsgClient.addTags only stores the tags locally;
        // they go out with the begin-session message.
        addTags(client);
        boolean connect = client.connect(MESSAGE_SERVER_HOST, PORT);
        // A failed connect, including an empty host, is recorded here; the monitor loop sees it on
        // its first poll about five seconds later and schedules a retry.
        if (!connect) {
            state.set(STATE_CONNECT_ERROR);
        }
        // Blocks this executor thread until the connection fails, so the queued retry can only run
        // after this task returns.
        checkMessageService();
    }

    private void checkMessageService() {
        // Wakes every five seconds to check the state; an interrupt is printed and the loop just
        // continues.
        while (true) {
            synchronized (waitLock) {
                try {
                    waitLock.wait(5000);
                    int state = this.state.get();
                    if (state == STATE_DISCONNECTED || state == STATE_CONNECT_ERROR) {
                        XulLog.e(TAG, "message service error , start retry...");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Queued rather than called directly so the reset and the next startUp run as a new task
        // after this one has finished.
        msgService.execute(new Runnable() {
            @Override
            public void run() {
                // canStart requires STATE_READY, so without this reset the following startUp would
                // do nothing.
                state.set(STATE_READY);
                // After shutdown the loop ends here; a later startUp connects again.
                if (!shutdown) {
                    startUp();
                }
            }
        });
    }

    /**
     * Sends all current tags in one call as alternating key/value strings, led by the fixed
     * "#Role"/"user" pair. Example: two stored tags give an array of 6: "#Role", "user", k1, v1,
     * k2, v2.
     */
    private void addTags(MessageClient client) {
        if (client != null) {
            Map<String, String> tags;
            synchronized (clientTags) {
                // Copies under the lock so other threads can update the map while the client call
                // runs.
                tags = new HashMap<>(clientTags);
            }
            String[] params = new String[tags.size() * 2 + 2];
            int index = 0;
            params[index++] = "#Role";
            params[index++] = "user";
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                if (params.length == index) {
                    break;
                }
                params[index++] = entry.getKey();
                params[index++] = entry.getValue();
            }
            client.addTags(params);
        }
    }

    private void initClientTags() {
        // Stays false until the query result arrives, and is set true only when the provider
        // returns data.
        tagUpdated = false;
        // Asynchronous query; the callback parses the result and pushes the tags to the client.
        XulDataService.obtainDataService()
                .query("com.dalnorix.evs.provider.UserTagsProvider")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        super.onResult(clause, code, data);
                        if (data != null) {
                            handleTagsData(data);
                            tagUpdated = true;
                        }
                    }
                });
    }

    /**
     * Builds exactly one entry per name in tags; data without children changes nothing. Example:
     * children userId=7 and domainId=3 give {userId=7, enterpriseId=null, domainId=3}, and the
     * null removes enterpriseId from the client's tags.
     */
    private void handleTagsData(XulDataNode data) {
        if (data != null && data.hasChild()) {
            Map<String, String> result = new HashMap<>();
            for (String tag : tags) {
                // For each tag name, the first child whose name attribute matches wins.
                for (XulDataNode child = data.getFirstChild(); child != null; child = child.getNext()) {
                    String name = child.getAttributeValue("name");
                    if (StringUtils.equals(name, tag)) {
                        result.put(tag, child.getValue());
                        break;
                    }
                }
                if (!result.containsKey(tag)) {
                    result.put(tag, null);
                }
            }
            updateClientTags(result);
        }
    }

    @XulSubscriber(tag = 32769)
    public void onUserLogin(Object object) {
        initClientTags();
        userOffline = false;
    }

    @XulSubscriber(tag = 32770)
    public void onUserLogout(Object object) {
        userOffline = true;
    }

    private boolean canDispatchMessage() {
        return !userOffline && tagUpdated;
    }

    /**
     * Adapts MsgClient callbacks to the service's handlers; the constructor registers the client
     * as its own callback, so a new client reports to this service from the start. The 0 results
     * are discarded by MsgClient.
     */
    private class MessageClient extends JSONMsgClient implements MsgClient.MsgCallback {

        MessageClient() {
            setMessageHandler(this);
        }

        @Override
        public boolean connect(String host, int port) {
            XulLog.d(TAG, "Start connect message server.");
            // An empty or null host fails at once without calling the transport, which leads to
            // STATE_CONNECT_ERROR.
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            return super.connect(host, port);
        }

        @Override
        public int onConnected() {
            onMessageServerConnected(this);
            return 0;
        }

        @Override
        public int onDisconnected() {
            onMessageServerDisconnected(this);
            return 0;
        }

        @Override
        public int onMessage(Message message) {
            if (message != null && StringUtils.isNotEmpty(message.getBody())) {
                // MsgClient stamps its own ID as the source of everything it sends, so a match
                // here means this client sent the message and it is skipped.
                if (this.getID().equals(message.getSrc())) {
                    return 0;
                }
                onNewMessage(message.getBody());
            }
            return 0;
        }

        @Override
        public int onTagsChanged(HashMap<String, String> hashMap) {
            DalnorixMsgService.this.onTagsChanged(hashMap);
            return 0;
        }

        @Override
        public int onError(int code, String msg) {
            DalnorixMsgService.this.onError(code, msg);
            return 0;
        }
    }

    /**
     * Marks shutdown on INSTANCE and cleans up its client; the monitor loop keeps polling until it
     * sees a disconnect or error state, and the flag then stops the retry.
     */
    public void shutdown() {
        DalnorixMsgService meta = DalnorixMsgService.INSTANCE;
        MessageClient client = meta.client;
        meta.shutdown = true;
        if (client != null) {
            client.cleanUp();
        }
    }

    /**
     * Returns a status string rather than throwing, so the debug handler can echo it. With no tags
     * the rule targets everyone with ALL; otherwise the entries are combined with and().
     */
    public String sendMessage(String msg, Map<String, String> tags) {
        if (client == null) {
            return "Client is null.";
        }
        if (INSTANCE.state.get() != STATE_CONNECTED) {
            return "Client is not connected.";
        }
        Rule rule = null;
        if (tags == null || tags.isEmpty()) {
            rule = MessageClient.R(RuleConstant.ALL);
        } else {
            for (Map.Entry<String, String> item : tags.entrySet()) {
                if (rule == null) {
                    // Example: {userId=7, domainId=3} gives R of one entry, then and() of the
                    // other, producing an AND node over both leaves; HashMap iteration order
                    // decides which comes first.
                    rule = MessageClient.R(item.getKey(), item.getValue());
                } else {
                    rule = rule.and(item.getKey(), item.getValue());
                }
            }
        }
        MessageClient client = INSTANCE.client;
        if (client != null && INSTANCE.state.get() == STATE_CONNECTED) {
            // getBytes uses the platform default charset; the Base64 body matches what
            // onNewMessage decodes on receipt.
            String msgStr = android.util.Base64.encodeToString(msg.getBytes(), android.util.Base64.NO_WRAP);
            client.sendMsg(msgStr, rule);
            return "Send message success.";
        }
        return "Error.";
    }

    public static void registerDebugHelper() {
        // If no monitor is available yet, nothing is registered and a later call tries again.
        if (_dbgMonitor == null) {
            _dbgMonitor = XulDebugServer.getMonitor();
            if (_dbgMonitor != null) {
                XulDebugServer.registerCommandHandler(new DebugCommandHandler());
            }
        }
    }

    /**
     * Handles debug HTTP commands: "/api/send-message/..." sends a test message, and
     * "/api/restart-message-client" cleans up the current client; any other URL yields a null
     * response.
     */
    private static class DebugCommandHandler implements IXulDebugCommandHandler {
        XulHttpServer.XulHttpServerHandler _serverHandler;

        @Override
        public XulHttpServer.XulHttpServerResponse execCommand(String url,
                                                               XulHttpServer.XulHttpServerHandler xulHttpServerHandler,
                                                               XulHttpServer.XulHttpServerRequest xulHttpServerRequest) {
            _serverHandler = xulHttpServerHandler;
            XulHttpServer.XulHttpServerResponse res = _serverHandler.getResponse(xulHttpServerRequest);

            if (url.startsWith("/api/send-message")) {
                sendMessage(url, res);
            } else if (url.startsWith("/api/restart-message-client")) {
                MessageClient client = DalnorixMsgService.INSTANCE.client;
                if (client != null) {
                    client.cleanUp();
                }
                res.addHeader("Content-Type", "text/xml").writeBody("<result result=\"OK\"/>");
            } else {
                res = null;
            }

            return res;
        }

        /**
         * Expects /api/send-message/<msg>/[k1,v1,k2,v2] after URL decoding. Example:
         * .../hello/["userId","7"] sends "hello" with tags {userId=7}, because double quotes are
         * stripped from keys and values.
         */
        private boolean sendMessage(String url, XulHttpServer.XulHttpServerResponse res) {
            String param = url.replace("/api/send-message/", "");
            try {
                param = URLDecoder.decode(param, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                res.addHeader("Content-Type", "text/xml").writeBody("<result result=\"encoding error\"/>");
                return false;
            }
            // Splitting on "/" after decoding means a message or tag list containing "/" is cut at
            // that point.
            String[] parts = param.split("/");
            if (parts != null && parts.length > 0) {
                String msg = parts[0];
                Map<String, String> tags = new HashMap<>();
                if (parts.length > 1) {
                    String tagStr = parts[1];
                    if (!tagStr.startsWith("[") || !tagStr.endsWith("]")) {
                        res.addHeader("Content-Type", "text/xml").writeBody("<result result=\"tags error\"/>");
                        return false;
                    }
                    tagStr = tagStr.replace("[", "").replace("]", "");
                    String[] tagsArr = tagStr.split(",");
                    // An odd count means a key without a value and is rejected; "[]" splits into
                    // one empty string and is rejected too.
                    if (tagsArr == null || tagsArr.length % 2 != 0) {
                        res.addHeader("Content-Type", "text/xml").writeBody("<result result=\"tags error\"/>");
                        return false;
                    }
                    for (int i = 0; i < tagsArr.length; i += 2) {
                        String key = tagsArr[i];
                        String value = tagsArr[i + 1];
                        key = key.replace("\"", "");
                        value = value.replace("\"", "");
                        tags.put(key, value);
                    }
                }
                String result = DalnorixMsgService.INSTANCE.sendMessage(msg, tags);
                res.addHeader("Content-Type", "text/xml").writeBody("<result result=\"" + result + "\"/>");
                return true;
            }
            return false;
        }
    }
}
