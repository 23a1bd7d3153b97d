// Stand-in for the UI engine's services (the cache), written from the app's callers.
package com.dalnorix.xulapp.cache;

import android.content.Context;

import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A key/value store. Flags: 0x20000 keeps entries in memory only; 0x10000 (settings, records) keeps them in
 * files under the app's files dir, 0x40000 (images, keys) under its cache dir, in xul_cache/&lt;domain id&gt;/,
 * one file per key, so they outlive the process. The other flag bits are not used. Values: String, byte[],
 * InputStream (copied in) and any other object (kept by reference in memory; serialised on disk, so it must be
 * Serializable there). Each get/contains counts as an access; an entry older than the life time is gone.
 * Over maxFileCount entries, maxFileSize bytes on disk or maxMemorySize bytes of strings/bytes in memory, the
 * least recently used entries are dropped.
 */
public class XulCacheDomain {
    private static final String TAG = "XulCacheDomain";
    private static final int FLAG_PERSISTENT = 0x10000;
    private static final int FLAG_FILES = 0x40000;
    private static final byte TYPE_STRING = 0;
    private static final byte TYPE_BYTES = 1;
    private static final byte TYPE_OBJECT = 2;

    private final int id;
    private final int flags;
    private final long lifeTime;
    private final int maxFileCount;
    private final long maxFileSize;
    private final long maxMemorySize;
    private final LinkedHashMap<String, XulCacheModel> entries = new LinkedHashMap<>(16, 0.75f, true);
    private File dir;
    private boolean loaded;

    XulCacheDomain(Builder b) {
        id = b.id;
        flags = b.flags;
        lifeTime = b.lifeTime;
        maxFileCount = b.maxFileCount;
        maxFileSize = b.maxFileSize;
        maxMemorySize = b.maxMemorySize;
    }

    public boolean put(String key, Object value) {
        if (value instanceof String) {
            return put(key, (String) value);
        }
        if (value instanceof byte[]) {
            return put(key, (byte[]) value);
        }
        if (value instanceof InputStream) {
            return put(key, (InputStream) value);
        }
        return store(key, TYPE_OBJECT, value);
    }

    public boolean put(String key, String value) {
        return store(key, TYPE_STRING, value);
    }

    public boolean put(String key, InputStream value) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = value.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return store(key, TYPE_BYTES, bos.toByteArray());
        } catch (IOException e) {
            XulLog.w(TAG, "cannot read the stream for " + key, e);
            return false;
        }
    }

    public boolean put(String key, byte[] value) {
        return store(key, TYPE_BYTES, value);
    }

    public Object getAsObject(String key) {
        return read(entry(key));
    }

    public Object getAsObject(XulCacheModel m) {
        return read(entry(m.key));
    }

    public String getAsString(String key) {
        return asString(read(entry(key)));
    }

    public String getAsString(XulCacheModel m) {
        return asString(read(entry(m.key)));
    }

    public InputStream getAsStream(String key) {
        byte[] b = asBytes(read(entry(key)));
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsStream(XulCacheModel m) {
        byte[] b = asBytes(read(entry(m.key)));
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public byte[] getAsBinary(String key) {
        return asBytes(read(entry(key)));
    }

    public boolean contains(String key) {
        return entry(key) != null;
    }

    public synchronized Object remove(String key) {
        load();
        XulCacheModel m = entries.remove(key);
        if (m != null && m.file != null) {
            m.file.delete();
        }
        return m;
    }

    public synchronized void clear() {
        load();
        for (XulCacheModel m : entries.values()) {
            if (m.file != null) {
                m.file.delete();
            }
        }
        entries.clear();
    }

    public synchronized int count() {
        load();
        dropExpired();
        return entries.size();
    }

    public synchronized Collection<XulCacheModel> getAllCaches() {
        load();
        dropExpired();
        return new ArrayList<>(entries.values());
    }

    // ---- internals ----

    private synchronized boolean store(String key, byte type, Object value) {
        load();
        long now = System.currentTimeMillis();
        XulCacheModel m = new XulCacheModel(key);
        m.type = type;
        m.createTime = now;
        m.lastAccessTime = now;
        if (dir == null) {
            m.value = value;
            m.size = type == TYPE_STRING ? ((String) value).length() * 2L : type == TYPE_BYTES ? ((byte[]) value).length : 0;
        } else {
            byte[] payload;
            try {
                payload = encode(type, value);
            } catch (IOException e) {
                XulLog.w(TAG, "cannot store " + key + " in domain " + id, e);
                return false;
            }
            dir.mkdirs();
            m.file = new File(dir, md5(key));
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(m.file))) {
                byte[] k = key.getBytes(StandardCharsets.UTF_8);
                out.writeInt(k.length);
                out.write(k);
                out.writeByte(type);
                out.writeLong(now);
                out.write(payload);
            } catch (IOException e) {
                XulLog.w(TAG, "cannot write " + m.file, e);
                m.file.delete();
                return false;
            }
            m.size = m.file.length();
        }
        XulCacheModel old = entries.put(key, m);
        if (old != null && old.file != null && !old.file.equals(m.file)) {
            old.file.delete();
        }
        trim();
        return true;
    }

    private synchronized XulCacheModel entry(String key) {
        load();
        XulCacheModel m = entries.get(key);
        if (m == null) {
            return null;
        }
        if (expired(m)) {
            remove(key);
            return null;
        }
        m.lastAccessTime = System.currentTimeMillis();
        return m;
    }

    private Object read(XulCacheModel m) {
        if (m == null) {
            return null;
        }
        if (m.file == null) {
            return m.value;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(m.file))) {
            in.skipBytes(in.readInt());
            byte type = in.readByte();
            in.readLong();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            byte[] payload = bos.toByteArray();
            if (type == TYPE_STRING) {
                return new String(payload, StandardCharsets.UTF_8);
            }
            if (type == TYPE_BYTES) {
                return payload;
            }
            return new ObjectInputStream(new ByteArrayInputStream(payload)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            XulLog.w(TAG, "cannot read " + m.file, e);
            return null;
        }
    }

    private static byte[] encode(byte type, Object value) throws IOException {
        if (type == TYPE_STRING) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        if (type == TYPE_BYTES) {
            return (byte[]) value;
        }
        if (!(value instanceof Serializable)) {
            throw new IOException("not serializable: " + value);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(value);
        out.close();
        return bos.toByteArray();
    }

    private static String asString(Object v) {
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return v instanceof String ? (String) v : null;
    }

    private static byte[] asBytes(Object v) {
        if (v instanceof String) {
            return ((String) v).getBytes(StandardCharsets.UTF_8);
        }
        return v instanceof byte[] ? (byte[]) v : null;
    }

    private boolean expired(XulCacheModel m) {
        return lifeTime > 0 && System.currentTimeMillis() - m.createTime > lifeTime;
    }

    private void dropExpired() {
        Iterator<XulCacheModel> it = entries.values().iterator();
        while (it.hasNext()) {
            XulCacheModel m = it.next();
            if (expired(m)) {
                if (m.file != null) {
                    m.file.delete();
                }
                it.remove();
            }
        }
    }

    private void trim() {
        long total = 0;
        for (XulCacheModel m : entries.values()) {
            total += m.size;
        }
        long limit = dir == null ? maxMemorySize : maxFileSize;
        Iterator<XulCacheModel> it = entries.values().iterator();
        while (it.hasNext() && entries.size() > 1
                && ((maxFileCount > 0 && entries.size() > maxFileCount) || (limit > 0 && total > limit))) {
            XulCacheModel m = it.next();
            total -= m.size;
            if (m.file != null) {
                m.file.delete();
            }
            it.remove();
        }
    }

    /** Opens the domain's folder (persistent domains) and reads the entries kept there, once. */
    private void load() {
        if (loaded || (flags & (FLAG_PERSISTENT | FLAG_FILES)) == 0) {
            return;
        }
        Context ctx = XulApplication.getAppContext();
        if (ctx == null) {
            return; // no app yet: entries stay in memory until it exists
        }
        loaded = true;
        File base = (flags & FLAG_PERSISTENT) != 0 ? ctx.getFilesDir() : ctx.getCacheDir();
        dir = new File(new File(base, "xul_cache"), String.valueOf(id));
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        ArrayList<XulCacheModel> found = new ArrayList<>();
        for (File f : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                byte[] k = new byte[in.readInt()];
                in.readFully(k);
                XulCacheModel m = new XulCacheModel(new String(k, StandardCharsets.UTF_8));
                m.type = in.readByte();
                m.createTime = in.readLong();
                m.lastAccessTime = f.lastModified();
                m.size = f.length();
                m.file = f;
                found.add(m);
            } catch (IOException | RuntimeException e) {
                f.delete();
            }
        }
        java.util.Collections.sort(found, new java.util.Comparator<XulCacheModel>() {
            @Override
            public int compare(XulCacheModel a, XulCacheModel b) {
                return Long.compare(a.lastAccessTime, b.lastAccessTime);
            }
        });
        LinkedHashMap<String, XulCacheModel> inMemory = new LinkedHashMap<>(entries);
        entries.clear();
        for (XulCacheModel m : found) {
            entries.put(m.key, m);
        }
        for (XulCacheModel m : inMemory.values()) {
            entries.put(m.key, m);
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /** Fluent domain settings; build() opens the domain, or returns the one already open under the id. */
    public static class Builder {
        final int id;
        int flags;
        long lifeTime;
        int maxFileCount;
        long maxFileSize;
        long maxMemorySize;

        Builder(int id) {
            this.id = id;
        }

        public Builder setDomainFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setLifeTime(long ms) {
            lifeTime = ms;
            return this;
        }

        public Builder setMaxFileCount(int n) {
            maxFileCount = n;
            return this;
        }

        public Builder setMaxFileSize(long bytes) {
            maxFileSize = bytes;
            return this;
        }

        public Builder setMaxMemorySize(long bytes) {
            maxMemorySize = bytes;
            return this;
        }

        public XulCacheDomain build() {
            synchronized (XulCacheCenter.domains) {
                XulCacheDomain d = XulCacheCenter.domains.get(id);
                if (d == null) {
                    d = new XulCacheDomain(this);
                    XulCacheCenter.domains.put(id, d);
                }
                return d;
            }
        }
    }
}
