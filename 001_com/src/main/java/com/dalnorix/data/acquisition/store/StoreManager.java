package com.dalnorix.data.acquisition.store;

import android.content.Context;

import com.dalnorix.data.acquisition.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A small file store: each key is one file in the cache folder "stc_store", holding a serialized
 * ValueHolder. get returns that ValueHolder, or null when the key is missing or unreadable.
 */
public class StoreManager {
    private static StoreManager instance;
    private final File dir;

    private StoreManager(Context context) {
        dir = DeviceUtils.getCacheFile(context, "stc_store");
    }

    public static synchronized StoreManager getStore(Context context) {
        if (instance == null) {
            instance = new StoreManager(context);
        }
        return instance;
    }

    public synchronized Object get(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void put(String key, Object value) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(new ValueHolder(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void remove(String key) {
        new File(dir, key).delete();
    }
}
