/*
 * Adds a portal entry to a copy of the data with no schedule, writes its config with a two-item
 * view and a widget-view layout, and boots signed in with the test pages registered. Starting the
 * base plugin with the config id opens the portal page; the test checks the order of parse events,
 * the first item's text, image and bound action, and the views built under the widget area. It
 * captures standard output while moving focus, checks the manager logged the flagged intent and
 * that no user_center page opened, then clicks the item and waits for user_center.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 002 base portal, 018 prefetch and the server-driven custom views: a portal page built on BasePortalBehavior,
 * opened by its config id (plugins.json manifest, config from q2_a_2), gets its "view" entries as items and its
 * "widget-view" layout, which CustomViewHelper.applyCustomView turns into views (absolute_layout, label,
 * button, poster). Focusing an item with an action sends the prefetch intent (flag 1000) through the manager
 * to the owning plugin, which does nothing with it (no plugin overrides handleIntentFlag): no page opens.
 * OK on the item opens the action's page. 009 globalconfig is loaded and registers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	@Test
	public void portalItemsCustomViewsAndPrefetch() throws Exception {
		File dir = Steps.dataWithoutSchedule();
		// Parsed with fastjson so the new entry is appended to the existing manifest array rather
		// than replacing the file.
		JSONObject plugins = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "plugins.json").toPath()), StandardCharsets.UTF_8));
		plugins.getJSONArray("manifest").add(JSON.parseObject("{\"id\":\"cfg-portal\",\"name\":\"Portal\",\"page_id\":\"page_test_portal\","
				+ "\"entry\":false,\"config\":\"plugins/cfg-portal.xml\",\"plugin\":{\"id\":\"@plugin://base\",\"name\":\"base\",\"version\":1}}"));
		Files.write(new File(dir, "plugins.json").toPath(), plugins.toJSONString().getBytes(StandardCharsets.UTF_8));
		// The first item has a title, an image and a page action with data acc; the second has
		// empty configs and only ui-data. The area holds four items, and the count of four views
		// below shows the one named unknown is not built.
		Files.write(new File(dir, "plugins/cfg-portal.xml").toPath(), ("<config id=\"cfg-portal\"><page id=\"page_test_portal\">"
				+ "<view id=\"portal_list\">"
				+ "<item><configs><config name=\"title\">Account</config><config name=\"image-normal\">http://127.0.0.1:18080/files/media/blue.png</config></configs>"
				+ "<action type=\"page\" data=\"acc\">cfg-usercenter</action></item>"
				+ "<item><configs/><ui-data><name>Just a picture</name></ui-data></item>"
				+ "</view>"
				+ "<widget-view id=\"widget_area\"><layout>"
				+ "<area name=\"absolute_layout\"><configs><prop name=\"x\">40</prop><prop name=\"y\">20</prop><prop name=\"width\">600</prop></configs>"
				+ "<item name=\"label\"><configs><prop name=\"text\">Welcome</prop><prop name=\"font_align\">center</prop></configs></item>"
				+ "<item name=\"button\"><configs><prop name=\"text\">Watch</prop></configs><action type=\"media\" data=\"video-1\">cfg-usercenter</action></item>"
				+ "<item name=\"poster\"><configs><prop name=\"image\">http://127.0.0.1:18080/files/media/orange.jpg</prop></configs></item>"
				+ "<item name=\"unknown\"><configs><prop name=\"text\">never built</prop></configs></item>"
				+ "</area></layout></widget-view>"
				+ "</page></config>").getBytes(StandardCharsets.UTF_8));
		Servers servers = Servers.start(dir);
		try {
			Steps.storeSignedInUser("demo", "demo123");
			// Registered before boot; TestPages.EVENTS then records the portal's parse and
			// completion callbacks.
			TestPages.register();
			Host host = Host.boot(servers);
			Clauses.started(host);
			assertEquals(2, ((BasePlugin) XulPluginManager.findPluginByName("globalconfig")).getPluginVersion());

			// Cleared right before opening so the list holds only this page's events, in order.
			TestPages.EVENTS.clear();
			((BasePlugin) XulPluginManager.findPluginByName("base")).start(new PluginIntent<String>("cfg-portal"));
			XulRenderContext page = host.waitForPage(TestPages.PORTAL, 10000);
			assertNotNull(page);
			// Waits for completed apart from the page itself; the list must then be exactly the
			// view parse, the widget-view parse, then completed.
			assertTrue(host.waitFor(() -> TestPages.EVENTS.contains("completed"), 10000));
			assertEquals(Arrays.asList("parsed portal_list", "parsed widget_area", "completed"), TestPages.EVENTS);

			XulView first = page.findItemById("portal_item");
			assertEquals("Account", first.getAttrString("text"));
			assertEquals("http://127.0.0.1:18080/files/media/blue.png", first.getAttrString("img.0"));
			XulDataNode data = first.getBindingData(0);
			// The action is bound as JSON with keys F, S and T: F holds the data attribute acc, T
			// the type page, and S is empty here.
			assertEquals("{\"F\":\"acc\",\"S\":\"\",\"T\":\"page\"}", data.getChildNodeValue("id"));

			// Views under widget_area in getAllViews order: the absolute_layout area (x 40), then
			// label, button and poster.
			List<XulView> widgets = below(page, page.findItemById("widget_area"));
			assertEquals(4, widgets.size());
			assertEquals("40", widgets.get(0).getAttrString("x"));
			assertEquals("Welcome", widgets.get(1).getAttrString("text"));
			// font_align center comes out as the style value 0.5,0.5.
			assertEquals("0.5,0.5", widgets.get(1).getStyleString("font-align"));
			assertEquals("label", widgets.get(1).getType());
			assertEquals("Watch", widgets.get(2).getAttrString("text"));
			// The button's action makes it clickable and binds the same F/S/T JSON, here with data
			// video-1 and type media.
			assertTrue(widgets.get(2).hasClass("item_clickable"));
			assertEquals("{\"F\":\"video-1\",\"S\":\"\",\"T\":\"media\"}", widgets.get(2).getBindingData(0).getChildNodeValue("id"));
			// The poster's image goes to img.2 with mode stretch, where the portal item used
			// img.0.
			assertEquals("http://127.0.0.1:18080/files/media/orange.jpg", widgets.get(3).getAttrString("img.2"));
			assertEquals("stretch", widgets.get(3).getAttrString("img.2.mode"));

			java.io.PrintStream out = System.out;
			java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
			// Standard output goes to a buffer around the key presses so the manager's log lines
			// can be searched; finally restores it even if a key press throws.
			System.setOut(new java.io.PrintStream(log, true));
			try {
				host.key("DPAD_DOWN");
				host.key("DPAD_UP");
				// Pumps while output is still captured so the routed intent's log line lands in
				// the buffer.
				host.pump(1000);
			} finally {
				System.setOut(out);
			}
			// The manager logs each intent it routes; the flagged one ends in the owner's handleIntentFlag.
			assertTrue(log.toString().contains("D/PluginManager: plugin intent is command = null  configId = cfg-usercenter  flag = 1000"));
			// The flagged intent reached its plugin but opened no page.
			assertNull(host.findPage("user_center"));

			assertTrue(host.click("portal_item"));
			assertNotNull(host.waitForPage("user_center", 10000));
		} finally {
			servers.stop();
		}
	}

	/**
	 * Collects every view that has area among its ancestors by walking each parent chain; break
	 * adds a view at most once, and area itself is never added.
	 */
	private static List<XulView> below(XulRenderContext page, XulView area) {
		List<XulView> out = new ArrayList<>();
		for (XulView v : page.getAllViews()) {
			for (XulView p = v.getParentView(); p != null; p = p.getParentView()) {
				if (p == area) {
					out.add(v);
					break;
				}
			}
		}
		return out;
	}
}
