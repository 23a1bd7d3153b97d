package launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnorix.plugin.upgrade.UpgradeHelper;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * App upgrade: a manual check from the debug page finds the stand-in's newer version, the dialog downloads the APK
 * and starts its install; with nothing newer the manual check shows the "already latest" toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {
    @Test
    public void theOfferedApkIsDownloadedAndInstalledAndAManualCheckSaysLatest() throws Exception {
        File data = TestData.copy();
        // Nothing scheduled: the full-screen player, which holds back upgrade dialogs, stays closed.
        Files.write(new File(data, "schedule.json").toPath(), "{\"days\": [0], \"playlists\": [], \"push\": [], \"gaskets\": []}"
                .getBytes(StandardCharsets.UTF_8));
        Servers servers = Servers.start(data);
        try {
            long boot = System.currentTimeMillis();
            Host host = Host.boot(servers);
            // The tip is read when the upgrade plugin is made, before its own language file is loaded.
            assertEquals("Not enough storage to upgrade", UpgradeHelper.CAN_NOT_UPGRADE_TIP);
            SignIn.as(host, "demo", "demo123");
            assertNotNull(host.waitForPage("page_paipian_home", 30000));
            // Past the check 20 s after start, whose dialog would replace the one opened below.
            host.pump(Math.max(0, boot + 22000 - System.currentTimeMillis()));

            // The debug page's "check update" asks for a manual check, which finds upgrade.json's version 2 (the app is 1).
            TestData.get("http://127.0.0.1:55551/api/exec-object/PluginManager/open-page/page_logger_debug");
            assertNotNull(host.waitForPage("page_logger_debug", 10000));
            assertTrue(host.click("btn_update"));
            assertTrue(host.waitFor(() -> host.topPage().getPageId().equals("page_upgrade_dialog"), 20000));
            XulRenderContext dialog = host.topPage();
            assertTrue(dialog.findItemById("cancel_upgrade_btn").isVisible());
            assertTrue(host.click("item_upgrade_btn"));
            assertTrue(host.waitFor(() -> !host.startedOutside().isEmpty(), 30000));

            Intent install = host.startedOutside().get(0);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(install.getData().getPath());
            assertEquals("evs_tmp.apk", apk.getName());
            assertArrayEquals(Files.readAllBytes(new File(data, "upgrade/app-1.0.1.apk").toPath()), Files.readAllBytes(apk.toPath()));
            assertEquals("Downloaded, installing", dialog.findItemById("progress_text").getAttrString("text"));

            // Nothing newer: the manual check answers with the toast.
            Files.write(new File(data, "upgrade.json").toPath(), "{\"version_code\": 1, \"version_name\": \"1.0\", \"type\": \"normal\", \"title\": \"-\", \"apk\": \"upgrade/app-1.0.1.apk\"}"
                    .getBytes(StandardCharsets.UTF_8));
            assertTrue(host.click("btn_update"));
            assertTrue(host.waitFor(() -> "当前已经是最新版本。".equals(toast()), 10000));
        } finally {
            servers.stop();
        }
    }

    /** The text of the toast on show (the app's toasts are one engine page). */
    private static String toast() {
        for (XulRenderContext context : XulManager.getLiveRenderContexts()) {
            if ("toast-page".equals(context.getPageId())) {
                return context.findItemById("id-toast-text").getAttrString("text");
            }
        }
        return null;
    }
}
