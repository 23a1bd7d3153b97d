/*
 * Drives a full start-up against data holding rebuilt globalconfig jars for versions 3 and 4, a
 * file that is not a jar, and a plugins.json whose manifest installs version 3 and whose upgrades
 * offer globalconfig 4, extweb from the broken file and loading from a jar that is never written.
 * After sign-in it waits for version 4, then checks the cache, the old-plugin list, the
 * PluginManager listing and that extweb and loading are the objects captured before sign-in. A
 * second upgrade check then offers a version 5 jar with no classes, and nothing may change.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.utils.PluginLoaderHelper;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Plugin install from the manifest (q2_a_1) and plugin upgrade (q311_a_1) during start-up: newer jars from the
 * stand-in replace the loaded plugin; a broken jar, a failed download or a plugin that does not load keeps the old one.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginUpgradeTest {
    /**
     * Binary name used by PluginJars to find the plugin's module through the class loader.
     */
    private static final String GLOBALCONFIG = "com.dalnorix.plugin.globalconfig.Plugin";
    /**
     * Relative to the project root; newerJar rewrites the first VERSION assignment it finds in
     * this file.
     */
    private static final String GLOBALCONFIG_SRC = "009_globalconfig/src/main/java/com/dalnorix/plugin/globalconfig/Plugin.java";

    @Test
    public void newerJarsReplaceTheLoadedPluginAndBadOnesAreIgnored() throws Exception {
        File data = TestData.copy();
        // Both versions are above the built version 2 asserted after boot, so each is newer than
        // what start-up loads.
        PluginJars.newerJar(GLOBALCONFIG, GLOBALCONFIG_SRC, 3, new File(data, "plugins/globalconfig-3.jar"));
        PluginJars.newerJar(GLOBALCONFIG, GLOBALCONFIG_SRC, 4, new File(data, "plugins/globalconfig-4.jar"));
        // Plain text under a .jar name, for the extweb upgrade to fail on.
        Files.write(new File(data, "plugins/broken.jar").toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
        // The manifest's globalconfig entry points at the version 3 jar; missing.jar is never
        // written, so the loading upgrade has nothing to fetch.
        Files.write(new File(data, "plugins.json").toPath(), ("{\"manifest\": ["
                + "{\"id\": \"cfg-usercenter\", \"name\": \"User centre\", \"page_id\": \"user_center\", \"config\": \"plugins/cfg-usercenter.xml\","
                + " \"plugin\": {\"id\": \"plugin://user-center\", \"name\": \"usercenter\", \"version\": 4}},"
                + "{\"id\": \"cfg-globalconfig\", \"name\": \"Settings\", \"page_id\": \"\","
                + " \"plugin\": {\"id\": \"plugin://global_config\", \"name\": \"globalconfig\", \"version\": 3, \"jar\": \"plugins/globalconfig-3.jar\"}}],"
                + "\"upgrades\": [{\"id\": \"plugin://global_config\", \"version\": 4, \"jar\": \"plugins/globalconfig-4.jar\"},"
                + "{\"id\": \"plugin://extweb\", \"version\": 2, \"jar\": \"plugins/broken.jar\"},"
                + "{\"id\": \"plugin://loading\", \"version\": 2, \"jar\": \"plugins/missing.jar\"}]}").getBytes(StandardCharsets.UTF_8));
        Servers servers = Servers.start(data);
        try {
            Host host = Host.boot(servers);
            // Captured before sign-in so assertSame can later show the failed upgrades left these
            // objects in place.
            XulPlugin extweb = XulPluginManager.findPluginByName("extweb");
            XulPlugin loading = XulPluginManager.findPluginByName("loading");
            // Before sign-in the built version 2 is still loaded.
            assertEquals(2, ((BasePlugin) XulPluginManager.findPluginByName("globalconfig")).getPluginVersion());

            // The plugin steps of start-up follow the sign-in.
            SignIn.as(host, "demo", "demo123");
            // The wait ends only on version 4, not on the manifest's version 3, and gives up after
            // 60 seconds.
            assertTrue(host.waitFor(() -> ((BasePlugin) XulPluginManager.findPluginByName("globalconfig")).getPluginVersion() == 4, 60000));

            // Kept so the second check can prove with assertSame that version 4 was neither
            // reloaded nor replaced.
            BasePlugin globalconfig = (BasePlugin) XulPluginManager.findPluginByName("globalconfig");
            File path = XulPluginManager.findPathByName("globalconfig");
            // The file version 4 was loaded from must exist and be one of the remote cache's
            // plugin files.
            assertTrue(path.getName(), path.exists() && PluginCacheHelper.getAllRemoteCachePluginFile().contains(path));
            // The jar it replaced (the manifest's version 3) is kept aside as an old plugin.
            assertEquals(1, PluginCacheHelper.getAllOldPluginFile().size());
            // The PluginManager object as served over HTTP must list globalconfig at version 4.
            assertTrue(TestData.get("http://127.0.0.1:55551/api/get-object/PluginManager")
                    .contains("name=\"globalconfig\" version=\"4\""));
            // The broken jar and the failed download left their plugins as they were.
            assertSame(extweb, XulPluginManager.findPluginByName("extweb"));
            assertSame(loading, XulPluginManager.findPluginByName("loading"));

            // A later check offers version 5, whose jar names its version but holds no plugin class: version 4 stays
            // loaded, and its jar stays in the cache.
            String protocol = new String(PluginJars.moduleEntries(GLOBALCONFIG).get("plugin_protocol.xml"), StandardCharsets.UTF_8);
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(data, "plugins/globalconfig-5.jar")))) {
                jar.putNextEntry(new JarEntry("plugin_protocol.xml"));
                jar.write(protocol.replaceFirst("version=\"\\d+\"", "version=\"5\"").getBytes(StandardCharsets.UTF_8));
            }
            // An empty manifest and a single upgrade, so this check considers only globalconfig
            // version 5.
            Files.write(new File(data, "plugins.json").toPath(), ("{\"manifest\": [], \"upgrades\": ["
                    + "{\"id\": \"plugin://global_config\", \"version\": 5, \"jar\": \"plugins/globalconfig-5.jar\"}]}").getBytes(StandardCharsets.UTF_8));
            // The check runs on its own thread and the test waits up to 30 seconds for it to end
            // before asserting.
            Thread check = new Thread(PluginLoaderHelper::checkPluginUpgrade);
            check.start();
            assertTrue(host.waitFor(() -> !check.isAlive(), 30000));
            assertSame(globalconfig, XulPluginManager.findPluginByName("globalconfig"));
            assertTrue(path.getName(), path.exists() && PluginCacheHelper.getAllRemoteCachePluginFile().contains(path));
            // Still one old plugin file: the rejected version 5 did not move version 4's jar
            // aside.
            assertEquals(1, PluginCacheHelper.getAllOldPluginFile().size());
        } finally {
            // Stopped in finally so a failed assert does not leave the servers running.
            servers.stop();
        }
    }
}
