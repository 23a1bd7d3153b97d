package com.dalnorix.sdk.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * MsgClient over one TCP connection. Wire format: each message is one JSON object on one line
 * (UTF-8, ended by '\n'). Keys, left out when null:
 * <ul>
 * <li>"id": message id. Control messages use MsgClient's reserved ids ("AAAAAAAAAAAAAAAAAAAAAQ=="
 * begin session, "AAAAAAAAAAAAAAAAAAAABA==" update client). A message the server delivers gets an
 * id of the server's that does not begin with "AAAAAAAAAAAA".</li>
 * <li>"sid": session id, given by the server's answer to begin session.</li>
 * <li>"src": id of the sending client; "server" for what the server sends of its own.</li>
 * <li>"cseq": from the client, its sequence number 1, 2, 3...; from the server, the cseq of the
 * request it answers, or 0 for a delivered message (only those reach the callback).</li>
 * <li>"body": the payload, Base64 of the JSON {type, subType, content, currentTimeMillis}.</li>
 * <li>"flags": int bits; 0x2000 marks a command (update client).</li>
 * <li>"tags": {name: value}; a null value removes the tag.</li>
 * <li>"lastMsg": id of the last message received.</li>
 * <li>"rules": who gets a message: {"tag", "value", "flags", "mode", "sub": [rules]}. Mode "A"
 * (all of sub) or "O" (any of sub); a leaf with tag "*" matches every client, "@0" the client id,
 * "@1" the session id, any other tag the client's tag of that name; the value must be equal.</li>
 * </ul>
 * Exchange: the client sends begin session {id, src, cseq, tags, lastMsg}; the server answers
 * {id, sid, cseq}, which opens the session. Update client {id, sid, src, cseq, flags, tags (the
 * changed ones), rules} and a message {sid, src, cseq, body, rules} get no answer; the server
 * delivers a message to every session whose client matches its rules as {id, sid, src, cseq: 0,
 * body}. Closing the connection ends the session.
 */
public class JSONMsgClient extends MsgClient {
    private Socket _socket;
    private BufferedReader _reader;
    private Writer _writer;
    private long _cseq;

    /**
     * Opens the connection, then starts the session (begin session and the reader thread).
     */
    @Override
    public boolean connect(String host, int port) {
        try {
            Socket socket = new Socket(host, port);
            _reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            _writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            _socket = socket;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        initClient();
        return true;
    }

    /**
     * Closes the connection; a blocked readMsg then returns null.
     */
    @Override
    protected void cleanUp() {
        Socket socket = _socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized boolean sendMsg(Message m) {
        if (_writer == null) {
            return false;
        }
        JSONObject json = new JSONObject(true);
        put(json, "id", m._id);
        put(json, "sid", m._sid);
        put(json, "src", m._src);
        json.put("cseq", ++_cseq);
        put(json, "body", m._body);
        if (m instanceof InternalMessage) {
            InternalMessage im = (InternalMessage) m;
            if (im._flags != 0) {
                json.put("flags", im._flags);
            }
            put(json, "tags", im._tags);
            put(json, "lastMsg", im._lastMsg);
            put(json, "rules", toJson(im._rules));
        }
        try {
            _writer.write(JSON.toJSONString(json, SerializerFeature.WriteMapNullValue) + "\n");
            _writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks for the next line; null once the connection is closed or broken.
     */
    @Override
    public Message readMsg() {
        try {
            String line = _reader.readLine();
            if (line == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(line);
            Message m = new Message();
            m._id = json.getString("id");
            m._sid = json.getString("sid");
            m._src = json.getString("src");
            m._cseq = json.getLongValue("cseq");
            m._body = json.getString("body");
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject toJson(Rule r) {
        if (r == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        put(json, "tag", r._tag);
        put(json, "value", r._value);
        if (r._flags != 0) {
            json.put("flags", r._flags);
        }
        put(json, "mode", r._mode);
        if (r._sub != null) {
            JSONArray sub = new JSONArray();
            for (Rule s = r._sub; s != null; s = s._next) {
                sub.add(toJson(s));
            }
            json.put("sub", sub);
        }
        return json;
    }

    /**
     * Keys with a null value are left out; only a null tag value is written, as it removes the tag.
     */
    private static void put(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
