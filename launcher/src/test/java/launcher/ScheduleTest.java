package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The film schedule: fetched from the server, kept per day, arranged on the timeline (normal and push
 * items) and each item dispatched at its start time to its player; a changed schedule announced by a
 * push message replaces it, stopping a running item the new schedule no longer has.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	@Test
	public void theDaysScheduleIsFetchedKeptAndEachItemPlaysAtItsTime() throws Exception {
		Schedules.awayFromMidnight();
		File data = TestData.copy();
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			host.waitForPage("user_center", 60000);
			int t = 25;
			Schedules.write(data, List.of(
					Schedules.item(t, t + 6, "contents", List.of("img-1", "img-2", "video-2"), "stay_time", "2", "anim", "alpha"),
					Schedules.item(t + 6, t + 12, "contents", List.of("album-1")),
					Schedules.item(t + 12, t + 17, "type", "plain_text", "content", "Breakfast until 10.", "align", "bottom"),
					Schedules.item(t + 22, t + 90, "type", "html", "content", "<p>The pool opens at 7.</p>")),
					List.of(Schedules.item(t + 18, t + 21, "type", "plain_text", "content", "Pushed: checkout at noon.", "index", "10")),
					JSON.parseArray("[{\"content\": \"img-2\", \"sequence\": 1}]"));
			long start = System.currentTimeMillis() + t * 1000L;
			Schedules.signIn(host);

			// fetched from the server: days, lists, push items, gaskets, album items, content URLs; kept per day
			assertNotNull(host.waitForPage("page_paipian_home", 60000));
			assertTrue(host.waitFor(() -> apisInclude("q305_a_2", "q305_a_1", "q307_a_1", "q308_a_1", "q300_a_1", "q306_a_1"), 20000));
			assertTrue(TestData.get(Schedules.DEBUG + "/api/list-schedules").contains("<item>" + Schedules.todayTag() + "</item>"));

			// the image item at its time on the full-screen player
			assertNotNull(host.waitForPage("page_full_screen_player", start - System.currentTimeMillis() + 5000));
			assertTrue(System.currentTimeMillis() > start - 1000);
			assertEquals("img-1", running("0").getChildNode("content_ids").getFirstChild().getValue());
			// each slide stays its 2 s, animation and all, then the item's video plays
			long due = Long.parseLong(running("0").getAttributeValue("start_time"));
			assertTrue(host.waitFor(() -> Host.played().stream().anyMatch(p -> p.endsWith("/VIDEO-2")), 10000));
			assertEquals("after two slides", 4000, System.currentTimeMillis() - due, 500);
			// the album item at its time, from the video cache it was downloaded into: each video for its own duration (3 s, then 2 s)
			assertTrue(host.waitFor(() -> Host.played().stream().anyMatch(p -> p.endsWith("/video_cache/VIDEO-1")), 15000));
			assertEquals("the next item", 6000, System.currentTimeMillis() - due, 500);
			assertTrue(host.waitFor(() -> Host.played().stream().filter(p -> p.endsWith("/VIDEO-2")).count() == 2, 5000));
			assertEquals("the album's second video", 9000, System.currentTimeMillis() - due, 500);
			// the plain text over the screen, then the pushed text
			assertTrue(host.waitFor(() -> "Breakfast until 10.".equals(overlayText()), 15000));
			assertTrue(host.waitFor(() -> "Pushed: checkout at noon.".equals(overlayText()), 15000));
			// the html item in its web page
			assertTrue(host.waitFor(() -> Schedules.webContent(host).contains("<p>The pool opens at 7.</p>"), 15000));
			assertNotNull(host.findPage("page_ext_web_page"));

			// a new schedule without the running html item and with another one; a push message of type 1 refetches it
			Schedules.write(data, List.of(Schedules.item(8, 20, "type", "html", "content", "<p>Changed: the spa is closed.</p>")),
					List.of(), new JSONArray());
			servers.console("msg 1");
			assertTrue(host.waitFor(() -> host.findPage("page_ext_web_page") == null, 8000));
			assertTrue(host.waitFor(() -> Schedules.webContent(host).contains("<p>Changed: the spa is closed.</p>"), 20000));
		} finally {
			servers.stop();
		}
	}

	private static boolean apisInclude(String... names) {
		try {
			return Schedules.apis().containsAll(List.of(names));
		} catch (Exception e) {
			return false;
		}
	}

	/** The schedule item running on the player of this type (0/1/2 full screen, html, plain_text). */
	private static XulDataNode running(String type) {
		XulDataNode node = XulDataNode.obtainDataNode("item");
		node.setAttribute("type", type);
		return ControllerCenter.INSTANCE.getRunningNodeByType(node);
	}

	/** The text of the newest plain-text overlay. */
	private static String overlayText() {
		String text = null;
		for (XulRenderContext page : XulManager.getLiveRenderContexts()) {
			if ("plain_text".equals(page.getPageId()) && page.findItemById("push_label") != null) {
				text = page.findItemById("push_label").getAttrString("text");
			}
		}
		return text;
	}
}
