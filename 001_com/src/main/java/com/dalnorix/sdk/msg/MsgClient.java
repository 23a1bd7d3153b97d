/*
 * Base for a tag-routed message client: subclasses supply the transport (connect, cleanUp,
 * sendMsg(Message), readMsg), and this class runs the session on top of it. initClient sends a
 * begin-session message with a random client ID and the current tags. A worker thread then takes
 * the session ID from the first reply and keeps reading, passing ordinary messages to the
 * MsgCallback until a read returns null. Tags are kept in _tags: before a session they are only
 * stored, and after it each change is also sent as an update command. Outgoing messages carry a
 * Rule that selects receivers by tag.
 */
package com.dalnorix.sdk.msg;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;

public abstract class MsgClient extends RuleConstant {
    private static int FLAG_FEEDBACK = 0x200;
    private static int FLAG_RESEND = 0x400;
    private static int FLAG_INTERNAL = 0x800;
    private static int FLAG_NOTIFY = 0x1000;
    private static int FLAG_COMMAND = 0x2000;

    /**
     * Fixed IDs for internal control messages, each the Base64 text of a 16-byte array that
     * differs only in its last byte.
     */
    private static final String BEGIN_SESSION;
    private static final String END_SESSION;
    private static final String SYNC_MESSAGE;
    private static final String UPDATE_CLIENT;
    private static final String ERROR;
    private static final String REDIRECT;

    // internal messages
    static {
        Base64.Encoder b64 = Base64.getEncoder();
        BEGIN_SESSION = b64.encodeToString(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 1});
        END_SESSION = b64.encodeToString(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 2});
        SYNC_MESSAGE = b64.encodeToString(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 3});
        UPDATE_CLIENT = b64.encodeToString(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 4});
        ERROR = b64.encodeToString(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 5});
        REDIRECT = b64.encodeToString(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 6});
    }

    /**
     * Null until the first reply arrives and again after the connection is lost; volatile because
     * the worker thread writes it while other threads read it in addTags and createMessage.
     */
    protected volatile String _sessionId;
    protected String _id;
    protected HashMap<String, String> _tags = new HashMap<>();
    protected MsgCallback _callback;

    /**
     * Each call clears the session and draws a new client ID before sending the begin-session
     * message.
     */
    protected void initClient() {
        _sessionId = null;
        _id = initClientID();

        InternalMessage m = createMessage(BEGIN_SESSION);
        // Sends the tags gathered before the session, for example by addTags calls made while
        // _sessionId was null, along with the session request.
        m._tags = _tags;
        m._lastMsg = getLastMessageID();

        sendMsg(m);

        // Reading blocks, so it runs on its own thread and initClient returns right away.
        new Thread() {
            @Override
            public void run() {
                _workerRun();
            }
        }.start();
    }

    /**
     * The first message read is taken as the session reply, and null there means the session could
     * not be created. After that the loop runs while a session ID is set, and a null read ends it
     * as a lost connection.
     */
    private void _workerRun() {
        Message m = readMsg();
        if (m == null) {
            _onCreateSessionFailed();
            return;
        }

        _sessionId = m.getSessionId();
        _onConnectionEstablished();

        while (_isSessionReady()) {
            Message msg = readMsg();
            if (msg == null) {
                _onConnectionLost();
                // Clearing the ID also sends later addTags calls down the local-only branch.
                _sessionId = null;
                break;
            }
            _onMessageArrival(msg);
        }
    }

    private boolean _isSessionReady() {
        return _sessionId != null;
    }

    private void _onMessageArrival(Message msg) {
        String id = msg.getID();
        long from = msg.getCSeq();

        // Only messages whose ID lacks this prefix and whose CSeq is zero or negative reach the
        // callback; callback exceptions are printed so one failing handler does not stop the
        // reader loop.
        if (id.startsWith("AAAAAAAAAAAA") == false && from <= 0) {
            MsgCallback callback = _callback;
            if (callback != null) {
                try {
                    callback.onMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void _onConnectionEstablished() {
        try {
            MsgCallback callback = _callback;
            if (callback != null) {
                callback.onConnected();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports code -1 to onError, then cleans up the transport; exceptions from either step are
     * only printed.
     */
    private void _onCreateSessionFailed() {
        try {
            MsgCallback callback = _callback;
            if (callback != null) {
                try {
                    callback.onError(-1, "create session failed!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cleanUp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void _onConnectionLost() {
        try {
            MsgCallback callback = _callback;
            if (callback != null) {
                try {
                    callback.onDisconnected();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cleanUp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every message carries the current session ID and this client's ID as its source;
     * MessageClient compares getSrc with getID to skip its own messages.
     */
    private InternalMessage createMessage(String id) {
        InternalMessage m = new InternalMessage();
        m._sid = _sessionId;
        m._src = this._id;
        m._id = id;
        return m;
    }

    private InternalMessage createMessage() {
        return createMessage(null);
    }

    protected String getLastMessageID() {
        return null;
    }

    /**
     * 64 random bytes from a nanoTime-seeded Random are hashed with MD5, and the 16-byte digest is
     * Base64-encoded into a 24-character ID; returns null if the digest fails.
     */
    public String initClientID() {
        byte[] rawId = new byte[64];

        Random rand = new Random();
        rand.setSeed(System.nanoTime());
        rand.nextBytes(rawId);

        String id = null;
        try {
            MessageDigest dig = MessageDigest.getInstance("MD5");
            dig.update(rawId);

            id = Base64.getEncoder().encodeToString(dig.digest());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return id;
    }

    public abstract boolean connect(String host, int port);

    protected abstract void cleanUp();

    public boolean sendMsg(String msg) {
        return false;
    }

    public boolean sendMsg(String msg, Rule dispatchRule) {
        InternalMessage m = createMessage();
        m._body = msg;
        m._rules = dispatchRule;

        return sendMsg(m);
    }

    /**
     * Addresses the reply only to the client whose ID matches the original message's source.
     */
    public boolean replyMsg(String msg, Message srcMsg) {
        InternalMessage m = createMessage();
        m._body = msg;
        m._rules = R(TAG_SRC_ID, srcMsg.getSrc());

        return sendMsg(m);
    }

    public boolean addTag(String tag, String val) {
        return addTags(tag, val);
    }

    public boolean removeTag(String tag) {
        return addTags(tag, null);
    }

    /**
     * Arguments alternate key and value: a trailing key without a value is ignored, as are null or
     * empty keys, and a null value removes the key. With a session, only keys that actually
     * changed go into the UPDATE_CLIENT command addressed to this client's own ID. Example: with
     * _tags {a=1}, addTags("a","1","b","2") sends {b=2}. Always returns true.
     */
    public boolean addTags(String... kvPairs) {
        if (_isSessionReady()) {
            InternalMessage m = createMessage(UPDATE_CLIENT);
            m._flags = FLAG_COMMAND;
            m._tags = new HashMap<>();
            m._rules = R(TAG_SRC_ID, getID());

            HashMap<String, String> updatedTags = m._tags;

            for (int i = 0, l = kvPairs.length; i < l - 1; i += 2) {
                String k = kvPairs[i];
                String v = kvPairs[i + 1];

                if (k == null || k.isEmpty()) continue;
                if (null == v) {
                    if (_tags.remove(k) != null) {
                        updatedTags.put(k, v);
                    }
                } else if (!v.equals(_tags.put(k, v))) {
                    updatedTags.put(k, v);
                }
            }
            sendMsg(m);
        } else {
            for (int i = 0, l = kvPairs.length; i < l - 1; i += 2) {
                String k = kvPairs[i];
                String v = kvPairs[i + 1];

                if (k == null || k.isEmpty()) continue;
                if (null == v) {
                    _tags.remove(k);
                } else {
                    _tags.put(k, v);
                }
            }
        }

        return true;
    }

    public String getSessionID() {
        return _sessionId;
    }

    public String getID() {
        return _id;
    }

    public String getTag(String key) {
        return _tags.get(key);
    }

    public void setMessageHandler(MsgCallback msgCallback) {
        _callback = msgCallback;
    }

    public abstract boolean sendMsg(Message m);

    public abstract Message readMsg();

    public static Rule R(String tag, int comp, String value) {
        return Rule.Build(tag, comp, value);
    }

    public static Rule R(String tag, String val) {
        return Rule.Build(tag, val);
    }

    public static Rule R(String targets) {
        return Rule.Build(targets);
    }

    /**
     * Called on the worker thread; MsgClient ignores the int results.
     */
    interface MsgCallback {
        int onConnected();

        int onDisconnected();

        int onMessage(Message msg);

        int onTagsChanged(HashMap<String, String> tags);

        int onError(int code, String msg);
    }

}
