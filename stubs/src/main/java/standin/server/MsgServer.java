// Stand-in for the push-message server: listens on 127.0.0.1:<port> and speaks the app's own wire
// format (JSONMsgClient): one JSON object per line. It answers begin
// session with a new session id, keeps each client's id and tags (from begin session and update
// client), delivers a client's message to every session whose client matches the message's rules,
// and broadcasts messages of its own to every client with an open session.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgServer {
    private static final String BEGIN_SESSION = "AAAAAAAAAAAAAAAAAAAAAQ==";
    private static final String UPDATE_CLIENT = "AAAAAAAAAAAAAAAAAAAABA==";

    private final int port;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    private static class Client {
        final Socket socket;
        final Writer writer;
        final Map<String, String> tags = new LinkedHashMap<>();
        String id;
        volatile String sid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    public MsgServer(int port) {
        this.port = port;
    }

    /**
     * Binds the port, then accepts connections on a daemon thread.
     */
    public void start() {
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Client client = new Client(serverSocket.accept());
                    clients.add(client);
                    Thread reader = new Thread(() -> serve(client), "msg-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "msg-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Client client : clients) {
            close(client);
        }
    }

    /**
     * One line per connected client: address, client id, session id and tags.
     */
    public List<String> describeClients() {
        List<String> result = new ArrayList<>();
        for (Client c : clients) {
            synchronized (c.tags) {
                result.add(c.socket.getRemoteSocketAddress() + " id=" + c.id + " sid=" + c.sid + " tags=" + c.tags);
            }
        }
        return result;
    }

    /**
     * Sends the body {type, subType, content, currentTimeMillis} (JSON, then Base64) to every client
     * with an open session; returns how many got it.
     */
    public int broadcast(int type, String subType, String content) {
        JSONObject message = new JSONObject(true);
        message.put("type", String.valueOf(type));
        message.put("subType", subType);
        message.put("content", content);
        message.put("currentTimeMillis", String.valueOf(System.currentTimeMillis()));
        String body = Base64.getEncoder().encodeToString(message.toJSONString().getBytes(StandardCharsets.UTF_8));
        int sent = 0;
        for (Client c : clients) {
            if (c.sid != null && deliver(c, "server", body)) {
                sent++;
            }
        }
        return sent;
    }

    private void serve(Client c) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject msg = JSON.parseObject(line);
                String id = msg.getString("id");
                if (BEGIN_SESSION.equals(id)) {
                    c.id = msg.getString("src");
                    updateTags(c, msg.getJSONObject("tags"));
                    c.sid = UUID.randomUUID().toString();
                    JSONObject answer = new JSONObject(true);
                    answer.put("id", BEGIN_SESSION);
                    answer.put("sid", c.sid);
                    answer.put("cseq", msg.getLongValue("cseq"));
                    send(c, answer);
                } else if (UPDATE_CLIENT.equals(id)) {
                    updateTags(c, msg.getJSONObject("tags"));
                } else if (msg.getString("body") != null) {
                    for (Client to : clients) {
                        if (to.sid != null && matches(msg.getJSONObject("rules"), to)) {
                            deliver(to, c.id, msg.getString("body"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // connection closed or a line that is not JSON: the session ends
        }
        close(c);
    }

    /**
     * A null value removes the tag.
     */
    private static void updateTags(Client c, JSONObject tags) {
        if (tags == null) {
            return;
        }
        synchronized (c.tags) {
            for (String key : tags.keySet()) {
                String value = tags.getString(key);
                if (value == null) {
                    c.tags.remove(key);
                } else {
                    c.tags.put(key, value);
                }
            }
        }
    }

    /**
     * Mode "A": all of sub, "O": any of sub. A leaf: tag "*" matches all, "@0" compares the client
     * id, "@1" the session id, any other tag the client's tag; the value must be equal.
     */
    private static boolean matches(JSONObject rule, Client c) {
        if (rule == null) {
            return false;
        }
        String mode = rule.getString("mode");
        JSONArray sub = rule.getJSONArray("sub");
        if ("A".equals(mode) || "O".equals(mode)) {
            boolean all = "A".equals(mode);
            for (int i = 0; i < sub.size(); i++) {
                if (matches(sub.getJSONObject(i), c) != all) {
                    return !all;
                }
            }
            return all;
        }
        String tag = rule.getString("tag");
        if ("*".equals(tag)) {
            return true;
        }
        String value;
        if ("@0".equals(tag)) {
            value = c.id;
        } else if ("@1".equals(tag)) {
            value = c.sid;
        } else {
            synchronized (c.tags) {
                value = c.tags.get(tag);
            }
        }
        return value != null && value.equals(rule.getString("value"));
    }

    private boolean deliver(Client to, String src, String body) {
        JSONObject msg = new JSONObject(true);
        msg.put("id", UUID.randomUUID().toString());
        msg.put("sid", to.sid);
        msg.put("src", src);
        msg.put("cseq", 0);
        msg.put("body", body);
        return send(to, msg);
    }

    private boolean send(Client c, JSONObject msg) {
        synchronized (c.writer) {
            try {
                c.writer.write(msg.toJSONString() + "\n");
                c.writer.flush();
                return true;
            } catch (IOException e) {
                close(c);
                return false;
            }
        }
    }

    private void close(Client c) {
        clients.remove(c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }
}
