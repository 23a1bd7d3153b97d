/*
 * Keeps a list of ErrorRecord batches in memory and mirrors it in the key-value store under
 * "errorlist", so the batches survive a restart and can be sent again. The double-checked
 * singleton clears this cache when the stored SDK version differs from the hard-coded one, and it
 * loads the user id from the store. add appends a record only when no equal record is present and
 * then rewrites the stored list. flushRecords reloads the stored list and, when a network is
 * available, enqueues each batch with ReportManager and then clears both copies.
 */
package com.dalnorix.data.acquisition.errorreport;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.config.ParameterConfig;
import com.dalnorix.data.acquisition.data2.report.ReportManager;
import com.dalnorix.data.acquisition.manager2.DataStore;
import com.dalnorix.data.acquisition.store.StoreManager;
import com.dalnorix.data.acquisition.store.ValueHolder;
import com.dalnorix.data.acquisition.util.AppContext;
import com.dalnorix.data.acquisition.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ErrorReportManager implements DataStore {
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ErrorReportManager instance;
    public ArrayList<ErrorRecord> records;
    public String userId;

    private ErrorReportManager() {
        if (records == null) {
            records = new ArrayList<>();
        }

        // SDK版本变化时清空本地缓存的错误记录
        String sdkVersion = ParameterConfig.getInstance().getStringValue("sdk_version");
        // On first run the stored version reads as "", which also differs, so the cache is cleared
        // and the version is then written.
        if (!TextUtils.equals("v2.5.0", sdkVersion)) {
            clearRecords();
            ParameterConfig.getInstance().putValue("sdk_version", "v2.5.0");
        }

        // A missing user id becomes "" rather than null.
        Object userId = StoreManager.getStore(AppContext.getContext()).get("userid");
        if (userId != null) {
            this.userId = userId.toString();
        } else {
            this.userId = "";
        }
    }

    public static ErrorReportManager getInstance() {
        if (instance == null) {
            synchronized (ErrorReportManager.class) {
                if (instance == null) {
                    instance = new ErrorReportManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void add(ErrorRecord record) {
        if (records == null) {
            return;
        }
        if (!records.contains(record)) {
            records.add(record);
            StoreManager.getStore(AppContext.getContext()).put("errorlist", records);

        }
    }

    public void clearRecords() {
        if (records == null) {
            return;
        }
        records.clear();
        StoreManager.getStore(AppContext.getContext()).remove("errorlist");
    }

    @Override
    public void flushRecords() {

        Object tmp = StoreManager.getStore(AppContext.getContext()).get("errorlist");
        if (tmp != null) {
            if (tmp instanceof ValueHolder) {
                tmp = ((ValueHolder) tmp).getValue();
            }
            if (!(tmp instanceof ArrayList)) {
                // A stored value that is not an ArrayList is discarded, and the in-memory list is
                // cleared with it.
                clearRecords();
            } else {
                ArrayList<ErrorRecord> cache;
                try {
                    cache = ((ArrayList) tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                    clearRecords();
                    return;
                }

                // The in-memory list is replaced by the stored copy, so records added but not yet
                // persisted are not kept separately.
                records.clear();
                records.addAll(cache);

                if (records == null || records.size() == 0) {
                    return;
                }

                // With no network, the reloaded records stay in memory and in the store for a
                // later flush.
                if (!DeviceUtils.isNetworkAvailable(AppContext.getContext())) {
                    return;
                }

                //noinspection ForLoopReplaceableByForEach
                for (Iterator<ErrorRecord> it = records.iterator(); it.hasNext(); ) {
                    ErrorRecord record = it.next();
                    ReportManager.getInstance().enqueueList(record.getParams(), record.getType(), false);
                }

                // The list and its stored copy are emptied only after every batch has been handed
                // to ReportManager.
                clearRecords();

            }
        }

    }
}
