package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleCacheManager;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Offline: with the server gone the day's schedule goes on playing from the caches; in offline play
 * mode the schedule kept for the day is played again, and without one the error dialog says so.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	@Test
	public void withTheServerDownTheDaysCachedSchedulePlays() throws Exception {
		Schedules.awayFromMidnight();
		File data = TestData.copy();
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			host.waitForPage("user_center", 60000);
			int t = 20;
			Schedules.write(data, List.of(
					Schedules.item(t, t + 6, "contents", List.of("video-1")),
					Schedules.item(t + 6, t + 12, "contents", List.of("video-2")),
					Schedules.item(t + 24, t + 30, "contents", List.of("video-1"))), List.of(), new JSONArray());
			Schedules.signIn(host);
			assertNotNull(host.waitForPage("page_paipian_home", 60000));
			assertTrue(host.waitFor(() -> new File(VideoCacheHelper.VIDEO_CACHE, "VIDEO-2").exists(), 30000));

			// the first item plays, then the server goes away: the next one still plays, from the cache
			assertTrue(host.waitFor(() -> played("VIDEO-1") > 0, 30000));
			servers.stop();
			assertTrue(host.waitFor(() -> played("VIDEO-2") > 0, 15000));
			long before = played("VIDEO-1");

			// offline play mode, as start-up would enter it: the day's kept schedule is arranged again
			ControllerCenter.INSTANCE.dealExternalEvents("start_up_finish", "1003", "offline");
			assertTrue(host.waitFor(() -> played("VIDEO-1") > before, 30000));
			XulDataNode video = XulDataNode.obtainDataNode("item");
			video.setAttribute("type", "1");
			assertEquals(Schedules.todayTag() + "000", ControllerCenter.INSTANCE.getRunningNodeByType(video).getAttributeValue("original"));

			// with nothing kept for the day, the offline fetch ends in the error dialog
			ScheduleCacheManager.removePersistentCache(Schedules.todayTag());
			ControllerCenter.INSTANCE.arrangeFilmTask();
			XulRenderContext error = host.waitForPage("page_error_dialog", 10000);
			assertNotNull(error);
			assertEquals("No schedule", error.findItemById("content_label").getAttrString("text"));
		} finally {
			servers.stop();
		}
	}

	private static long played(String file) {
		return Host.played().stream().filter(p -> p.endsWith("/video_cache/" + file)).count();
	}
}
