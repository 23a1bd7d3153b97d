// Stand-in for the storage of the report server (n603_a_*.php), the log-upload server (logstash) and the
// traffic/terminal upload APIs: one file per kind, <records>/<kind>.jsonl, one JSON line per request, and
// uploaded files under <records>/files/, so that a run can be read back.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

class Records {
    final File dir;
    private int files;

    Records(File dir) {
        this.dir = dir;
        new File(dir, "files").mkdirs();
    }

    synchronized void add(String kind, JSONObject entry) {
        JSONObject line = new JSONObject(true);
        line.put("time", System.currentTimeMillis());
        line.putAll(entry);
        try {
            Files.write(new File(dir, kind + ".jsonl").toPath(), (line.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entries of a kind, oldest first; none when nothing was recorded. */
    synchronized JSONArray read(String kind) throws IOException {
        JSONArray r = new JSONArray();
        File f = new File(dir, kind + ".jsonl");
        if (f.isFile()) {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                r.add(JSON.parseObject(l, Feature.OrderedField));
            }
        }
        return r;
    }

    /** Kind → number of entries. */
    synchronized JSONObject counts() throws IOException {
        JSONObject r = new JSONObject(true);
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".jsonl"));
        for (File f : fs == null ? new File[0] : fs) {
            r.put(f.getName().replace(".jsonl", ""), Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).size());
        }
        return r;
    }

    /** Saves an uploaded file as files/<kind>-<n>-<name> and returns that file. */
    synchronized File save(String kind, String name, byte[] content) throws IOException {
        File f = new File(dir, "files/" + kind + "-" + (++files) + "-" + new File(name).getName());
        Files.write(f.toPath(), content);
        return f;
    }
}
