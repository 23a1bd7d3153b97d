/*
 * Base Application for apps that host plugins. onCreate sets up logging and language handling,
 * registers a locale receiver, and then runs PluginApp.init with this object as the provider; on
 * failure it calls the subclass hook onPluginManagerLoadError. The class also routes "plugin/"
 * asset lookups to plugin resources, rewrites "scale:" image URLs to include a size, and registers
 * a debug command that forwards to an HTTP API. The current language code is cached in a field and
 * recomputed on each locale broadcast.
 */
package com.dalnorix.plugins.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.evs.debug.Version;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class PluginApplication extends XulApplication implements InitialPluginListProvider {
    public static final String INNER_LOCALE_CHANGED = "com.britenia.intent.action.LOCALE_CHANGED";
    public static final String ZH_CN = "zh-CN";
    public static final String EN_US = "en-US";
    public static final String DEFAULT_LANG = ZH_CN;
    private static final String TAG = "PluginApplication";
    /**
     * Set in onCreate. The provider methods below dereference it, so they must not be called
     * before onCreate.
     */
    private DefaultInitialPluginListProvider provider;
    /**
     * Null until getCurrentLang first computes it; each locale broadcast overwrites it.
     */
    private String currentLang;


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before PluginApp.init, which calls back into getInitialPluginList and
        // getPluginManagerName on this object.
        provider = new DefaultInitialPluginListProvider();
        XulLog.d(TAG, "PluginApplication onCreate invoked " + getProcessName(this));
        Version.printVersion();
        configLogUtil();
        LanguageHelper.initForAppCreate();
        registerLocaleChangedListener();
        // This instance is the provider, so with the default empty list only the manager plugin
        // loads unless a subclass overrides getInitialPluginList.
        if (!PluginApp.init(this, this)) {
            onPluginManagerLoadError();
        }

    }

    /**
     * Scans running processes for the entry whose pid matches this process. Returns null when the
     * list is null or no matching entry has a name; here the result is used only in a log line.
     */
    private String getProcessName(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        String processName = null;
        if (runningApps == null)
            return processName;

        for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
            if (proInfo.pid != android.os.Process.myPid())
                continue;
            if (proInfo.processName != null) {
                processName = proInfo.processName;
                break;
            }
        }
        return processName;
    }

    @Override
    public InputStream xulGetAssets(String src) {
        // 如果是 plugin/**
        if (src.startsWith("plugin/")) {
            return xulGetAssets("file:///.assets/" + src);
        }
        if (src.startsWith("file:///.assets/plugin/")) {
            int nameEndIndex = src.indexOf('/', "file:///.assets/plugin/".length());
            if (nameEndIndex >= 0) {
                String pluginName = src.substring("file:///.assets/plugin/".length(), nameEndIndex);
                InputStream pluginResourceId = loadResourceFromPlugin(pluginName, src.substring("file:///.assets/".length()));
                if (pluginResourceId != null) {
                    return pluginResourceId;
                }
            } else {
                return null;
            }
        }
        // Strips the prefix wherever it occurs, then lets the base class load from app assets.
        return super.xulGetAssets(src.replace("file:///.assets/", ""));
    }

    protected InputStream loadResourceFromPlugin(String pluginName, String resourceName) {
        return XulPluginManager.loadPluginResource(pluginName, resourceName);
    }

    public String getCurrentLang() {
        if (currentLang == null) {
            currentLang = parseCurrentLang();
        }

        return currentLang;
    }

    private void registerLocaleChangedListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(INNER_LOCALE_CHANGED);
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Copies the current default locale into the base context's resources before
                // currentLang is recomputed, so resources and the language code agree when
                // onLocaleChanged runs.
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = Locale.getDefault();
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                currentLang = parseCurrentLang();
                onLocaleChanged();
            }
        }, intentFilter);
    }

    /**
     * Maps the default locale to one of three codes. Chinese gives zh-CN, or zh-TW when the
     * country matches TRADITIONAL_CHINESE's (TW); English gives en-US; anything else falls back to
     * zh-CN. For example, zh_HK gives zh-CN and fr_FR gives zh-CN.
     */
    public static String parseCurrentLang() {
        Locale locale = Locale.getDefault();
        String currentLang;
        String lang = locale.getLanguage();
        XulLog.i(TAG, "default_language " + lang);
        if (lang.equals(Locale.CHINESE.getLanguage()) || lang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) || lang.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            //语言是中文，如果是繁体的，返回中国台湾，否则都是中国大陆
            currentLang = ZH_CN;
            if (locale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
                currentLang = "zh-TW";
            }
        } else if (lang.equals(Locale.ENGLISH.getLanguage()) || lang.equals(Locale.UK.getLanguage()) || lang.equals(Locale.US.getLanguage()) || lang.equals(Locale.CANADA.getLanguage())) {
            //英语系语言统一按英文处理
            currentLang = EN_US;

        } else {

            //其他语言按默认中文简体处理
            currentLang = ZH_CN;

        }


        return currentLang;
    }

    public void onLocaleChanged() {
        // Reads through getCurrentLang, which after a broadcast already holds the recomputed
        // value.
        LanguageHelper.onLocalChanged(getCurrentLang());
    }

    @Override
    public void xulLoadLayouts(String layoutsPath) {
        // Layout loading is handed entirely to LanguageHelper, and the base implementation is not
        // called.
        LanguageHelper.loadXul(layoutsPath);
    }

    @Override
    public String xulResolvePath(XulWorker.DownloadItem downloadItem, String url) {
        if (url.startsWith("scale:") && downloadItem instanceof XulWorker.DrawableItem) {
            XulWorker.DrawableItem drawableItem = (XulWorker.DrawableItem) downloadItem;
            // 6 is the length of "scale:".
            url = url.substring(6);
            if (TextUtils.isEmpty(url)) {
                url = "";
            } else {
                int width = 0;
                int height = 0;
                if (drawableItem.target_width != 0 && drawableItem.target_height != 0) {
                    width = drawableItem.target_width;
                    height = drawableItem.target_height;
                } else if (drawableItem.width != 0 && drawableItem.height != 0) {
                    width = drawableItem.width;
                    height = drawableItem.height;
                }
                if (width != 0 && height != 0) {
                    int index = url.lastIndexOf('/');
                    if (index > 0) {
                        url = String.format("%s/%dx%d/%s", url.substring(0, index), width, height, url.substring(index + 1));
                    }
                }
            }
        } else {
            // URLs without the "scale:" prefix, and items that are not drawables, go to the
            // default resolver.
            url = super.xulResolvePath(downloadItem, url);
        }
        return url;
    }

    private void configLogUtil() {
        XulLog.setAllowLog(true); // 是否输出日志
        XulLog.setLogLevel(XulLog.LogType.DEBUG);  // 日志输出等级
    }


    @Override
    public void onLoadXul() {
        super.onLoadXul();

    }

    @Override
    public void onRegisterXulBehaviors() {
        super.onRegisterXulBehaviors();
        // Handles debug commands of the form "/api/exec-ottapi/<api>". The remainder becomes a new
        // HTTP task, the request's queries are copied onto it, and the reply is sent later from
        // the task callback. Any other command returns null.
        XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
            @Override
            public XulHttpServer.XulHttpServerResponse execCommand(String command, XulHttpServer.XulHttpServerHandler server, XulHttpServer.XulHttpServerRequest request) {
                if (!command.startsWith("/api/exec-ottapi/")) {
                    return null;
                }

                String api = command.substring("/api/exec-ottapi/".length());
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask(api);
                if (request.queries != null) {
                    for (Map.Entry<String, String> entry : request.queries.entrySet()) {
                        task.addQuery(entry.getKey(), entry.getValue());
                    }
                }
                final XulHttpServer.XulHttpServerResponse response = server.getResponse(request);
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response1) {
                        // Copies status and message from the upstream response and always labels
                        // the body text/xml. The body is written only when data is present, and
                        // send is called in every case.
                        response.setStatus(response1.code).setMessage(response1.message).addHeader("Content-Type", "text/xml");
                        if (response1.data != null) {
                            response.writeStream(response1.data);
                        }
                        response.send();
                        return 0;
                    }
                });

                // Signals that the reply will be sent asynchronously from onResult above.
                return XulDebugServer.PENDING_RESPONSE;
            }
        });
    }

    @Override
    public List<PluginItem> getInitialPluginList() {
        return provider.getInitialPluginList();
    }

    @Override
    public String getPluginManagerName() {
        return provider.getPluginManagerName();
    }

    /**
     * Called from onCreate when the manager plugin could be loaded neither from the cache nor from
     * assets.
     */
    protected abstract void onPluginManagerLoadError();
}
