package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.debug.ImagePreviewBehavior;
import com.dalnorix.evs.debug.VideoPreviewBehavior;
import com.dalnorix.xul.XulRenderContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The debug centre opens on the remote's key code 2222 3333 1111 4444 and four Menu keys; OK on each of its
 * entries opens that entry's page (device info and log, plugins with the version info dialog, cache,
 * schedule records, downloads, schedule home). Ten Menu keys open the schedule debug page, whose entries
 * open their pages; the video and image previews open on the ids they are started with.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPagesTest {
	@Test
	public void keyCodesAndEntriesOpenTheDebugPages() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Host host = Host.boot(servers);
			SignIn.as(host, "demo", "demo123");
			assertNotNull(host.waitForPage("page_paipian_home", 30000));

			for (String key : "2 2 2 2 3 3 3 3 1 1 1 1 4 4 4 4 MENU MENU MENU MENU".split(" ")) {
				host.key(key);
			}
			assertNotNull(host.waitForPage("page_debug_center", 5000));
			host.pump(300);
			String[] entries = {"page_logger_debug", "page_plugin_list", "page_paipian_cache", "page_schedule_record",
					"page_schedule_downloader"};
			for (String entry : entries) {
				host.key("DPAD_CENTER");
				assertTrue(entry, host.waitFor(() -> top(host).equals(entry), 5000));
				if (entry.equals("page_plugin_list")) {
					assertTrue(host.click("btn_version_info"));
					XulRenderContext info = host.waitForPage("page_info_dialog", 5000);
					assertTrue(host.waitFor(() -> String.valueOf(info.findItemById("id_content").getAttrString("text")).contains("App version"), 5000));
					host.key("BACK");
					host.pump(300);
				}
				host.key("BACK");
				assertTrue(host.waitFor(() -> top(host).equals("page_debug_center"), 5000));
				host.key("DPAD_DOWN");
			}
			host.key("DPAD_CENTER");
			assertTrue(host.waitFor(() -> top(host).equals("page_paipian_home"), 5000));

			for (int i = 0; i < 10; i++) {
				host.key("MENU");
			}
			assertNotNull(host.waitForPage("page_paipian_debug", 5000));
			host.key("DPAD_DOWN");
			host.key("DPAD_CENTER");
			assertTrue(host.waitFor(() -> top(host).equals("page_schedule_record"), 5000));

			VideoPreviewBehavior.start(new JSONArray().put("video-1"));
			assertNotNull(host.waitForPage("page_video_preview", 5000));
			ImagePreviewBehavior.start(new JSONArray().put("img-1"));
			XulRenderContext images = host.waitForPage("page_image_preview", 5000);
			assertNotNull(images);
			assertEquals("img-1", images.findItemById("images").getBindingData(0).getChildNodeValue("title"));
		} finally {
			servers.stop();
		}
	}

	private static String top(Host host) {
		return host.topPage() == null ? "" : host.topPage().getPageId();
	}
}
