// Stand-in for the app's boot server (n1_a_1) and the OTT/portal API servers behind it (q2..q701): answers each
// API in the reply shape the app's parser reads, computed from the data folder and from what this run was told
// (sign-ins, QR login codes, orders, favourites and history per user, traffic). Billing answers unpaid: an order
// becomes paid only through pay(), which only the /standin/pay control call reaches.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Dispatches each request by API name through the apis map that the constructor fills, and n1_a_1
 * lists every other key there as a portal URL on the data folder's base. Before any handler except
 * n1_a_1 runs, call answers ERR_KICKED to a token that kick ended. Handlers return either a
 * JSONObject built with ok or err, or a Reply for 404s and XML. Sessions, kicked tokens, QR codes,
 * orders, favourites, history and traffic live in plain maps, changed under the lock of the
 * synchronized call, kick, scan and pay. A QR login needs newQrCode, then scan, then loginByState.
 */
class OttApis {
    // Codes the app's sign-in code tells apart (UserCenterPresenter, OttApiResponseHandle); the rest is "1".
    static final String ERR_PASSWORD = "1504102001";
    static final String ERR_TOKEN = "1504102002";
    static final String ERR_ACCOUNT = "1504102004";
    static final String ERR_ENTERPRISE_CODE = "1504102015";
    static final String ERR_USER_CODE = "1504102016";
    static final String ERR_KICKED = "1504102017";

    interface Api {
        Object call(Req r) throws Exception;
    }

    /** One request: its API name, method, query (and form) parameters, body and multipart parts. */
    static class Req {
        String api;
        String method;
        Map<String, String> q = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Map<String, String> fields = new LinkedHashMap<>();
        JSONArray files = new JSONArray();

        String p(String k) {
            String v = q.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        int i(String k, int dflt) {
            try {
                return Integer.parseInt(p(k));
            } catch (Exception e) {
                return dflt;
            }
        }

        Object bodyJson() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : JSON.parse(s, Feature.OrderedField);
        }
    }

    /** A reply other than JSON with HTTP 200. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    static class Session {
        String token;
        String userId;
        String enterpriseId;
    }

    static class Qr {
        String id;
        long created;
        String userId;
        boolean used;
    }

    static class Order {
        String id;
        String stateId;
        String userId;
        String productId;
        String paymentType;
        long created;
        long paidAt;
        long dueAt;
    }

    final Map<String, Api> apis = new LinkedHashMap<>();
    private final DataFolder data;
    private final int msgPort;
    private final Records records;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> kicked = new HashSet<>();
    private final Map<String, Qr> qrs = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> favourites = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JSONObject>> history = new HashMap<>();
    private final Map<String, Long> traffic = new HashMap<>();

    OttApis(DataFolder data, int msgPort, Records records) {
        this.data = data;
        this.msgPort = msgPort;
        this.records = records;
        apis.put("n1_a_1", this::n1);
        apis.put("q2_a_1", this::pluginList);
        apis.put("q2_a_2", this::pluginConfig);
        apis.put("q3_a_1", this::appUpgrade);
        apis.put("q4_a_1", this::time);
        apis.put("q5_a_1", this::userTags);
        apis.put("q6_a_1", this::clientConfig);
        apis.put("q200_a_1", this::loginByAccount);
        apis.put("q200_sign_a_1", this::loginByAccount);
        apis.put("q200_a_2", this::refreshToken);
        apis.put("q200_a_3", this::logout);
        apis.put("q200_a_4", this::loginByToken);
        apis.put("q200_a_5", this::bindEnterprise);
        apis.put("q200_d_1", this::loginByShortCode);
        apis.put("q200_e_1", this::loginByState);
        apis.put("q200_g_1", this::loginByDevice);
        apis.put("q201_a_1", this::state);
        apis.put("q204_a_1", this::newQrCode);
        apis.put("q205_a_1", this::launchInfo);
        apis.put("q205_b_1", this::guestWelcome);
        apis.put("q300_a_1", this::media);
        apis.put("q301_a_1", this::recommend);
        apis.put("q302_a_1", r -> changeFavourites(r, true));
        apis.put("q302_b_1", this::favouriteList);
        apis.put("q302_c_1", r -> changeFavourites(r, false));
        apis.put("q303_a_1", r -> changeHistory(r, true));
        apis.put("q303_b_1", this::historyList);
        apis.put("q303_c_1", r -> changeHistory(r, false));
        apis.put("q305_a_1", this::schedules);
        apis.put("q305_a_2", this::scheduleDays);
        apis.put("q306_a_1", this::contentUrls);
        apis.put("q307_a_1", this::pushItems);
        apis.put("q308_a_1", this::gaskets);
        apis.put("q311_a_1", this::pluginUpgrade);
        apis.put("q500_a_1", this::productList);
        apis.put("q501_a_1", this::productDetail);
        apis.put("q502_a_1", this::paymentTypes);
        apis.put("q503_a_1", this::newOrder);
        apis.put("q504_a_1", this::auth);
        apis.put("q505_a_1", this::orderHistory);
        apis.put("q601_a_1", this::traffic);
        apis.put("q701_a_1", this::terminalUpload);
    }

    synchronized Object call(Req r) throws Exception {
        Api api = apis.get(r.api);
        if (api == null) {
            return new Reply(404, "application/json;charset=UTF-8", err("1", "no such api: " + r.api).toJSONString());
        }
        if (!"n1_a_1".equals(r.api) && r.p("evs_token") != null && kicked.contains(r.p("evs_token"))) {
            return err(ERR_KICKED, "signed in elsewhere");
        }
        return api.call(r);
    }

    static JSONObject ok(Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", "0");
        o.put("msg", "ok");
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    static JSONObject err(String code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private JSONObject settings() throws Exception {
        return data.json("settings.json");
    }

    // ---- boot, config, time

    private Object n1(Req r) throws Exception {
        JSONObject portal = new JSONObject(true);
        for (String name : apis.keySet()) {
            if (!"n1_a_1".equals(name)) {
                portal.put(name, obj("url", data.base() + "/api/" + name));
            }
        }
        JSONObject dictionary = settings().getJSONObject("dictionary");
        return ok(obj("portal", portal,
                "dictionary", dictionary == null ? new JSONObject() : dictionary,
                "dalnorix_msg", obj("msg_path", "127.0.0.1", "msg_port", String.valueOf(msgPort)),
                "bigdata", obj("bigdata_path", data.base() + "/bigdata/"),
                "logstash", obj("logstash_path", data.base() + "/logstash")));
    }

    private Object time(Req r) {
        String format = r.p("evs_ms") != null ? "yyyyMMdd'T'HHmmssSSSZ" : "yyyyMMdd'T'HHmmssZ";
        return ok(new SimpleDateFormat(format).format(new Date()));
    }

    private Object clientConfig(Req r) throws Exception {
        JSONArray config = new JSONArray();
        JSONObject c = settings().getJSONObject("client_config");
        if (c != null) {
            for (String k : c.keySet()) {
                config.add(obj("key", k, "value", c.getString(k)));
            }
        }
        return ok(obj("config", config));
    }

    /** The plugin manifest; a plugin without a jar gets an empty url (the debug plugin list writes every url). */
    private Object pluginList(Req r) throws Exception {
        JSONArray manifest = new JSONArray();
        for (Object e : data.list("plugins.json", "manifest")) {
            JSONObject m = (JSONObject) e;
            JSONObject item = obj("id", m.getString("id"), "entry", m.getBooleanValue("entry"),
                    "name", m.getString("name"), "page_id", m.getString("page_id"));
            JSONObject p = m.getJSONObject("plugin");
            if (p != null) {
                item.put("plugin", obj("id", p.getString("id"), "name", p.getString("name"),
                        "url", p.getString("jar") == null ? "" : data.url(p.getString("jar")), "version", p.getIntValue("version")));
            }
            manifest.add(item);
        }
        return ok(obj("plugin_manifest", manifest));
    }

    /** The config XML of a manifest entry: its "config" file, else a page node from the entry itself. */
    private Object pluginConfig(Req r) throws Exception {
        JSONObject m = data.byId("plugins.json", "manifest", r.p("evs_manifest_id"));
        if (m == null) {
            return new Reply(404, "text/xml;charset=UTF-8", "<error>no such manifest id</error>");
        }
        File f = m.getString("config") == null ? null : new File(data.dir, m.getString("config"));
        String xml = f != null && f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                : "<config id=\"" + xmlText(m.getString("id")) + "\"><page id=\"" + xmlText(m.getString("page_id"))
                + "\" name=\"" + xmlText(m.getString("name")) + "\"/></config>";
        return new Reply(200, "text/xml;charset=UTF-8", xml);
    }

    static String xmlText(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Plugins of the request body {"evs_package":[{key, version}]} with a newer version in plugins.json. */
    private Object pluginUpgrade(Req r) throws Exception {
        Object body = r.bodyJson();
        JSONArray have = body instanceof JSONObject ? ((JSONObject) body).getJSONArray("evs_package") : null;
        JSONArray result = new JSONArray();
        for (Object e : data.list("plugins.json", "upgrades")) {
            JSONObject u = (JSONObject) e;
            JSONObject installed = have == null ? null : DataFolder.find(have, "key", u.getString("id"));
            if (have == null || installed != null && installed.getIntValue("version") < u.getIntValue("version")) {
                result.add(obj("key", u.getString("id"), "version", u.getIntValue("version"),
                        "location", data.url(u.getString("jar"))));
            }
        }
        return ok(result);
    }

    /**
     * An upgrade when the app's evs_version_code is below upgrade.json's version_code (or, sent as a dotted
     * name, below its version_name); else no app_upgrade.
     */
    private Object appUpgrade(Req r) throws Exception {
        JSONObject u = data.json("upgrade.json");
        String have = String.valueOf(r.p("evs_version_code"));
        boolean older = have.matches("\\d+") ? Long.parseLong(have) < u.getLongValue("version_code")
                : compareVersions(have, String.valueOf(u.getString("version_name"))) < 0;
        if (u.isEmpty() || !older) {
            return ok(new JSONObject());
        }
        return ok(obj("app_upgrade", obj("type", u.getString("type"), "title", u.getString("title"),
                        "item", u.getJSONArray("items") == null ? new JSONArray() : u.getJSONArray("items")),
                "app_version", obj("version_code", u.getIntValue("version_code"),
                        "version_name", u.getString("version_name"), "url", data.url(u.getString("apk")))));
    }

    /** "1.0.2" against "1.0.10", number by number; a part that is not a number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    // ---- users and sign-in

    private JSONObject user(String id) throws Exception {
        return data.byId("users.json", "users", id);
    }

    /** The signed-in session of the request's evs_token, if its user is still in users.json. */
    private Session session(Req r) throws Exception {
        Session s = r.p("evs_token") == null ? null : sessions.get(r.p("evs_token"));
        return s != null && user(s.userId) != null ? s : null;
    }

    private JSONObject signIn(JSONObject user, String enterpriseId) throws Exception {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.userId = user.getString("id");
        List<String> ents = DataFolder.strings(user, "enterprises");
        s.enterpriseId = enterpriseId != null ? enterpriseId : ents.size() == 1 ? ents.get(0) : null;
        sessions.put(s.token, s);
        return ok(loginData(user, s));
    }

    private JSONObject loginData(JSONObject user, Session s) throws Exception {
        JSONArray ents = new JSONArray();
        for (String id : DataFolder.strings(user, "enterprises")) {
            JSONObject e = data.byId("users.json", "enterprises", id);
            ents.add(obj("id", id, "name", e == null ? id : e.getString("name")));
        }
        String refresh = settings().getString("token_refresh_seconds");
        return obj("auth_token", obj("token", s.token, "refresh_time", refresh == null ? "3600" : refresh),
                "user", obj("id", user.getString("id"), "name", user.getString("name")),
                "enterprise", ents);
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** evs_user_password is md5(md5(password + salt) + evs_random), as the app sends it. */
    private boolean passwordOk(JSONObject user, Req r) throws Exception {
        String given = r.p("evs_user_password");
        String pw = user.getString("password");
        if (given == null || pw == null) {
            return false;
        }
        String salt = settings().getString("password_salt");
        String random = r.p("evs_random");
        return random != null && md5(md5(pw + (salt == null ? "" : salt)) + random).equalsIgnoreCase(given);
    }

    private Object loginByAccount(Req r) throws Exception {
        JSONObject user = DataFolder.find(data.list("users.json", "users"), "account", r.p("evs_login_id"));
        if (user == null) {
            return err(ERR_ACCOUNT, "no such account");
        }
        return passwordOk(user, r) ? signIn(user, null) : err(ERR_PASSWORD, "wrong password");
    }

    private Object loginByShortCode(Req r) throws Exception {
        JSONObject ent = DataFolder.find(data.list("users.json", "enterprises"), "code", r.p("evs_enterprise_code"));
        if (ent == null) {
            return err(ERR_ENTERPRISE_CODE, "no such enterprise code");
        }
        for (Object e : data.list("users.json", "users")) {
            JSONObject user = (JSONObject) e;
            if (String.valueOf(r.p("evs_user_code")).equals(user.getString("user_code"))
                    && DataFolder.strings(user, "enterprises").contains(ent.getString("id"))) {
                return passwordOk(user, r) ? signIn(user, ent.getString("id")) : err(ERR_PASSWORD, "wrong password");
            }
        }
        return err(ERR_USER_CODE, "no such user code");
    }

    private Object loginByDevice(Req r) throws Exception {
        for (Object e : data.list("users.json", "users")) {
            if (r.p("evs_stb_id") != null && DataFolder.strings((JSONObject) e, "stb_ids").contains(r.p("evs_stb_id"))) {
                return signIn((JSONObject) e, null);
            }
        }
        return err(ERR_ACCOUNT, "unknown device");
    }

    private Object loginByToken(Req r) throws Exception {
        Session s = session(r);
        if (s == null || r.p("evs_user_id") != null && !r.p("evs_user_id").equals(s.userId)) {
            return err(ERR_TOKEN, "token not valid");
        }
        return ok(loginData(user(s.userId), s));
    }

    private Object refreshToken(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        sessions.remove(s.token);
        s.token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s.token, s);
        return ok(loginData(user(s.userId), s));
    }

    private Object logout(Req r) {
        if (r.p("evs_token") != null) {
            sessions.remove(r.p("evs_token"));
        }
        return ok(null);
    }

    private Object bindEnterprise(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        String id = r.p("evs_enterprise_id");
        if (!DataFolder.strings(user(s.userId), "enterprises").contains(id)) {
            return err("1", "user is not in this enterprise");
        }
        s.enterpriseId = id;
        return ok(obj("enterprise_id", id));
    }

    private Object userTags(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        JSONObject ent = data.byId("users.json", "enterprises", s.enterpriseId);
        JSONArray tags = new JSONArray();
        tags.add(obj("key", "userId", "value", s.userId));
        tags.add(obj("key", "enterpriseId", "value", s.enterpriseId));
        tags.add(obj("key", "domainId", "value", ent == null ? null : ent.getString("domain")));
        return ok(obj("msgTag", tags));
    }

    /** Ends every session of the user; their tokens answer ERR_KICKED from now on. */
    synchronized int kick(String userId) {
        int n = 0;
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.userId.equals(userId)) {
                sessions.remove(s.token);
                kicked.add(s.token);
                n++;
            }
        }
        return n;
    }

    // ---- QR login and payment state

    private Object newQrCode(Req r) {
        Qr qr = new Qr();
        qr.id = "qr-" + Integer.toHexString(0x100000 + ThreadLocalRandom.current().nextInt(0xf00000));
        qr.created = System.currentTimeMillis();
        qrs.put(qr.id, qr);
        return ok(obj("state", qr.id, "qrcode", data.base() + "/qr/" + qr.id + ".png"));
    }

    /** A phone scanned and confirmed this login code (the latest one when null) for the user (the first when null). */
    synchronized String scan(String code, String userId) throws Exception {
        Qr qr = null;
        for (Qr q : qrs.values()) {
            if (code == null ? q.userId == null : q.id.equals(code)) {
                qr = q;
            }
        }
        if (qr == null) {
            return code == null ? "no login code is waiting" : "no such login code: " + code;
        }
        JSONArray users = data.list("users.json", "users");
        JSONObject user = userId == null ? (users.isEmpty() ? null : users.getJSONObject(0)) : user(userId);
        if (user == null) {
            return "no such user: " + userId;
        }
        qr.userId = user.getString("id");
        return "login code " + qr.id + " confirmed for " + qr.userId;
    }

    private boolean timedOut(Qr qr) throws Exception {
        long limit = settings().getLongValue("qr_timeout_seconds");
        return limit > 0 && System.currentTimeMillis() - qr.created > limit * 1000;
    }

    private Object state(Req r) throws Exception {
        String id = r.p("evs_state");
        String state = "failed";
        Qr qr = qrs.get(id);
        if (qr != null) {
            state = qr.used ? "failed" : qr.userId != null ? "success" : timedOut(qr) ? "timeout" : "ready";
        }
        for (Order o : orders.values()) {
            if (o.stateId.equals(id)) {
                state = o.paidAt > 0 ? "success" : "ready";
            }
        }
        return ok(obj("state_result", obj("state", state)));
    }

    private Object loginByState(Req r) throws Exception {
        Qr qr = qrs.get(r.p("evs_state"));
        if (qr == null || qr.userId == null || qr.used || user(qr.userId) == null) {
            return err("1", "login code not confirmed");
        }
        qr.used = true;
        return signIn(user(qr.userId), null);
    }

    // ---- welcome (device greeting, launch media)

    private Object guestWelcome(Req r) throws Exception {
        JSONObject g = DataFolder.find(settings().getJSONArray("guests") == null ? new JSONArray()
                : settings().getJSONArray("guests"), "device_id", String.valueOf(r.p("device_id")));
        if (g == null) {
            return ok(null);
        }
        return ok(obj("checkinTime", String.valueOf(DataFolder.dayStart(g.getIntValue("check_in_days")) * 1000),
                "checkoutTime", String.valueOf(DataFolder.dayStart(g.getIntValue("check_out_days")) * 1000),
                "roomVisitor", g.getString("visitor"), "roomWelcomes", g.getString("welcome")));
    }

    /** The launch media, unless the app's timestamp is already launch.edit_time. */
    private Object launchInfo(Req r) throws Exception {
        JSONObject l = settings().getJSONObject("launch");
        if (l == null || String.valueOf(l.getString("edit_time")).equals(r.p("timestamp"))) {
            return ok(null);
        }
        JSONArray photos = new JSONArray();
        JSONArray vods = new JSONArray();
        DataFolder.strings(l, "photos").forEach(f -> photos.add(data.url(f)));
        DataFolder.strings(l, "videos").forEach(f -> vods.add(data.url(f)));
        return ok(obj("lastEditTime", l.getString("edit_time"), "picDisplayDuration", l.getString("pic_display_seconds"),
                "photoUrls", photos, "vodUrls", vods));
    }

    // ---- contents

    /** Page evs_current_page (from 1) of evs_page_size rows into holder, with its paging attributes. */
    interface Row<T> {
        JSONObject map(T t) throws Exception;
    }

    private static <T> JSONObject page(List<T> all, Req r, int dflt, String key, Row<T> row) throws Exception {
        int size = Math.max(1, r.i("evs_page_size", dflt));
        int pageNum = Math.max(1, r.i("evs_current_page", 1));
        JSONArray rows = new JSONArray();
        for (int i = (pageNum - 1) * size; i < Math.min(all.size(), pageNum * size); i++) {
            rows.add(row.map(all.get(i)));
        }
        return obj("curr_page_num", pageNum, "total_pages", Math.max(1, (all.size() + size - 1) / size),
                "total_rows", all.size(), key, rows);
    }

    private JSONObject simpleMedia(JSONObject c) {
        return obj("id", c.getString("id"), "name", c.getString("name"), "desc", c.getString("desc"),
                "type", "media", "posters", data.posters(c));
    }

    private List<JSONObject> contents() throws Exception {
        List<JSONObject> r = new ArrayList<>();
        data.list("contents.json", "contents").forEach(e -> r.add((JSONObject) e));
        return r;
    }

    /** Category ids of the category and all below it. */
    private Set<String> categoryTree(String id) throws Exception {
        Set<String> r = new HashSet<>();
        r.add(id);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Object e : data.list("contents.json", "categories")) {
                JSONObject c = (JSONObject) e;
                if (r.contains(c.getString("parent")) && r.add(c.getString("id"))) {
                    grew = true;
                }
            }
        }
        return r;
    }

    /** q300_a_1 by evs_data_type: media (detail), sub_media (album items), category, else the media of a category. */
    private Object media(Req r) throws Exception {
        String id = r.p("evs_data_id");
        String type = String.valueOf(r.p("evs_data_type"));
        if ("media".equals(type)) {
            JSONObject c = data.content(id);
            if (c == null) {
                return err("1", "no such media: " + id);
            }
            JSONObject cat = data.byId("contents.json", "categories", c.getString("category"));
            JSONArray persons = new JSONArray();
            JSONArray ps = c.getJSONArray("persons");
            for (int i = 0; ps != null && i < ps.size(); i++) {
                persons.add(obj("role", ps.getJSONObject(i).getString("role"),
                        "person", obj("name", ps.getJSONObject(i).getString("name"))));
            }
            JSONArray tags = new JSONArray();
            DataFolder.strings(c, "tags").forEach(t -> tags.add(obj("tag", t)));
            return ok(obj("media", obj("id", id, "name", c.getString("name"), "desc", c.getString("desc"),
                    "show", c.getString("show"), "sort", c.getString("sort"), "release_time", c.getString("release_time"),
                    "film_country", c.getString("country"),
                    "playlist_data_type", "2".equals(c.getString("type")) ? "sub_media" : "media",
                    "posters", data.posters(c),
                    "category", cat == null ? null : obj("id", cat.getString("id"), "name", cat.getString("name")),
                    "related_persons", persons, "tags", tags)));
        }
        if ("sub_media".equals(type)) {
            List<JSONObject> items = new ArrayList<>();
            for (String item : DataFolder.strings(data.content(id), "items")) {
                if (data.content(item) != null) {
                    items.add(data.content(item));
                }
            }
            return ok(obj("sub_medias", page(items, r, 100, "sub_media", c -> obj("id", c.getString("id"),
                    "name", c.getString("name"), "duration", String.valueOf(duration(c) * 1000)))));
        }
        if ("category".equals(type)) {
            JSONObject cat = data.byId("contents.json", "categories", id);
            if (cat == null) {
                return err("1", "no such category: " + id);
            }
            List<JSONObject> subs = new ArrayList<>();
            for (Object e : data.list("contents.json", "categories")) {
                if (id.equals(((JSONObject) e).getString("parent"))) {
                    subs.add((JSONObject) e);
                }
            }
            // A category without sub-categories has no sub_categorys.
            return ok(obj("category", obj("id", id, "name", cat.getString("name")),
                    "sub_categorys", subs.isEmpty() ? null : page(subs, r, 100, "sub_category", c -> obj("id", c.getString("id"),
                            "name", c.getString("name"), "type", c.getString("type")))));
        }
        Set<String> cats = categoryTree(id);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : contents()) {
            if (!"0".equals(c.getString("type")) && cats.contains(c.getString("category"))) {
                list.add(c);
            }
        }
        return ok(obj("simple_medias", page(list, r, 30, "simple_media", this::simpleMedia)));
    }

    /** Other media sharing the category or a tag, most shared tags first. */
    private Object recommend(Req r) throws Exception {
        JSONObject me = data.content(r.p("evs_data_id"));
        if (me == null) {
            return err("1", "no such media: " + r.p("evs_data_id"));
        }
        List<String> myTags = DataFolder.strings(me, "tags");
        List<JSONObject> list = new ArrayList<>();
        Map<JSONObject, Integer> score = new HashMap<>();
        for (JSONObject c : contents()) {
            if (c == me || "0".equals(c.getString("type"))) {
                continue;
            }
            int s = String.valueOf(me.getString("category")).equals(c.getString("category")) ? 1 : 0;
            for (String t : DataFolder.strings(c, "tags")) {
                s += myTags.contains(t) ? 1 : 0;
            }
            if (s > 0) {
                score.put(c, s);
                list.add(c);
            }
        }
        list.sort((a, b) -> score.get(b) - score.get(a));
        return ok(obj("simple_medias", page(list, r, 12, "simple_media", this::simpleMedia)));
    }

    /** Content ids of a body [{"evs_content_id": ...}, ...]. */
    private List<JSONObject> bodyItems(Req r) {
        List<JSONObject> ids = new ArrayList<>();
        Object body = r.bodyJson();
        if (body instanceof JSONArray) {
            for (Object e : (JSONArray) body) {
                if (e instanceof JSONObject && ((JSONObject) e).getString("evs_content_id") != null) {
                    ids.add((JSONObject) e);
                }
            }
        }
        return ids;
    }

    /** The first content id of the body that the data folder does not have, or null. */
    private String unknownContent(Req r) throws Exception {
        for (JSONObject item : bodyItems(r)) {
            if (data.content(item.getString("evs_content_id")) == null) {
                return item.getString("evs_content_id");
            }
        }
        return null;
    }

    private Object changeFavourites(Req r, boolean add) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        if (add && unknownContent(r) != null) {
            return err("1", "no such media: " + unknownContent(r));
        }
        LinkedHashMap<String, Long> fav = favourites.computeIfAbsent(s.userId, k -> new LinkedHashMap<>());
        for (JSONObject item : bodyItems(r)) {
            fav.remove(item.getString("evs_content_id"));
            if (add) {
                fav.put(item.getString("evs_content_id"), System.currentTimeMillis());
            }
        }
        return ok(null);
    }

    private Object favouriteList(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        List<JSONObject> list = new ArrayList<>();
        for (String id : favourites.getOrDefault(s.userId, new LinkedHashMap<>()).keySet()) {
            JSONObject c = data.content(id);
            list.add(0, c != null ? c : obj("id", id));
        }
        return ok(obj("simple_medias", page(list, r, 50, "simple_media", this::simpleMedia)));
    }

    private Object changeHistory(Req r, boolean add) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        if (add && unknownContent(r) != null) {
            return err("1", "no such media: " + unknownContent(r));
        }
        LinkedHashMap<String, JSONObject> h = history.computeIfAbsent(s.userId, k -> new LinkedHashMap<>());
        for (JSONObject item : bodyItems(r)) {
            h.remove(item.getString("evs_content_id"));
            if (add) {
                item.put("time", System.currentTimeMillis());
                h.put(item.getString("evs_content_id"), item);
            }
        }
        return ok(null);
    }

    private Object historyList(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        List<JSONObject> list = new ArrayList<>(history.getOrDefault(s.userId, new LinkedHashMap<>()).values());
        java.util.Collections.reverse(list);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject h : list) {
            JSONObject c = data.content(h.getString("evs_content_id"));
            JSONObject row = simpleMedia(c != null ? c : obj("id", h.getString("evs_content_id")));
            row.put("view_rate", h.getString("evs_view_rate"));
            row.put("view_last_second", h.getString("evs_view_last_second"));
            row.put("last_edit_time", h.getString("time"));
            rows.add(row);
        }
        return ok(obj("media_records", page(rows, r, 50, "media_record", x -> x)));
    }

    // ---- schedules, content URLs, push items, gaskets

    private JSONObject schedule() throws Exception {
        return data.json("schedule.json");
    }

    /** The days of schedule.json ("days": offsets from today) as their midnight in epoch seconds. */
    private Object scheduleDays(Req r) throws Exception {
        TreeSet<Long> days = new TreeSet<>();
        for (int d : DataFolder.days(schedule(), null)) {
            days.add(DataFolder.dayStart(d));
        }
        JSONArray a = new JSONArray();
        days.forEach(d -> a.add(String.valueOf(d)));
        return ok(a.isEmpty() ? new JSONObject() : obj("scheduleDays", a));
    }

    /** An item's own keys that are not its timing or contents go to the app as they are (type, content, anim, ...). */
    private static void copyExtra(JSONObject from, JSONObject to) {
        for (String k : from.keySet()) {
            if (!Set.of("start", "end", "every", "days", "contents").contains(k)) {
                to.put(k, from.getString(k));
            }
        }
    }

    /** q305_a_1: for each asked day of schedule.json, an entry per playlist of that day, the playlists and their contents. */
    private Object schedules(Req r) throws Exception {
        JSONObject sch = schedule();
        Map<String, Integer> asked = new LinkedHashMap<>();
        Object body = r.bodyJson();
        for (int d : DataFolder.days(sch, null)) {
            String date = String.valueOf(DataFolder.dayStart(d));
            if (body instanceof JSONArray && DataFolder.find((JSONArray) body, "evs_date", date) != null) {
                asked.put(date, d);
            }
        }
        JSONArray entries = new JSONArray();
        JSONArray playlists = new JSONArray();
        Map<String, JSONObject> used = new LinkedHashMap<>();
        JSONArray all = sch.getJSONArray("playlists") == null ? new JSONArray() : sch.getJSONArray("playlists");
        for (Object e : all) {
            JSONObject pl = (JSONObject) e;
            boolean any = false;
            for (Map.Entry<String, Integer> day : asked.entrySet()) {
                if (DataFolder.days(pl, sch.getJSONArray("days")).contains(day.getValue())) {
                    entries.add(obj("play_id", pl.getString("id"), "index", pl.getString("index"), "date", day.getKey()));
                    any = true;
                }
            }
            if (!any) {
                continue;
            }
            JSONArray list = new JSONArray();
            JSONArray items = pl.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String every = item.getString("every") != null ? item.getString("every") : pl.getString("every");
                for (long[] span : DataFolder.spans(item, every)) {
                    JSONObject o = obj("start_time", String.valueOf(span[0]), "end_time", String.valueOf(span[1]));
                    copyExtra(item, o);
                    JSONArray ids = new JSONArray();
                    for (String id : DataFolder.strings(item, "contents")) {
                        ids.add(id);
                        JSONObject c = data.content(id);
                        if (c != null) {
                            used.put(id, c);
                        }
                    }
                    o.put("content_ids", ids);
                    list.add(o);
                }
            }
            list.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("start_time"), ((JSONObject) b).getLongValue("start_time")));
            playlists.add(obj("id", pl.getString("id"), "list", list));
        }
        JSONArray contents = new JSONArray();
        for (JSONObject c : used.values()) {
            contents.add(obj("id", c.getString("id"), "type", c.getString("type"), "name", c.getString("name"),
                    "duration", String.valueOf(duration(c))));
        }
        return ok(obj("schedule", entries, "playlist", playlists, "contents", contents));
    }

    /** Seconds: the content's "duration", for an album the sum of its items', else 10. */
    private long duration(JSONObject c) throws Exception {
        if (c.getString("duration") != null) {
            return c.getLongValue("duration");
        }
        long sum = 0;
        for (String id : DataFolder.strings(c, "items")) {
            sum += data.content(id) == null ? 0 : duration(data.content(id));
        }
        return sum > 0 ? sum : 10;
    }

    /** URLs of the body's [{evs_data_id, evs_data_type}] that have a file. */
    private Object contentUrls(Req r) throws Exception {
        JSONArray urls = new JSONArray();
        Object body = r.bodyJson();
        for (Object e : body instanceof JSONArray ? (JSONArray) body : new JSONArray()) {
            JSONObject c = data.content(((JSONObject) e).getString("evs_data_id"));
            if (c != null && c.getString("file") != null) {
                urls.add(obj("id", c.getString("id"), "url", data.url(c.getString("file"))));
            }
        }
        return ok(obj("content_urls", urls));
    }

    /** schedule.json "push" items on their days (default today), with times in epoch milliseconds. */
    private Object pushItems(Req r) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray push = schedule().getJSONArray("push");
        JSONArray today = new JSONArray();
        today.add(0);
        for (int i = 0; push != null && i < push.size(); i++) {
            JSONObject item = push.getJSONObject(i);
            for (int d : DataFolder.days(item, today)) {
                for (long[] span : DataFolder.spans(item, item.getString("every"))) {
                    JSONObject o = new JSONObject(true);
                    copyExtra(item, o);
                    o.put("startTime", String.valueOf((DataFolder.dayStart(d) + span[0]) * 1000));
                    o.put("endTime", String.valueOf((DataFolder.dayStart(d) + span[1]) * 1000));
                    result.add(o);
                }
            }
        }
        return ok(obj("intercuts", result));
    }

    private Object gaskets(Req r) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray g = schedule().getJSONArray("gaskets");
        for (int i = 0; g != null && i < g.size(); i++) {
            JSONObject item = g.getJSONObject(i);
            JSONObject c = data.content(item.getString("content"));
            if (c != null) {
                result.add(obj("contentType", c.getString("type"), "contentId", c.getString("id"),
                        "contentDuration", item.getString("duration") != null ? item.getString("duration") : String.valueOf(duration(c)),
                        "sequence", item.getString("sequence")));
            }
        }
        return ok(obj("gaskets", result));
    }

    // ---- products, orders, authorization

    /** Products selling the content: it, its album or its category is in the product's contents/categories. */
    private boolean sells(JSONObject product, String contentId) throws Exception {
        List<String> ids = DataFolder.strings(product, "contents");
        if (ids.contains(contentId)) {
            return true;
        }
        for (String id : ids) {
            if (DataFolder.strings(data.content(id), "items").contains(contentId)) {
                return true;
            }
        }
        JSONObject c = data.content(contentId);
        return c != null && DataFolder.strings(product, "categories").contains(c.getString("category"));
    }

    private List<JSONObject> products() throws Exception {
        List<JSONObject> r = new ArrayList<>();
        data.list("products.json", "products").forEach(e -> r.add((JSONObject) e));
        return r;
    }

    private JSONArray productPosters(JSONObject p) {
        JSONArray a = new JSONArray();
        DataFolder.strings(p, "posters").forEach(f -> a.add(obj("url", data.url(f))));
        return a;
    }

    private Object productList(Req r) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : products()) {
            if (r.p("evs_data_id") == null || sells(p, r.p("evs_data_id"))) {
                list.add(p);
            }
        }
        return ok(obj("simple_products", page(list, r, 100, "simple_product", p -> obj("id", p.getString("id"),
                "name", p.getString("name"), "posters", productPosters(p)))));
    }

    /** The user's paid order of the product that is still running, or null. */
    private Order running(String userId, String productId) {
        for (Order o : orders.values()) {
            if (o.userId.equals(userId) && o.productId.equals(productId) && o.paidAt > 0
                    && o.dueAt > System.currentTimeMillis()) {
                return o;
            }
        }
        return null;
    }

    private static String date(long ms, String pattern) {
        return LocalDateTime.ofInstant(new Date(ms).toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern));
    }

    private Object productDetail(Req r) throws Exception {
        JSONObject p = data.byId("products.json", "products", r.p("evs_product_id"));
        if (p == null) {
            return err("1", "no such product");
        }
        Session s = session(r);
        Order o = s == null ? null : running(s.userId, p.getString("id"));
        String expiration = o != null ? date(o.dueAt, "yyyy-MM-dd")
                : LocalDate.now().plusDays(p.getIntValue("valid_days")).toString();
        return ok(obj("product", obj("id", p.getString("id"), "name", p.getString("name"), "price", p.getString("price"),
                "description", p.getString("description"), "expiration_date", expiration, "posters", productPosters(p))));
    }

    private Object paymentTypes(Req r) throws Exception {
        JSONObject p = data.byId("products.json", "products", r.p("evs_product_id"));
        if (p == null) {
            return err("1", "no such product");
        }
        List<String> allowed = DataFolder.strings(p, "payment_types");
        JSONArray types = new JSONArray();
        for (Object e : data.list("products.json", "payment_types")) {
            JSONObject t = (JSONObject) e;
            if (allowed.isEmpty() || allowed.contains(t.getString("id"))) {
                types.add(obj("id", t.getString("id"), "name", t.getString("name")));
            }
        }
        return ok(obj("payment_type", types));
    }

    /** A new unpaid order; its state id is what q201_a_1 is polled with. */
    private Object newOrder(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        JSONObject p = data.byId("products.json", "products", r.p("evs_product_id"));
        if (p == null) {
            return err("1", "no such product");
        }
        Order o = new Order();
        o.id = "order-" + (orders.size() + 1);
        o.stateId = "pay-" + Integer.toHexString(0x100000 + ThreadLocalRandom.current().nextInt(0xf00000));
        o.userId = s.userId;
        o.productId = p.getString("id");
        o.paymentType = r.p("evs_payment_type");
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        return ok(obj("payment_state", obj("state", o.stateId, "qrcode", data.base() + "/qr/" + o.stateId + ".png",
                "orderId", o.id)));
    }

    /** Marks an order (by order id or its state id) paid; only the /standin/pay control call reaches this. */
    synchronized String pay(String id) throws Exception {
        for (Order o : orders.values()) {
            if (o.id.equals(id) || o.stateId.equals(id)) {
                if (o.paidAt == 0) {
                    JSONObject p = data.byId("products.json", "products", o.productId);
                    o.paidAt = System.currentTimeMillis();
                    o.dueAt = o.paidAt + (p == null ? 0 : p.getLongValue("valid_days")) * 86400000L;
                }
                return o.id + " paid, runs until " + date(o.dueAt, "yyyy-MM-dd HH:mm");
            }
        }
        return null;
    }

    /** auth_code "1": the content is free or the user has a running order of a product that sells it; "0": not. */
    private Object auth(Req r) throws Exception {
        String id = r.p("evs_data_id");
        if (data.content(id) == null) {
            return err("1", "no such media: " + id);
        }
        boolean sold = false;
        boolean bought = false;
        Session s = session(r);
        for (JSONObject p : products()) {
            if (sells(p, id)) {
                sold = true;
                bought |= s != null && running(s.userId, p.getString("id")) != null;
            }
        }
        return ok(obj("product_auth", obj("auth_code", !sold || bought ? "1" : "0")));
    }

    private Object orderHistory(Req r) throws Exception {
        Session s = session(r);
        if (s == null) {
            return err(ERR_TOKEN, "token not valid");
        }
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId.equals(s.userId)) {
                list.add(0, o);
            }
        }
        JSONArray products = data.list("products.json", "products");
        return ok(obj("order_historys", page(list, r, 24, "order_history", o -> {
            JSONObject p = DataFolder.find(products, "id", o.productId);
            return obj("order_id", o.id, "product_id", o.productId, "product_name", p == null ? o.productId : p.getString("name"),
                    "status", o.paidAt > 0 ? "paid" : "unpaid", "status_memo", o.paidAt > 0 ? "Paid" : "Awaiting payment",
                    "order_amount", p == null ? null : p.getString("price"),
                    "order_currency_code", p == null ? null : p.getString("currency"),
                    "order_date", date(o.created, "yyyy-MM-dd HH:mm:ss"),
                    "due_date", o.paidAt > 0 ? date(o.dueAt, "yyyy-MM-dd HH:mm:ss") : "");
        })));
    }

    // ---- traffic and terminal uploads (recorded)

    private Object traffic(Req r) {
        String ent = String.valueOf(r.p("evs_enterprise_id"));
        long used = traffic.merge(ent, (long) r.i("evs_used_count", 0), Long::sum);
        records.add("traffic", obj("enterprise_id", ent, "used_count", r.p("evs_used_count"), "device_id", r.p("evs_device_id")));
        return ok(obj("enterprise_id", ent, "used_count", used));
    }

    private Object terminalUpload(Req r) {
        JSONObject entry = obj("query", r.q, "fields", r.fields, "files", r.files);
        records.add("terminal", entry);
        return new Reply(200, "text/xml;charset=UTF-8", "<result code=\"0\"/>");
    }
}
