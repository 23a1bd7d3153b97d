/*
 * Installs plugin jar files into PluginManager from three sources: jars bundled in assets, files
 * cached on disk, and a remote manifest downloaded on demand. A remote run happens on a background
 * pool and only one runs at a time. Callers that arrive during a run add their callback to
 * listeners, and the result is posted to the main looper, which clears the running flag and
 * answers every queued callback. Each download blocks its thread on a latch with a timeout. A
 * replaced plugin's file is marked old and deleted once it is older than three days.
 */
package com.dalnorix.plugin.manager;

import android.text.TextUtils;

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
import com.dalnorix.xul.XulUtils;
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
    public static final String TAG = "PluginLoader";
    /**
     * Bit flags for start. Disk is tested before assets, so a flag combining both loads only from
     * disk.
     */
    public static final int FLAG_FROM_ASSETS = 0x01;                                            //从assets的jar中加载插件
    public static final int FLAG_FROM_DISK = 0x02;                                              //从插件更新目录下加载插件
    public static final int FLAG_FROM_REMOTE = 0x04;                                            //从远程服务器加载插件

    /**
     * True while a remote run is in progress. loadPlugins sets it, and it is cleared on the main
     * looper just before callbacks run.
     */
    private AtomicBoolean running;
    /**
     * Callbacks waiting for the current remote run; access is guarded by synchronizing on this
     * list.
     */
    private List<Callback> listeners;
    private PluginManagerConfigAdapter adapter;
    /**
     * Adapter from setAdapter. It takes precedence over the default for the next remote run and is
     * cleared when that run ends.
     */
    private PluginManagerConfigAdapter outAdapter;
    private static Executor taskExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Plugin Prepare Thread");
        }
    });
    /**
     * Seconds downloadFile waits for each download.
     */
    private static long timeout = 10;

    public static long getTimeout() {
        return timeout;
    }

    private PluginLoader() {
        running = new AtomicBoolean();
        listeners = new ArrayList<>();

        adapter = new DefaultConfigAdapter();
        // Registering here means the first call to i() also makes this instance the one
        // PluginLoaderHelper uses.
        PluginLoaderHelper.setInstance(this);
    }

    public static PluginLoader i() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on the first i() call, and class initialisation makes
     * that thread-safe.
     */
    private static class SingletonHolder {
        private static final PluginLoader INSTANCE = new PluginLoader();
    }

    public boolean loadDiskPlugins() {
        // The non-short-circuit & runs both the disk and the assets load even if the first fails;
        // the result is true only if both succeed.
        return i().start(PluginLoader.FLAG_FROM_DISK) & i().start(PluginLoader.FLAG_FROM_ASSETS);
    }

    /**
     * Runs entirely on the caller's thread, blocking up to the timeout for each download.
     */
    public void checkPluginUpgrade() {
        XulDataNode root = PluginUpgradeHelper.checkPluginUpgrade();
        if (root == null) {
            return;
        }
        if (root.hasChild()) {
            XulDataNode child = root.getFirstChild();
            Set<PluginInfo> infos = new HashSet<>();
            for (; child != null; child = child.getNext()) {
                String pluginId = child.getChildNodeValue("pluginId");
                String url = child.getChildNodeValue("url");
                int version = XulUtils.tryParseInt(child.getChildNodeValue("version"));
                String name = getPluginName(pluginId);
                // A pluginId with no plugin in PluginManager gets an empty name and is skipped.
                if (TextUtils.isEmpty(name)){
                    continue;
                }
                PluginInfo info = new PluginInfo(pluginId, name, url, version);
                if (PluginUtils.checkUpgrade(info)) {
                    infos.add(info);
                }
            }
            if (infos.isEmpty()) {
                return;
            }
            List<File> files = downloadAllPlugins(infos);
            loadPluginFiles(files);
        }
    }

    private String getPluginName(String pluginId) {
        BasePlugin plugin = PluginManager.findPluginById(pluginId);
        if (plugin == null){
            return  "";
        }
        return plugin.getPluginName();
    }

    /**
     * Every callback is queued. Only the caller that flips running from false to true starts a
     * run, and callers during that run are answered by its result.
     */
    public void loadPlugins(Callback callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
        if (running.getAndSet(true)) {
            XulLog.d(TAG, "running = " + running.get());
            return;
        } else {
            Callback outerCallback = new Callback() {
                @Override
                public void handleResult(int result, XulDataNode data) {
                    if (result == 0) {
                        postSuccess();
                    } else {
                        postError(result);
                    }
                }
            };
            PluginManagerConfigAdapter configAdapter = outAdapter == null ? this.adapter : outAdapter;
            startInstallPluginFromRemote(outerCallback, configAdapter);
        }
    }

    /**
     * Collected into a set, so configs with equal PluginInfo values appear once.
     */
    public static Set<PluginInfo> getAllPlugins(List<PluginConfig> manifest) {
        Set<PluginInfo> manifestPlugins = new HashSet<>();
        for (PluginConfig pc : manifest) {
            PluginInfo info = pc.getPInfo();
            manifestPlugins.add(info);
        }
        return manifestPlugins;
    }

    /**
     * Both postSuccess and postError clear running on the main thread before notifying, so a
     * callback that calls loadPlugins starts a fresh run.
     */
    private void postSuccess() {
        PluginApplication.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                running.getAndSet(false);
                onSuccess();
            }
        });
    }

    private void postError(final int result) {
        PluginApplication.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                running.getAndSet(false);
                onError(result);
            }
        });
    }

    /**
     * A plugin whose name equals the plugin_manager_name property is saved to the manager's own
     * file; any other gets its per-plugin cache path.
     */
    public static String getFileSavePath(PluginInfo info) {
        String name = info.getName();
        if (!TextUtils.isEmpty(name) && name.equals(Properties.queryProperties("plugin_manager_name"))) {
            return PluginCacheHelper.getPluginManagerFile().getAbsolutePath();
        } else {
            return PluginCacheHelper.getPluginFile(info).getAbsolutePath();
        }
    }

    /**
     * The list is copied and cleared under the lock, then callbacks run outside it, so one can
     * register for a later run.
     */
    private void onError(int result) {
        Callback[] callbacks;
        synchronized (listeners) {
            int size = listeners.size();
            callbacks = new Callback[size];
            listeners.toArray(callbacks);
            clearListeners();
        }
        if (callbacks != null) {
            for (Callback callback : callbacks) {
                callback.handleResult(result, null);
            }
        }
    }

    /**
     * Called from onError and onSuccess while they hold the listeners lock.
     */
    public void clearListeners() {
        listeners.clear();
    }

    public void onSuccess() {
        Callback[] callbacks;
        synchronized (listeners) {
            int size = listeners.size();
            callbacks = new Callback[size];
            listeners.toArray(callbacks);
            clearListeners();
        }
        if (callbacks != null) {
            for (Callback callback : callbacks) {
                callback.handleResult(0, null);
            }
        }
    }

    public boolean start(int flag) {
        return start(flag, null);
    }

    public boolean start(int flag, final Callback callback) {
        Callback outerCallback = new Callback() {
            @Override
            public void handleResult(int result, XulDataNode data) {
                if (callback != null) {
                    callback.handleResult(result, data);
                }
            }
        };
        // A flag with neither bit set, such as FLAG_FROM_REMOTE alone, returns true without
        // loading anything.
        if ((flag & FLAG_FROM_DISK) == FLAG_FROM_DISK) {
            return startInstallPluginFromDisk(outerCallback);
        } else if ((flag & FLAG_FROM_ASSETS) == FLAG_FROM_ASSETS) {
            return startInstallPluginFromAssets(outerCallback);
        }
        return true;
    }

    /**
     * The callback runs only on success; otherwise false is returned silently.
     */
    private boolean startInstallPluginFromDisk(Callback callback) {
        boolean result;
        List<File> list = PluginCacheHelper.getAllRemoteCachePluginFile();
        if (loadPluginFiles(list)) {
            result = true;
            callback.handleResult(0, null);
        } else {
            result = false;
        }
        return result;
    }

    private boolean startInstallPluginFromAssets(Callback callback) {
        boolean result = false;
        try {
            // Each asset under "jars" is copied by base name, so "foo.jar" becomes "foo", and then
            // every asset plugin file is loaded.
            String[] jarNames = PluginApplication.getAppInstance().getAssets().list("jars");
            for (String jarName : jarNames) {
                jarName = jarName.replace(".jar", "");
                PluginCacheHelper.copyAssetsPluginFile(jarName);
            }
            List<File> files = PluginCacheHelper.getAllAssetsPluginFile();
            if (loadPluginFiles(files)) {
                callback.handleResult(0, null);
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void startInstallPluginFromRemote(final Callback callback, final PluginManagerConfigAdapter adapter) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Set<PluginConfig> manifest = adapter.getPluginConfigs();
                    if (manifest == null || manifest.isEmpty()) {
                        // Result codes: -7 for an empty or missing manifest, -8 for a download
                        // count mismatch, -9 for a load failure or RuntimeException, and 0 for
                        // success.
                        callback.handleResult(-7, null);
                        return;
                    }
                    // Every config is registered, including those that need no update.
                    AppPluginConfigs.registerConfigAll(manifest);
                    Set<PluginInfo> infoList = filterUpdates(manifest);
                    List<File> files = downloadAllPlugins(infoList);

                    // The manager plugin is downloaded but kept out of the returned files, so it
                    // is subtracted. With four updates including the manager, three files are
                    // expected, and one failed download leaves two, giving -8.
                    int expected = infoList.size();
                    for (PluginInfo info : infoList) {
                        if (Properties.queryProperties("plugin_manager_name").equals(info.getName())) {
                            expected--;
                        }
                    }
                    if (files.size() != expected) {
                        callback.handleResult(-8, null);
                        return;
                    }
                    if (loadPluginFiles(files)) {
                        // Configs are preloaded before the callback, so callers are notified only
                        // after they are ready.
                        preloadConfigInfo(manifest, adapter);
                        //加载全部完成才执行回调
                        callback.handleResult(0, null);
                    } else {
                        callback.handleResult(-9, null);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    callback.handleResult(-9, null);
                } finally {
                    // Old files are pruned and the one-shot adapter cleared whatever the outcome.
                    removeOldPlugins();
                    outAdapter = null;
                }
            }
        });
    }

    private void removeOldPlugins() {
        List<File> oldFiles = PluginCacheHelper.getAllOldPluginFile();
        if (oldFiles != null && !oldFiles.isEmpty()) {
            Iterator<File> fileIterator = oldFiles.iterator();
            while (fileIterator.hasNext()) {
                File file = fileIterator.next();
                long lastModified = file.lastModified();
                long currentTimeMillis = XulTime.currentTimeMillis();
                long diff = currentTimeMillis - lastModified;
                //旧插件文件保留3天
                if (diff > TimeUnit.DAYS.toMillis(3)) {
                    FileUtil.delete(file);
                }
            }
        }
    }

    /**
     * Downloads run one after another, each waiting up to the timeout; failed downloads are left
     * out of the result.
     */
    private List<File> downloadAllPlugins(Set<PluginInfo> plugins) {
        List<File> pluginFiles = new ArrayList<File>();
        for (PluginInfo info : plugins) {
            String savePath = getFileSavePath(info);
            File file = downloadFile(info.getUrl(), savePath);
            //保存Manager版本信息
            if (Properties.queryProperties("plugin_manager_name").equals(info.getName())) {
                if (file != null) {
                    PluginManagerInfo managerInfo = new PluginManagerInfo(info.getVersion(), savePath);
                    PluginCacheHelper.saveManagerInfo(managerInfo);
                }
            } else {
                if (file != null) {
                    pluginFiles.add(file);
                }
            }
        }
        return pluginFiles;
    }

    /**
     * Files that checkUpgrade rejects are skipped without counting as failures. A null from
     * loadPlugin makes the result false, but later files are still tried.
     */
    private boolean loadPluginFiles(List<File> pluginFile) {
        boolean result = true;
        for (File pFile : pluginFile) {
            if (PluginUtils.checkUpgrade(pFile)) {
                PluginInfo info = PluginInfoParser.parse(pFile);
                XulPlugin oldPlugin = null;
                File oldPluginFile = null;
                // Without parsed info no old plugin is looked up, so the new one loads with no
                // onUpgrade call.
                if (info != null) {
                    oldPlugin = XulPluginManager.findPluginByName(info.getName());
                    oldPluginFile = XulPluginManager.findPathByName(info.getName());
                }
                XulPlugin newPlugin = PluginManager.loadPlugin(pFile);
                if (newPlugin == null) {
                    result = false;
                    continue;
                }
                // The old file is set aside only once its replacement has loaded.
                removeOldPlugin(oldPluginFile);
                XulLog.d(TAG, newPlugin.getName() + " load finished !!!");
                onPluginFileInstallSuccess(pFile);

                if (oldPlugin != null) {
                    ((BasePlugin) oldPlugin).onUpgrade((BasePlugin) newPlugin);
                }
            }
        }
        return result;
    }

    private void onPluginFileInstallSuccess(File pFile) {
    }

    private void removeOldPlugin(File oldPluginFile) {
        if (oldPluginFile != null && oldPluginFile.exists()) {
            PluginCacheHelper.markPluginFileOld(oldPluginFile);
        }
    }

    /**
     * Blocks the calling thread for up to the timeout. It returns the file only when onSuccess ran
     * and the file exists, otherwise null.
     */
    private File downloadFile(String url, final String savePath) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean result = new AtomicBoolean(false);
        //等待文件下载完成
        DownloadTask task = new DownloadTask.Builder()
                .setStorePath(savePath)
                .setUrl(url)
                .setDownloadListener(new DownloadListener() {
                    public void onStart(DownloadTask task) {
                    }

                    public void onStop(DownloadTask task) {
                        // A stopped or failed download deletes any partial file at the save path
                        // before releasing the wait.
                        result.set(false);
                        FileUtil.delete(savePath);
                        latch.countDown();
                    }

                    public void onError(DownloadTask task, int errCode) {
                        result.set(false);
                        FileUtil.delete(savePath);
                        latch.countDown();
                    }

                    public void onSuccess(DownloadTask task) {
                        result.set(true);
                        latch.countDown();

                    }

                    public void onProgress(DownloadTask task, float progress) {
                    }
                })
                .build();
        FileDownloader.getInstance().addTask(task);
        try {

            // The return value is ignored. After a timeout, result is still false unless onSuccess
            // ran, so null is returned.
            latch.await(getTimeout(), TimeUnit.SECONDS);
            File file = new File(savePath);
            if (file.exists() && result.get()) {
                return file;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps only the manifest entries PluginUtils.checkUpgrade accepts.
     */
    private Set<PluginInfo> filterUpdates(Set<PluginConfig> manifest) {
        Set<PluginInfo> updateList = new HashSet<>();
        for (PluginConfig info : manifest) {
            PluginInfo pInfo = info.getPInfo();
            if (PluginUtils.checkUpgrade(pInfo)) {
                updateList.add(pInfo);
            }
        }
        return updateList;
    }

    /**
     * Waits with no timeout until the latch, sized to the number of configs and passed to each
     * loadPluginConfig call, reaches zero. It always returns true.
     */
    private boolean preloadConfigInfo(Set<PluginConfig> infoSet, PluginManagerConfigAdapter adapter) {
        if (infoSet == null || infoSet.isEmpty()) {
            return true;
        }
        int size = infoSet.size();
        CountDownLatch latch = new CountDownLatch(size);
        for (PluginConfig config : infoSet) {
            String id = config.getId();
            adapter.loadPluginConfig(id, latch);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Null is rejected, and the adapter applies only to the next remote run, after which it is
     * cleared.
     */
    public void setAdapter(PluginManagerConfigAdapter adapter) {
        if (adapter == null) {
            throw new NullPointerException("adapter = null. ");
        }
        this.outAdapter = adapter;
    }
}
