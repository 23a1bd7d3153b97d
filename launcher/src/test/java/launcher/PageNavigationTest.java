/*
 * Opens pages in three ways: by id through UiManager, through the manager plugin's start with a
 * PluginIntent, and after sign-in by config id. Each time the opened page's behavior params are
 * checked for what the caller passed. The host's page count, taken once at user_center, is the
 * baseline for seeing whether a call opened a page. Every page opened by id is closed with BACK
 * before the next step, so the next wait finds a new page.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * Opening pages: by id through UiManager (ext_info becomes the page's parameters; an unknown id opens
 * nothing), and through the manager plugin's start, routed by command (CommandCenter), by page id and by
 * config id; the page reads its LaunchParam back.
 */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
	@Test
	public void pagesOpenByIdCommandAndConfigAndReadTheirLaunchParam() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			Host host = Host.boot(servers);
			assertNotNull(host.waitForPage("user_center", 20000));
			// The count at the sign-in page is the baseline for the open and no-open checks below.
			int pages = host.pages().size();

			XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
			extInfo.appendChild("room", "101");
			// Each child of ext_info becomes a behavior param, so room comes back as "101".
			UiManager.openUiPage("test_page", extInfo);
			XulRenderContext test = host.waitForPage("test_page", 5000);
			assertEquals("101", ((XulUiBehavior) test.getBehavior()).xulGetBehaviorParams().getString("room"));
			host.key("BACK");
			assertTrue(host.waitFor(() -> host.findPage("test_page") == null, 5000));
			UiManager.openUiPage("no_such_page");
			host.pump(500);
			// An unknown id leaves the page count unchanged.
			assertEquals(pages, host.pages().size());

			BasePlugin manager = (BasePlugin) XulPluginManager.findPluginByName("manager");
			PluginIntent<String> byPage = new PluginIntent<>();
			byPage.setPageId("test_page");
			byPage.setExtra("channel-7");
			// start returns true once the intent is routed to a page id.
			assertTrue(manager.start(byPage));
			test = host.waitForPage("test_page", 5000);
			// The page gets its launch data as a "page_info" string, and parseLaunchParam reads
			// the page id and the extra back from it.
			LaunchParam param = LaunchParam.parseLaunchParam(((XulUiBehavior) test.getBehavior()).xulGetBehaviorParams().getString("page_info"));
			assertEquals("test_page", param.pageId);
			assertEquals("channel-7", param.params);
			host.key("BACK");
			assertTrue(host.waitFor(() -> host.findPage("test_page") == null, 5000));

			PluginIntent<String> command = new PluginIntent<>();
			command.setCommand("@command_app_start");
			assertTrue("the user centre plugin takes the command", manager.start(command));
			// The command opens exactly one page on top of the baseline.
			assertTrue(host.waitFor(() -> host.pages().size() == pages + 1, 5000));
			PluginIntent<String> unknown = new PluginIntent<>();
			unknown.setCommand("@command_nobody_takes");
			// A command no plugin takes makes start return false and opens nothing.
			assertFalse(manager.start(unknown));

			host.type("account_user", "demo");
			host.type("account_pwd", "demo123");
			host.click("btn_login");
			// The config id is used only after sign-in, once the home page is up.
			assertNotNull(host.waitForPage("page_paipian_home", 40000));
			// The plugin list of the start-up registered the stand-in's config cfg-usercenter (page user_center).
			int before = host.pages().size();
			// This constructor takes the config id.
			assertTrue(manager.start(new PluginIntent<String>("cfg-usercenter")));
			// The wait only proves that some page was added, so the user_center page is looked up
			// by id below.
			assertTrue(host.waitFor(() -> host.pages().size() > before, 5000));
			host.pump(500);
			XulRenderContext opened = null;
			// The loop keeps the last user_center page in the host's order, so a user_center page
			// opened earlier is passed over.
			for (XulRenderContext page : host.pages()) {
				if ("user_center".equals(page.getPageId())) {
					opened = page;
				}
			}
			// This cast assumes the loop found a user_center page; without one, opened is null and
			// the call throws.
			BaseBehavior userCenter = (BaseBehavior) opened.getBehavior();
			assertEquals("cfg-usercenter", LaunchParam.parseLaunchParam(
					userCenter.xulGetBehaviorParams().getString("page_info")).configId);
			// A non-null config shows that the page found its config through the configId in its
			// LaunchParam.
			assertNotNull("the page found its config through its LaunchParam", userCenter.getConfigData());
		} finally {
			servers.stop();
		}
	}
}
