// Stand-in for the content, user, product and schedule stores behind the app's servers: reads the JSON files
// of the local server stand-in's data folder (stubs/server-data, see its README.md), again whenever a file
// changes, and turns its relative file names, clock times and day offsets into what the APIs answer.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DataFolder {
    final File dir;
    private final String base;
    private final Map<String, Object[]> cache = new HashMap<>();

    DataFolder(File dir, int httpPort) {
        this.dir = dir;
        this.base = "http://127.0.0.1:" + httpPort;
    }

    String base() {
        return base;
    }

    /** The file's JSON object, read again when its time or size changed; a missing file is an empty object. */
    synchronized JSONObject json(String name) throws IOException {
        File f = new File(dir, name);
        if (!f.isFile()) {
            return new JSONObject(true);
        }
        Object[] c = cache.get(name);
        if (c == null || (Long) c[0] != f.lastModified() || (Long) c[1] != f.length()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            try {
                c = new Object[]{f.lastModified(), f.length(), JSON.parseObject(text, Feature.OrderedField)};
            } catch (RuntimeException e) {
                throw new IOException(f + " is not a JSON object: " + e.getMessage(), e);
            }
            cache.put(name, c);
        }
        return (JSONObject) c[2];
    }

    JSONArray list(String file, String key) throws IOException {
        JSONArray a = json(file).getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** The element of the list whose "id" is the given one, or null. */
    JSONObject byId(String file, String key, String id) throws IOException {
        return find(list(file, key), "id", id);
    }

    static JSONObject find(JSONArray a, String key, String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < a.size(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (value.equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    static List<String> strings(JSONObject o, String key) {
        List<String> r = new ArrayList<>();
        JSONArray a = o == null ? null : o.getJSONArray(key);
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                r.add(a.getString(i));
            }
        }
        return r;
    }

    /** A data-folder file name becomes its URL on this server; a full http(s) URL stays as it is. */
    String url(String file) {
        if (file == null || file.isEmpty() || file.startsWith("http://") || file.startsWith("https://")) {
            return file;
        }
        return base + "/files/" + file.replace('\\', '/');
    }

    JSONObject content(String id) throws IOException {
        return byId("contents.json", "contents", id);
    }

    /** Posters of a content as [{type, url}]: its "posters" (file names or {type, file}), or an image itself. */
    JSONArray posters(JSONObject c) {
        JSONArray r = new JSONArray();
        JSONArray p = c.getJSONArray("posters");
        if (p != null) {
            for (int i = 0; i < p.size(); i++) {
                Object e = p.get(i);
                JSONObject o = new JSONObject(true);
                if (e instanceof JSONObject) {
                    o.put("type", ((JSONObject) e).getString("type"));
                    o.put("url", url(((JSONObject) e).getString("file")));
                } else {
                    o.put("type", "main");
                    o.put("url", url(String.valueOf(e)));
                }
                r.add(o);
            }
        } else if ("0".equals(c.getString("type")) && c.getString("file") != null) {
            JSONObject o = new JSONObject(true);
            o.put("type", "main");
            o.put("url", url(c.getString("file")));
            r.add(o);
        }
        return r;
    }

    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /** Epoch seconds of local midnight, dayOffset days from today. */
    static long dayStart(int dayOffset) {
        return LocalDate.now(zone()).plusDays(dayOffset).atStartOfDay(zone()).toEpochSecond();
    }

    /** "HH:MM" or "HH:MM:SS" as seconds from midnight. */
    static long clock(String hhmm) {
        String[] p = hhmm.trim().split(":");
        long s = Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60;
        return p.length > 2 ? s + Long.parseLong(p[2]) : s;
    }

    /** Day offsets of an item: its "days", else the given default. */
    static List<Integer> days(JSONObject o, JSONArray dflt) {
        JSONArray a = o.containsKey("days") ? o.getJSONArray("days") : dflt;
        List<Integer> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            r.add(a.getIntValue(i));
        }
        return r;
    }

    /**
     * The [start, end] second offsets within a day of an item with "start"/"end" clock times; with "every" (a
     * clock time) on the item or its playlist the pair repeats through the day, shifted by that period.
     */
    static List<long[]> spans(JSONObject item, String every) {
        List<long[]> r = new ArrayList<>();
        long start = clock(item.getString("start"));
        long end = clock(item.getString("end"));
        long period = every == null ? 0 : clock(every);
        for (long shift = 0; start + shift < 86400; shift += period) {
            r.add(new long[]{start + shift, Math.min(end + shift, 86400)});
            if (period <= 0) {
                break;
            }
        }
        return r;
    }
}
