/*
 * Loads plugin jar files into the running app from three sources: the disk cache of earlier
 * downloads, jars bundled under the "jars" asset folder, and a remote set of plugin configs. One
 * shared loader, reached through i(), registers itself with PluginLoaderHelper when first created.
 * A remote load runs on a background pool. It reads configs from an adapter, picks the plugins
 * that need an upgrade and downloads each one with a blocking wait. It then loads the files,
 * preloads each config's data into global settings and reports a result code. Callers of
 * loadPlugins queue callbacks in a shared list, and a running flag allows one remote load at a
 * time. The result is posted to the main looper, where every queued callback is drained and
 * notified.
 */
package com.dalnorix.plugin.manager;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.DefaultConfigAdapter;
import com.dalnorix.evs.utils.PluginLoaderHelper;
import com.dalnorix.evs.utils.PluginManagerConfigAdapter;
import com.dalnorix.evs.utils.PluginUtils;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.bean.PluginConfig;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.bean.PluginManagerInfo;
import com.dalnorix.plugins.app.content.AppPluginConfigs;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.content.Properties;
import com.dalnorix.plugins.app.interfaces.Callback;
import com.dalnorix.plugins.app.utils.DownloadListener;
import com.dalnorix.plugins.app.utils.DownloadTask;
import com.dalnorix.plugins.app.utils.FileDownloader;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.app.utils.PluginInfoParser;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PluginLoader implements PluginLoaderHelper.IPluginLoader {

    /**
     * Bit flags passed to start(). start acts on the disk and assets bits only, and when both are
     * set the disk bit wins.
     */
    public static final int FLAG_FROM_ASSETS = 0X01;
    public static final int FLAG_FROM_DISK = 0X02;
    public static final int FLAG_FROM_REMOTE = 0X04;
    public static final String TAG = "PluginLoader";
    /**
     * Seconds that downloadFile waits for each single download before giving up.
     */
    private static long timeout = 10;
    /**
     * Cached pool, so threads are created on demand; it runs remote loads off the caller's thread.
     */
    private static Executor taskExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Plugin Prepare Thread");
        }
    });

    /**
     * Holder idiom: the instance is built on the first i() call, and JVM class initialisation
     * makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final PluginLoader INSTANCE = new PluginLoader();
    }

    /**
     * Default adapter; outAdapter, set through setAdapter, replaces it for the next remote load
     * and is reset to null when that load ends.
     */
    private PluginManagerConfigAdapter adapter;
    private PluginManagerConfigAdapter outAdapter;
    /**
     * True from the moment a remote load is claimed until its result is handled on the main
     * looper.
     */
    private AtomicBoolean running;
    /**
     * Callbacks waiting for the current remote load; access is guarded by synchronizing on this
     * list.
     */
    private List<Callback> listeners;

    private PluginLoader() {
        running = new AtomicBoolean();
        listeners = new ArrayList<>();
        adapter = new DefaultConfigAdapter();
        PluginLoaderHelper.setInstance(this);
    }

    public static PluginLoader i() {
        return SingletonHolder.INSTANCE;
    }

    public static long getTimeout() {
        return timeout;
    }

    public boolean loadDiskPlugins() {
        // The non-short-circuit & runs both loads even if the first fails. Example: disk returns
        // false and assets returns true, so both run and the result is false.
        return i().start(PluginLoader.FLAG_FROM_DISK) & i().start(PluginLoader.FLAG_FROM_ASSETS);
    }

    /**
     * The callback is queued before the running check, so a call made during an active load joins
     * that load's queue instead of starting another.
     */
    public void loadPlugins(Callback callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
        // getAndSet claims the run atomically; only the caller that flips false to true starts the
        // load.
        if (running.getAndSet(true)) {
            XulLog.d(TAG, "running = " + running.get());
        } else {
            Callback innerCallback = new Callback() {
                @Override
                public void handleResult(int code, XulDataNode result) {
                    // Code 0 means success; startInstallPluginFromRemote reports -7, -8 or -9 on
                    // failure.
                    if (code == 0) {
                        postSuccess();
                    } else {
                        postError(code);
                    }
                }
            };
            startInstallPluginFromRemote(innerCallback, outAdapter == null ? adapter : outAdapter);
        }
    }

    /**
     * 收集配置中的插件信息
     *
     * @param configs 配置
     * @return 插件元素
     */
    public static Set<PluginInfo> getAllPlugins(List<PluginConfig> configs) {
        // A HashSet, so configs whose PluginInfo values are equal collapse into one entry; an
        // empty list yields an empty set.
        Set<PluginInfo> manifestPlugins = new HashSet<>();
        for (PluginConfig pc : configs) {
            manifestPlugins.add(pc.getPInfo());
        }
        return manifestPlugins;
    }

    private void postSuccess() {
        PluginApplication.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                // running is cleared on the main looper right before notifying, so a loadPlugins
                // call arriving earlier still joins this queue.
                running.getAndSet(false);
                onSuccess();
            }
        });
    }

    private void postError(final int error) {
        PluginApplication.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                running.getAndSet(false);
                onError(error);
            }
        });
    }

    public static String getFileSavePath(PluginInfo config) {
        String name = config.getName();
        // The plugin-manager plugin is stored at its own fixed file, not at a per-plugin cache
        // path.
        if (name.equals(Properties.queryProperties("plugin_manager_name"))) {
            return PluginCacheHelper.getPluginManagerFile().getAbsolutePath();
        }
        return PluginCacheHelper.getPluginFile(config).getAbsolutePath();
    }

    private void onError(final int error) {
        Callback[] arrays;
        // Snapshot and clear under the lock, then notify outside it, so a callback may call
        // loadPlugins again and start a fresh queue.
        synchronized (listeners) {
            final int size = listeners.size();
            arrays = new Callback[size];
            listeners.toArray(arrays);
            clearListeners();
        }

        if (arrays != null) {
            for (Callback callback : arrays) {
               callback.handleResult(error, null);
            }
        }
    }

    /**
     * Takes no lock itself; onError and onSuccess call it while holding the listeners lock.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Same as onError but reports code 0 to every queued callback.
     */
    public void onSuccess() {
        Callback[] arrays;
        synchronized (listeners) {
            final int size = listeners.size();
            arrays = new Callback[size];
            listeners.toArray(arrays);
            clearListeners();
        }

        if (arrays != null) {
            for (Callback callback : arrays) {
                callback.handleResult(0, null);
            }
        }
    }

    public boolean start(int flag) {
        return start(flag, null);
    }

    public boolean start(int flag, Callback callback) {
        final Callback cb = callback;

        // Wraps a possibly null callback so the install methods can call it unconditionally.
        Callback innerCallback = new Callback() {
            @Override
            public void handleResult(int code, XulDataNode result) {
                if (cb != null) {
                    cb.handleResult(code, result);
                }
            }
        };

        boolean res = true;
        // Flag 0x03 loads from disk only. A flag with neither bit, such as FLAG_FROM_REMOTE,
        // returns true without loading anything.
        if ((flag & FLAG_FROM_DISK) == FLAG_FROM_DISK) {
            res = startInstallPluginFromDisk(innerCallback);
        } else if ((flag & FLAG_FROM_ASSETS) == FLAG_FROM_ASSETS) {
            res = startInstallPluginFromAssets(innerCallback);
        }
        return res;
    }

    /**
     * 从磁盘加载文件
     *
     * @param callback 加载成功时回调
     */
    private boolean startInstallPluginFromDisk(Callback callback) {
        boolean res = false;
        List<File> files = PluginCacheHelper.getAllRemoteCachePluginFile();
        // The callback fires only on success; on failure the method returns false and stays
        // silent.
        if (loadPluginFiles(files)) {
            callback.handleResult(0, null);
            res = true;
        }

        return res;
    }

    /**
     * 从assets加载插件文件
     * @param callback 加载成功时回调
     */
    private boolean startInstallPluginFromAssets(Callback callback) {
        boolean res = false;
        try {

            String[] list = PluginApplication.getAppInstance().getAssets().list("jars");
            for (String s : list) {
                // Each asset is copied into the cache under its name with ".jar" stripped, e.g.
                // "a.jar" becomes "a". replace strips every occurrence, not only a trailing one.
                final String str = s.replace(".jar", "");
                PluginCacheHelper.copyAssetsPluginFile(str);
            }
            List<File> files = PluginCacheHelper.getAllAssetsPluginFile();
            if (loadPluginFiles(files)) {
                callback.handleResult(0, null);
                res = true;
            }
        } catch (IOException e) {
            // An IOException from listing or copying yields false without calling the callback.
            e.printStackTrace();
        }
        return res;
    }

    private void startInstallPluginFromRemote(final Callback callback, final PluginManagerConfigAdapter adapter) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the pool thread and uses the adapter captured when the load was
                    // started, so a later setAdapter does not affect a run in progress.
                    Set<PluginConfig> pluginConfigs = adapter.getPluginConfigs();
                    if (pluginConfigs == null || pluginConfigs.isEmpty()) {
                        // -7 when the adapter supplies no configs.
                        callback.handleResult(-7, null);
                        return;
                    }
                    // Every config is registered before any download, so the registrations remain
                    // even if a later step fails.
                    AppPluginConfigs.registerConfigAll(pluginConfigs);
                    Set<PluginInfo> needUpdatePlugins = filterUpdates(pluginConfigs);
                    List<File> files = downloadAllPlugins(needUpdatePlugins);
                    // downloadAllPlugins removes the manager plugin from the set once it downloads
                    // and never adds it to files. Example: 3 upgrades including the manager, all
                    // downloaded, gives a set of 2 and 2 files. Any failed download leaves fewer
                    // files than set entries, which gives -8.
                    if (files.size() != needUpdatePlugins.size()) {
                        callback.handleResult(-8, null);
                        return;
                    }
                    // -9 when any file fails to load; a RuntimeException anywhere in the run also
                    // reports -9.
                    if (!loadPluginFiles(files)) {
                        callback.handleResult(-9, null);
                        return;
                    }
                    preloadConfigInfo(pluginConfigs, adapter);
                    callback.handleResult(0, null);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    callback.handleResult(-9, null);
                } finally {
                    // Runs on every path, early returns included. It prunes stale old plugin files
                    // and clears outAdapter, so the next load uses the default unless setAdapter
                    // is called again.
                    removeOldPlugins();
                    outAdapter = null;
                }
            }
        });
    }

    private void removeOldPlugins() {
        List<File> files = PluginCacheHelper.getAllOldPluginFile();
        if (files == null || files.isEmpty()) {
            return;
        }

        for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
            final File file = iterator.next();
            long time = file.lastModified();
            // Deletes only files last modified more than 3 days ago, which is 259,200,000 ms.
            if (XulTime.currentTimeMillis() - time > TimeUnit.DAYS.toMillis(3)) {
                FileUtil.delete(file);
            }
        }
    }

    private List<File> downloadAllPlugins(Set<PluginInfo> plugins) {
        List<File> files = new ArrayList<>();
        // Downloads run one after another, each blocking the pool thread for up to the timeout.
        for (Iterator<PluginInfo> iterator = plugins.iterator(); iterator.hasNext(); ) {
            PluginInfo pluginConfig = iterator.next();
            String url = pluginConfig.getUrl();
            String path = getFileSavePath(pluginConfig);
            File file = downloadFile(url, path);
            String pluginSourceName = Properties.queryProperties("plugin_manager_name");
            // On success the manager plugin's version and path are saved and it is removed from
            // the caller's set; it is never loaded as a plugin here. On failure it stays in the
            // set, which causes the size mismatch.
            if (pluginSourceName.equals(pluginConfig.getName())) {
                if (file != null) {
                    PluginManagerInfo info = new PluginManagerInfo(pluginConfig.getVersion(), path);
                    PluginCacheHelper.saveManagerInfo(info);
                    iterator.remove();
                }
                continue;
            }
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    private boolean loadPluginFiles(List<File> files) {
        boolean result = true;
        // Only files for which checkUpgrade(file) is true are loaded, and skipped files do not
        // affect the result; an empty list returns true.
        for (File file : files) {
            if (PluginUtils.checkUpgrade(file)) {
                PluginInfo info = PluginInfoParser.parse(file);
                XulPlugin oldPlugin = null;
                File oldFile = null;
                // The previous plugin and its path are looked up before loadPlugin, so they refer
                // to the version in place before this load.
                if (info != null) {
                    oldPlugin = XulPluginManager.findPluginByName(info.getName());
                    oldFile = XulPluginManager.findPathByName(info.getName());
                }

                XulPlugin newPlugin = PluginManager.loadPlugin(file);
                if (newPlugin != null) {
                    // The old file is set aside only once its replacement has loaded.
                    removeOldPlugin(oldFile);
                    final String name = newPlugin.getName();
                    final String finished = " load finished !!!";
                    XulLog.d(TAG, name + finished);
                    onPluginFileInstallSuccess(file);
                    // The old instance is handed the new one through onUpgrade. Both casts require
                    // the plugins to be BasePlugin instances, otherwise a ClassCastException
                    // reaches the caller's catch.
                    if (oldPlugin != null) {
                        ((BasePlugin) oldPlugin).onUpgrade((BasePlugin) newPlugin);
                    }

                } else {
                    // One failure does not stop the loop; the remaining files are still loaded.
                    result = false;
                }
            }
        }
        return result;
    }

    private void onPluginFileInstallSuccess(File file) {

    }

    private void removeOldPlugin(File pluginFile) {
        // Nothing is marked when no earlier plugin had that name or its file is gone.
        if (pluginFile == null || !pluginFile.exists()) {
            return;
        }
        PluginCacheHelper.markPluginFileOld(pluginFile);
    }

    private File downloadFile(String url, final String filePath) {
        // The latch turns the asynchronous download into a blocking call; onStop, onError or
        // onSuccess counts it down.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean result = new AtomicBoolean(true);
        DownloadTask task = new DownloadTask.Builder()
                .setStorePath(filePath)
                .setUrl(url)
                .setDownloadListener(new DownloadListener() {

                    @Override
                    public void onStart(DownloadTask task) {

                    }

                    @Override
                    public void onStop(DownloadTask task) {
                        result.set(false);
                        // The partial file is deleted on stop or error so a later existence check
                        // cannot treat it as downloaded.
                        FileUtil.delete(filePath);
                        latch.countDown();
                    }

                    @Override
                    public void onError(DownloadTask task, int error) {
                        result.set(false);
                        FileUtil.delete(filePath);
                        latch.countDown();
                    }

                    @Override
                    public void onSuccess(DownloadTask task) {
                        result.set(true);
                        latch.countDown();
                    }

                    @Override
                    public void onProgress(DownloadTask task, float progress) {

                    }
                })
                .build();

        FileDownloader.getInstance().addTask(task);

        try {
            // Waits up to timeout seconds (10). On timeout, finished is false and null is returned
            // even if the download completes later; an interrupt also yields null.
            boolean finished = latch.await(getTimeout(), TimeUnit.SECONDS);
            File file = new File(filePath);
            // All three are required: the wait ended in time, the file exists, and no stop or
            // error was reported.
            if (finished && file.exists() && result.get()) {
                return file;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Set<PluginInfo> filterUpdates(Set<PluginConfig> pluginConfigs) {
        Set<PluginInfo> updateList = new HashSet<>();
        for (Iterator<PluginConfig> iterator = pluginConfigs.iterator(); iterator.hasNext(); ) {
            PluginConfig info = iterator.next();
            PluginInfo pInfo = info.getPInfo();
            // Keeps only the PluginInfo values for which checkUpgrade is true; an empty result
            // means nothing is downloaded.
            if (PluginUtils.checkUpgrade(pInfo)) {
                updateList.add(pInfo);
            }
        }
        return updateList;
    }

    private boolean preloadConfigInfo(Set<PluginConfig> pluginConfigs, PluginManagerConfigAdapter adapter) {
        for (Iterator<PluginConfig> iterator = pluginConfigs.iterator(); iterator.hasNext(); ) {
            PluginConfig pluginConfig = iterator.next();
            String configId = pluginConfig.getId();
            // Each config is loaded synchronously on the pool thread and stored under its id in
            // global settings; the method returns true in every case.
            XulDataNode dataNode = adapter.loadPluginConfigSync(configId);
            EnvironmentsProvider.insertGlobalSetting(configId, dataNode);
        }
        return true;
    }

    public void setAdapter(PluginManagerConfigAdapter adapter) {
        // Null is rejected so that a null outAdapter always means "use the default adapter".
        if(adapter == null) {
            throw new NullPointerException("adapter = null. ");
        }
        this.outAdapter = adapter;
    }
}
