package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A manifest plugin whose jar cannot be downloaded stops start-up with an error (-8); before reporting it, start-up
 * checks for an app upgrade and opens the upgrade dialog, and the error shows once that dialog is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpUpgradeTest {
    @Test
    public void aStartUpErrorOffersTheUpgradeFirst() throws Exception {
        File data = TestData.copy();
        Files.write(new File(data, "plugins.json").toPath(), ("{\"manifest\": [{\"id\": \"cfg-usercenter\", \"name\": \"User centre\","
                + " \"page_id\": \"user_center\", \"plugin\": {\"id\": \"plugin://user-center\", \"name\": \"usercenter\","
                + " \"version\": 5, \"jar\": \"plugins/usercenter-5.jar\"}}], \"upgrades\": []}").getBytes(StandardCharsets.UTF_8));
        Servers servers = Servers.start(data);
        try {
            Host host = Host.boot(servers);
            SignIn.as(host, "demo", "demo123");
            XulRenderContext dialog = host.waitForPage("page_upgrade_dialog", 40000);
            assertNotNull(dialog);
            assertEquals("Version 1.0.1 is ready", dialog.findItemById("title").getAttrString("text"));
            assertTrue(host.click("cancel_upgrade_btn"));
            XulRenderContext error = host.waitForPage("page_error_dialog", 10000);
            assertNotNull(error);
            assertEquals("Plugin download failed", error.findItemById("content_label").getAttrString("text"));
        } finally {
            servers.stop();
        }
    }
}
