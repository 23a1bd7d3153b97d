package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.schedulingcontrol.ControllableManager;
import com.dalnorix.plugin.manager.PluginManager;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.app.utils.PluginInfoParser;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.server.StandInServer;

/** Every built plugin is loaded by the started program, and a plugin jar of the build loads through the manager. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    @Test
    public void everyBuiltPluginIsLoadedAndListed() throws Exception {
        Servers servers = Servers.start(StandInServer.defaultDataDir());
        try {
            Host host = Host.boot(servers);
            assertNotNull(host.waitForPage("page_welcome", 20000));

            // Each plugin module puts its plugin_protocol.xml on the program's class path.
            Set<URL> protocols = new LinkedHashSet<>(Collections.list(getClass().getClassLoader().getResources("plugin_protocol.xml")));
            assertEquals(17, protocols.size());
            String listed = TestData.get("http://127.0.0.1:55551/api/get-object/PluginManager");
            for (URL url : protocols) {
                XulDataNode protocol = XulDataNode.build(url.openStream());
                String name = protocol.getAttributeValue("name");
                BasePlugin plugin = (BasePlugin) XulPluginManager.findPluginByName(name);
                assertNotNull(name, plugin);
                assertEquals(name, protocol.getAttributeValue("id"), plugin.getPluginId());
                assertEquals(name, protocol.getAttributeValue("version"), String.valueOf(plugin.getPluginVersion()));
                assertTrue(name, listed.contains("name=\"" + name + "\" version=\"" + plugin.getPluginVersion() + "\""));
                // The pages its protocol names are registered.
                for (XulDataNode page = protocol.getFirstChild(); page != null; page = page.getNext()) {
                    assertTrue(page.getAttributeValue("id"), BaseUiManager.get().hasPage(page.getAttributeValue("id")));
                }
            }
            // onLoaded loaded each plugin's language file; layouts come through xulGetAssets.
            assertEquals("Upgrade now", LanguageHelper.getText("upgrade_now"));
            assertNotNull(PluginApplication.getAppInstance().xulGetAssets("file:///.assets/plugin/upgrade/xul_upgrade.xml"));
            // plaintext registers the controllable that ControllerCenter routes plain_text items to.
            assertEquals("plain_text", ControllableManager.obtainObject("plain_text", null).getType());
            // page_schedule_downloader keeps 001's debug behavior: 016's register() is never called.
            TestData.get("http://127.0.0.1:55551/api/exec-object/PluginManager/open-page/page_schedule_downloader");
            XulRenderContext downloader = host.waitForPage("page_schedule_downloader", 10000);
            assertEquals(com.dalnorix.evs.debug.ScheduleDownloaderBehavior.class, downloader.getBehavior().getClass());

            // The reactor's jar of a plugin module (with its plugin_protocol.xml) loads through the manager and
            // replaces the plugin of that name; its resources then come from the jar.
            XulPlugin old = XulPluginManager.findPluginByName("loading");
            File jar = PluginJars.jar("com.dalnorix.plugin.loading.Plugin",
                    new File(Files.createTempDirectory("jars").toFile(), "loading.jar"));
            PluginInfo info = PluginInfoParser.parse(jar);
            assertEquals("loading", info.getName());
            XulPlugin loaded = PluginManager.loadPlugin(jar);
            assertSame(loaded, XulPluginManager.findPluginByName("loading"));
            assertNotSame(old.getClass(), loaded.getClass());
            assertEquals(jar, XulPluginManager.findPathByName("loading"));
            assertTrue(PluginJars.read(PluginApplication.getAppInstance()
                    .xulGetAssets("file:///.assets/plugin/loading/xul_loading_dialog.xml")).contains("loading_view"));
        } finally {
            servers.stop();
        }
    }
}
