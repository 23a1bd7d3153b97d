// Stand-in for every outside server the app talks to, all on 127.0.0.1: the boot server (n1_a_1, whose URL is
// the app's N1AUrl) and the OTT/portal APIs it points to (OttApis), the report server (n603_a_1..8.php) and the
// log-upload server (logstash), both recorded (Records), the push-message server (MsgServer), and the file
// server for images, videos (with Range), plugin jars and APKs, all computed from the data folder (DataFolder).
// Settings (system properties): standin.port (HTTP, 18080), standin.msgPort (push messages, 12365),
// standin.data (data folder, default stubs/server-data), standin.records (records folder, default a new folder
// under the system temp dir). Console and /standin/ control calls: see help().
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {
    private static final Pattern REPORT = Pattern.compile(".*/(n603_a_[1-8])\\.php");
    private static final AtomicLong SENT = new AtomicLong();

    private final int httpPort;
    private final int msgPort;
    private final DataFolder data;
    private final Records records;
    private final OttApis apis;
    private HttpServer http;
    private ExecutorService pool;
    private MsgServer msg;

    private StandInServer(File dataDir, int httpPort, int msgPort, File recordsDir) {
        this.httpPort = httpPort;
        this.msgPort = msgPort;
        this.data = new DataFolder(dataDir, httpPort);
        this.records = new Records(recordsDir);
        this.apis = new OttApis(data, msgPort, records);
    }

    /** Starts the HTTP server and the push-message server; records go to standin.records or a new temp folder. */
    public static StandInServer start(File dataDir, int httpPort, int msgPort) {
        String r = System.getProperty("standin.records");
        File recordsDir = r != null ? new File(r) : new File(System.getProperty("java.io.tmpdir"), "standin-records/"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + httpPort + "-" + ProcessHandle.current().pid());
        StandInServer s = new StandInServer(dataDir, httpPort, msgPort, recordsDir);
        s.startServers();
        return s;
    }

    private synchronized void startServers() {
        if (http != null) {
            return;
        }
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + httpPort, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        msg = new MsgServer(msgPort);
        msg.start();
        if (!data.dir.isDirectory()) {
            System.out.println("standin: no data folder at " + data.dir + " (set standin.data): every list is empty");
        }
        System.out.println("standin: serving http://127.0.0.1:" + httpPort + " (n1_a_1 at /api/n1_a_1), push messages on 127.0.0.1:"
                + msgPort + "; data " + data.dir + ", records " + records.dir);
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            msg.stop();
            http = null;
            System.out.println("standin: stopped");
        }
    }

    /** One console line (the launcher hands on the lines it does not know). */
    public void console(String line) {
        String[] w = line.trim().split("\\s+", 3);
        try {
            switch (w[0]) {
                case "msg":
                    int sent = msg.broadcast(Integer.parseInt(w[1]), "0", w.length > 2 ? w[2] : "");
                    System.out.println("standin: message type " + w[1] + " sent to " + sent + " client(s)");
                    break;
                case "clients":
                    System.out.println("standin: " + msg.describeClients().size() + " client(s)");
                    msg.describeClients().forEach(c -> System.out.println("  " + c));
                    break;
                case "scan":
                    System.out.println("standin: " + apis.scan(w.length > 1 ? w[1] : null, w.length > 2 ? w[2] : null));
                    break;
                case "kick":
                    System.out.println("standin: ended " + apis.kick(w[1]) + " session(s) of " + w[1]);
                    break;
                case "records":
                    System.out.println("standin: " + (w.length > 1 ? records.read(w[1]).toJSONString() : records.counts() + " in " + records.dir));
                    break;
                case "stop":
                    stop();
                    break;
                case "start":
                    startServers();
                    break;
                case "help":
                case "":
                    System.out.println(help());
                    break;
                default:
                    System.out.println("standin: unknown command '" + w[0] + "'\n" + help());
            }
        } catch (Exception e) {
            System.out.println("standin: " + w[0] + " failed: " + e + "\n" + help());
        }
    }

    static String help() {
        return "standin commands:\n"
                + "  msg <type> [content]   push a message to every connected client (1 schedule, 2 tags, 3 push items)\n"
                + "  clients                the connected push-message clients and their tags\n"
                + "  scan [code] [user]     a phone confirms a QR login code (default: the latest one, the first user)\n"
                + "  kick <user>            end the user's sessions: the app is told it signed in elsewhere\n"
                + "  records [kind]         what was recorded (report, log upload, traffic, terminal, api)\n"
                + "  stop | start           stop or start the servers\n"
                + "HTTP control: /standin/msg?type=&content=, /standin/clients, /standin/qr?code=&user=,\n"
                + "  /standin/pay?order=<order or state id> (the only way an order becomes paid), /standin/kick?user=,\n"
                + "  /standin/records, /standin/records/<kind>";
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Matcher report = REPORT.matcher(path);
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5).split("/")[0]);
            } else if (report.matches()) {
                OttApis.Req r = request(ex, report.group(1));
                records.add(report.group(1), body(r));
                json(ex, 200, OttApis.ok(null));
            } else if (path.startsWith("/logstash")) {
                OttApis.Req r = request(ex, "logstash");
                records.add("logstash", body(r));
                json(ex, 200, OttApis.obj("status", "success"));
            } else if (path.startsWith("/files/")) {
                file(ex, URLDecoder.decode(path.substring(7), "UTF-8"));
            } else if (path.startsWith("/qr/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", qrPng(path.substring(4, path.length() - 4)));
            } else if (path.startsWith("/standin/")) {
                control(ex, path.substring(9), request(ex, "standin"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, OttApis.err("-1", e.toString()));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name) throws Exception {
        OttApis.Req r = request(ex, name);
        JSONObject entry = OttApis.obj("api", name, "method", r.method);
        entry.putAll(body(r));
        records.add("api", entry);
        Object reply = apis.call(r);
        if (reply instanceof OttApis.Reply) {
            OttApis.Reply x = (OttApis.Reply) reply;
            send(ex, x.status, x.type, x.body);
        } else {
            json(ex, 200, (JSONObject) reply);
        }
    }

    /** What a request brought, for the records: query, form or multipart fields, saved files, JSON or text body. */
    private static JSONObject body(OttApis.Req r) {
        JSONObject e = OttApis.obj("query", r.q);
        if (!r.fields.isEmpty() || !r.files.isEmpty()) {
            e.put("fields", r.fields);
            e.put("files", r.files);
        } else if (r.body.length > 0) {
            String text = new String(r.body, StandardCharsets.UTF_8);
            try {
                e.put("body", JSON.parse(text));
            } catch (Exception notJson) {
                e.put("body", text);
            }
        }
        return e;
    }

    private OttApis.Req request(HttpExchange ex, String name) throws IOException {
        OttApis.Req r = new OttApis.Req();
        r.api = name;
        r.method = ex.getRequestMethod();
        r.body = ex.getRequestBody().readAllBytes();
        parseQuery(ex.getRequestURI().getRawQuery(), r.q);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(r.body, StandardCharsets.UTF_8), r.q);
        } else if (type.startsWith("multipart/form-data")) {
            multipart(r, ex.getRequestHeaders().getFirst("Content-Type"));
        }
        return r;
    }

    /** k=v pairs; the first non-empty value of a key wins. Values the app did not encode are kept as sent. */
    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty() && (into.get(k) == null || into.get(k).isEmpty())) {
                into.put(k, v);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void multipart(OttApis.Req r, String contentType) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(b, delim, start);
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String field = name.find() ? name.group(1) : "";
            if (file.find()) {
                File saved = records.save(r.api, file.group(1).isEmpty() ? field : file.group(1), content);
                r.files.add(OttApis.obj("field", field, "name", file.group(1), "size", content.length, "saved", saved.getPath()));
            } else {
                r.fields.put(field, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A file of the data folder, whole or the byte range asked for. */
    private void file(HttpExchange ex, String rel) throws IOException {
        File root = data.dir.getCanonicalFile();
        File f = new File(root, rel).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
            send(ex, 404, "text/plain", ("no such file: " + rel).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        boolean partial = m != null && m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
        }
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : count == 0 ? -1 : count);
        if (head || count == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count(ex, n);
                count -= n;
            }
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "jar": return "application/java-archive";
            case "apk": return "application/vnd.android.package-archive";
            case "json": return "application/json;charset=UTF-8";
            case "xml": return "text/xml;charset=UTF-8";
            case "html": return "text/html;charset=UTF-8";
            case "txt": return "text/plain;charset=UTF-8";
            default: return "application/octet-stream";
        }
    }

    /** A QR-like picture (PNG, grey) of a login or payment code: finder squares and modules from the code's hash. */
    static byte[] qrPng(String code) throws Exception {
        byte[] bits = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
        int n = 21;
        int s = 6;
        int w = (n + 8) * s;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int py = 0; py < w; py++) {
            raw.write(0);
            for (int px = 0; px < w; px++) {
                int x = px / s - 4;
                int y = py / s - 4;
                boolean dark = false;
                if (x >= 0 && y >= 0 && x < n && y < n) {
                    int fx = x < 7 ? x : x >= n - 7 ? x - (n - 7) : -1;
                    int fy = y < 7 ? y : y >= n - 7 ? y - (n - 7) : -1;
                    int i = (y * n + x) % 256;
                    dark = fx >= 0 && fy >= 0 && !(x >= n - 7 && y >= n - 7)
                            ? Math.max(Math.abs(fx - 3), Math.abs(fy - 3)) != 2
                            : (bits[i / 8] >> (i % 8) & 1) == 1;
                }
                raw.write(dark ? 0 : 255);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(new byte[]{8, 0, 0, 0, 0}).array());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private void control(HttpExchange ex, String what, OttApis.Req r) throws Exception {
        String[] p = what.split("/", 2);
        switch (p[0]) {
            case "msg":
                int type = r.i("type", 0);
                json(ex, 200, OttApis.obj("type", type, "sent", msg.broadcast(type,
                        r.p("subType") == null ? "0" : r.p("subType"), r.q.getOrDefault("content", ""))));
                return;
            case "clients":
                json(ex, 200, OttApis.obj("clients", msg.describeClients()));
                return;
            case "qr":
                json(ex, 200, OttApis.obj("result", apis.scan(r.p("code"), r.p("user"))));
                return;
            case "pay":
                String paid = apis.pay(r.p("order"));
                json(ex, paid == null ? 404 : 200, OttApis.obj("result", paid == null ? "no such order: " + r.p("order") : paid));
                return;
            case "kick":
                json(ex, 200, OttApis.obj("kicked", apis.kick(String.valueOf(r.p("user")))));
                return;
            case "records":
                if (p.length > 1 && !p[1].isEmpty()) {
                    send(ex, 200, "application/json;charset=UTF-8", records.read(p[1]).toJSONString().getBytes(StandardCharsets.UTF_8));
                } else {
                    json(ex, 200, OttApis.obj("dir", records.dir.getPath(), "kinds", records.counts()));
                }
                return;
            default:
                send(ex, 404, "text/plain", help().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            count(ex, body.length);
        }
    }

    /** Bytes of response bodies sent to the app so far (the /standin/ control calls left out). */
    public static long sentBytes() {
        return SENT.get();
    }

    private static void count(HttpExchange ex, int n) {
        if (!ex.getRequestURI().getPath().startsWith("/standin/")) {
            SENT.addAndGet(n);
        }
    }

    // ---- settings and standalone start

    /** standin.data, else stubs/server-data found upward from the working folder or from this class's location. */
    public static File defaultDataDir() {
        String p = System.getProperty("standin.data");
        if (p != null && !p.isEmpty()) {
            return new File(p).getAbsoluteFile();
        }
        File[] starts = {new File("").getAbsoluteFile(), null};
        try {
            starts[1] = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ignored) {
            // no code source: the working folder alone is searched
        }
        for (File start : starts) {
            for (File d = start; d != null; d = d.getParentFile()) {
                if (new File(d, "stubs/server-data").isDirectory()) {
                    return new File(d, "stubs/server-data");
                }
                if (new File(d, "server-data").isDirectory() && "stubs".equals(d.getName())) {
                    return new File(d, "server-data");
                }
            }
        }
        return new File("stubs/server-data").getAbsoluteFile();
    }

    /** Starts standalone with the settings above and reads console lines from standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(defaultDataDir(), Integer.getInteger("standin.port", 18080), Integer.getInteger("standin.msgPort", 12365));
        System.out.println(help());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            s.console(line);
        }
        // standard input closed: go on serving until the process is ended
        Thread.currentThread().join();
    }
}
