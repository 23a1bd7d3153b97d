/*
 * Boots the application. onCreate initialises storage, statistics, plugin properties, the time
 * zone, the debug and media servers, version config, HTTP filters, a repeating message, page
 * tracking, crash handling, and network and home-key watching, then registers the custom widgets.
 * The other overrides let the plugin application base class load global layouts, fall back to a
 * local plugin manager, and register behaviors, providers and renders by scanning packages. They
 * also chain three image caches and rewrite "scale:" image URIs into resized-image URLs. The
 * static startTime and plugin fields are shared with the rest of the program.
 */
package com.dalnorix.evs;

import android.text.TextUtils;

import com.dalnorix.evs.crash.FireCrash;
import com.dalnorix.evs.custom.widgets.AbsoluteLayoutView;
import com.dalnorix.evs.custom.widgets.ButtonView;
import com.dalnorix.evs.custom.widgets.LabelView;
import com.dalnorix.evs.custom.widgets.PosterView;
import com.dalnorix.evs.debug.DebugHelper;
import com.dalnorix.evs.debug.Version;
import com.dalnorix.evs.ottapi.OttApiCache;
import com.dalnorix.evs.ottapi.OttApiRequestCompensator;
import com.dalnorix.evs.ottapi.OttApiRequestRestfulAdapter;
import com.dalnorix.evs.ottapi.OttApiResponseHandle;
import com.dalnorix.evs.ottapi.OttFakeData;
import com.dalnorix.evs.provider.StartUpProviderV2;
import com.dalnorix.evs.receiver.HomeKeyWatcher;
import com.dalnorix.evs.schedulingcontrol.content.XulMediaServer;
import com.dalnorix.evs.schedulingcontrol.content.debug.MediaProxyAndDownloadMonitor;
import com.dalnorix.evs.schedulingcontrol.content.helper.ImageCacheHelper;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketImagesCache;
import com.dalnorix.evs.utils.NetTools;
import com.dalnorix.evs.utils.ScreenCaptureUtils;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.utils.TimeTracker;
import com.dalnorix.evs.utils.WelcomeImageHelper;
import com.dalnorix.evs.version.AppConfigManager;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.content.Properties;
import com.dalnorix.plugins.compat.PluginCompat;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.DataCollect;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpClientFilter;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpStatisticFilter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.litepal.LitePal;

public class App extends PluginApplication {
    /**
     * Wall-clock milliseconds at the start of onCreate; zero until onCreate runs, and read through
     * startTime().
     */
    private static long startTime;

    public static final String XUL_GLOBAL_SELECTORS = "xul_layouts/xul_global_selectors.xml";
    public static final String XUL_GLOBAL_TOAST = "xul_layouts/xul_global_toast.xml";
    public static final String XUL_GLOBAL_TOAST_V = "xul_layouts/xul_global_toast_v.xml";

    public static long startTime() {
        return startTime;
    }

    public static final String TAG = "App";
    /**
     * Set only by onPluginManagerLoadError when the fallback plugin manager loads; stays null
     * otherwise.
     */
    public static BasePlugin plugin;

    @Override
    public void onCreate() {
        // Recorded first, so the startup timing covers every step below.
        startTime = System.currentTimeMillis();
        TimeTracker.time("app.startup.time(ms)");
        LitePal.initialize(this);
        StcBigDataHelper.onAppStart();
        // Runs before super.onCreate(), so the plugin manager name and welcome page properties are
        // already set when the base class's onCreate executes.
        configPlugin();
        TimeZone timezone = TimeZone.getDefault();
        long timezoneRawOffset = timezone.getRawOffset();
        // Converts the raw offset (milliseconds, without daylight saving) to whole hours by
        // integer division. For example, +5:30 gives 19800000 / 3600000 = 5, so a zone with a
        // fractional-hour offset loses its minutes.
        XulTime.setTimeZoneOffset((int) (timezoneRawOffset / TimeUnit.HOURS.toMillis(1)));
        XulDebugServer.startUp(55551);
        XulMediaServer.startUp();
        // Also placed before super.onCreate(), so app config and version are set up before the
        // base class starts.
        initVersion();
        super.onCreate();
        // HTTP filters are installed only after super.onCreate(); the class order comes from
        // getXulHttpStackFilters.
        XulHttpStack.initFilters(getXulHttpStackFilters());
        startCommonMessage();

        // Must run before homeKeyWatcher(), because it creates the presenter list that
        // finishAllPage walks when Home is pressed.
        UiManager.initUiManager();
        FireCrash.install(this);
        FireCrash.setEnableAppRestart(true);
        SystemUtil.onAppStartUp();
        MediaProxyAndDownloadMonitor.config(false);
        StcBigDataHelper.startUp(this);
        DataCollect.INSTANCE.init();

        homeKeyWatcher();
        NetTools.watchNetwork(this);
        ScreenCaptureUtils.i().init();

        registerCustomUi();
    }

    private void configPlugin() {
        Properties.addProperties("plugin_manager_name", "manager");
        Properties.addProperties("welcome_page_id", "page_welcome");
        Properties.addProperties("welcome_page_behavior", "WelcomePage");
        // The welcome layout follows screen orientation; the _v file is used when the screen is
        // not horizontal.
        Properties.addProperties("welcome_page_file",
                SystemUtil.isHorizontal() ?
                        "file:///.assets/plugin/manager/xul_welcome_page.xml" :
                        "file:///.assets/plugin/manager/xul_welcome_page_v.xml"
        );
    }

    @Override
    public void onLoadXul() {
        xulLoadLayouts(XUL_GLOBAL_SELECTORS);
        // Global selectors load first, then the toast layout that matches the orientation.
        xulLoadLayouts(SystemUtil.isHorizontal() ? XUL_GLOBAL_TOAST : XUL_GLOBAL_TOAST_V);
    }

    private static void initVersion() {
        AppConfigManager.instance().config(getAppContext());

        XulLog.i(TAG, "AppVersion.getVersion() = " + AppVersion.getVersion());

        Version.config();
    }

    /**
     * The returned array keeps the order in which the classes are added, from the client filter to
     * the statistic filter.
     */
    private Class[] getXulHttpStackFilters() {
        ArrayList<Class> filters = new ArrayList<Class>();
        filters.add(XulHttpClientFilter.class);
        filters.add(OttFakeData.class);
        filters.add(OttApiCache.class);
        filters.add(OttApiResponseHandle.class);
        filters.add(OttApiRequestRestfulAdapter.class);
        filters.add(OttApiRequestCompensator.class);
        filters.add(XulHttpStatisticFilter.class);
        return filters.toArray(new Class[filters.size()]);
    }

    /**
     * Fallback when the plugin manager fails to load. The manager plugin class is loaded locally,
     * given this app's own APK as its dex path, and told it is loaded. Any failure prints the
     * stack trace and is rethrown as an IllegalStateException with a localized message, so the
     * error propagates instead of being swallowed.
     */
    @Override
    protected void onPluginManagerLoadError() {
        try {
            plugin = (BasePlugin) XulPluginManager.loadLocalPlugin("com.dalnorix.plugin.manager.Plugin");
            PluginCompat.setDexFilePath(plugin, getAppContext().getPackageResourcePath());
            plugin.onLoaded();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(LanguageHelper.getText("app_plugin_manager_load_error"));
        }
    }

    @Override
    public void onRegisterXulBehaviors() {
        super.onRegisterXulBehaviors();
        registerComponents();
    }

    /**
     * Scans four packages; both render packages use XulViewRender as the base class, and the debug
     * registrations run after the scans.
     */
    private void registerComponents() {
        String behaviorPkgName = "com.dalnorix.evs.behavior";
        autoRegister(behaviorPkgName, XulUiBehavior.class);

        String providerPkgName = "com.dalnorix.evs.provider";
        autoRegister(providerPkgName, DataProvider.class);

        String renderPkgName = "com.dalnorix.evs.render";
        autoRegister(renderPkgName, XulViewRender.class);

        String dynamicRenderPkgName = "com.dalnorix.evs.dynamicUi";
        autoRegister(dynamicRenderPkgName, XulViewRender.class);

        DebugHelper.register();
    }

    /**
     * Finds the classes in pkgName and calls the public no-argument register() of each one
     * assignable to baseClass. invoke passes the Class object as receiver, which is ignored for a
     * static method. A class that fails to load, lacks register() or throws is skipped without
     * logging. An empty pkgName or a null baseClass does nothing.
     */
    private void autoRegister(String pkgName, Class baseClass) {
        XulLog.d("App", "autoRegister ", pkgName);
        if (!TextUtils.isEmpty(pkgName) && baseClass != null) {
            Set<String> classList = XulSystemUtil.getClassInPackage(getAppContext(), pkgName);
            for (String className : classList) {
                try {
                    Class curClass = Class.forName(className);
                    if (baseClass.isAssignableFrom(curClass)) {
                        XulLog.d("App", "autoRegister ", className);
                        Method registerMethod = curClass.getMethod("register");
                        registerMethod.setAccessible(true);
                        registerMethod.invoke(curClass);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * Posts a sticky message with this tag every second, repeated Integer.MAX_VALUE times; at one
     * per second that is about 68 years, so in practice it lasts for the life of the process.
     */
    private void startCommonMessage() {

        // 启动消息
        XulMessageCenter.buildMessage()
                .setTag(49153)
                .setInterval(TimeUnit.SECONDS.toMillis(1))
                .setRepeat(Integer.MAX_VALUE)
                .postSticky();
    }

    public static void onUserLogout() {
        WelcomeImageHelper.disableWelcomeImages();
        StartUpProviderV2.onUserLogout();
    }

    @Override
    public boolean xulStoreCachedData(String key, InputStream data) {
        // Offers the data to the gasket image cache, then the image cache helper, then the base
        // class. The || chain stops at the first store that returns true, so the later stores
        // never receive that stream.
        return GasketImagesCache.store(key, data) ||
                ImageCacheHelper.checkAndStoreImage(key, data) ||
                super.xulStoreCachedData(key, data);
    }

    @Override
    public InputStream xulLoadCachedData(String key) {
        // Looks up in the same order as xulStoreCachedData, moving on only when a lookup returns
        // null; the result is null only if all three miss.
        InputStream is = GasketImagesCache.load(key);
        if (is == null) {
            is = ImageCacheHelper.checkAndLoadImage(key);
            if (is == null) {
                is = super.xulLoadCachedData(key);
            }
        }
        return is;
    }

    @Override
    public String xulResolvePath(XulWorker.DownloadItem item, String uri) {
        // Handles only "scale:" URIs on drawable items; everything else goes to the base class.
        if (uri.startsWith("scale:") && item instanceof XulWorker.DrawableItem) {
            XulWorker.DrawableItem drawableItem = (XulWorker.DrawableItem) item;
            // 6 is the length of "scale:".
            String url = uri.substring(6);
            String ret_url = "";
            if (!TextUtils.isEmpty(url)) {
                int w = 0;
                int h = 0;
                StringBuilder params = new StringBuilder();
                params.append(url);
                // The target size takes precedence over the item's own size. A pair is used only
                // when both sides are non-zero, so a target of 300x0 falls back to width and
                // height.
                if (drawableItem.target_width != 0 && drawableItem.target_height != 0) {
                    w = drawableItem.target_width;
                    h = drawableItem.target_height;
                } else if (drawableItem.width != 0 && drawableItem.height != 0) {
                    w = drawableItem.width;
                    h = drawableItem.height;
                }
                if (w != 0 && h != 0) {
                    params.append(String.format(
                            "%sprocess=image_resize,h_%d,w_%d", url.indexOf('?') >= 0 ? "&" : "?", h, w
                    ));
                }
                ret_url = params.toString();
                XulLog.d("App", "image url is " + ret_url);
            }
            // An empty URL after the prefix returns "" rather than delegating to the base class.
            return ret_url;
        }
        return super.xulResolvePath(item, uri);
    }

    /**
     * A Home press destroys every tracked page and then calls SystemUtil.exit(); a long press is
     * ignored.
     */
    private void homeKeyWatcher() {
        HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(getAppContext());
        homeKeyWatcher.setHomeKeyWatchListener(new HomeKeyWatcher.HomeKeyWatchListener() {
            @Override
            public void onHomeBtnPress() {
                UiManager.finishAllPage();
                SystemUtil.exit();
            }

            @Override
            public void onHomeBtnLongPress() {
                // do nothing
            }
        });
        homeKeyWatcher.startWatch();
    }

    /**
     * Registers the four custom widget types as the last step of onCreate.
     */
    private void registerCustomUi(){
        AbsoluteLayoutView.register();
        ButtonView.register();
        LabelView.register();
        PosterView.register();

    }
}
