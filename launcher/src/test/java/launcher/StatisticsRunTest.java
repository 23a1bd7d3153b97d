package launcher;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * One run as the README's start makes it, with a schedule that plays videos all day: after the sign-in the
 * report server has the app session of the signed-in user, the start-up time, the ready/loaded times and the
 * open_page action of the schedule home page, and the playback actions of the scheduled videos.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRunTest {
	@Test
	public void theRunsReportsReachTheReportServer() throws Exception {
		File data = TestData.copy();
		File schedule = new File(data, "schedule.json");
		JSONObject json = JSON.parseObject(new String(Files.readAllBytes(schedule.toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("playlists").getJSONObject(0).put("items",
				JSON.parseArray("[{\"start\":\"00:00\",\"end\":\"00:20\",\"contents\":[\"video-1\",\"album-1\"]}]"));
		Files.write(schedule.toPath(), JSON.toJSONString(json, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			SignIn.as(host, "demo", "demo123");

			assertTrue(host.waitFor(() -> Received.count("n603_a_8", "user_id", "user-1") >= 1, 30000));
			assertTrue(host.waitFor(() -> !Received.items("n603_a_5").isEmpty(), 10000));
			assertTrue(Long.parseLong(Received.items("n603_a_5").get(0).getString("duration")) > 0);
			assertTrue(host.waitFor(() -> pageReports("page_paipian_home", "ready_page") == 1
					&& pageReports("page_paipian_home", "loaded_page") == 1, 10000));
			assertTrue(host.waitFor(() -> Received.count("n603_a_6", "event_target", "page_paipian_home") == 1, 10000));
			assertTrue(Received.count("n603_a_6", "event_name", "open_page") >= 2);

			assertTrue(host.waitFor(() -> playbackReports("video-1").contains("finish"), 60000));
			String played = playbackReports("video-1");
			assertTrue(played, played.startsWith("api ready play "));
		} finally {
			servers.stop();
		}
	}

	private static int pageReports(String pageId, String event) {
		int n = 0;
		for (JSONObject item : Received.items("n603_a_7")) {
			if (pageId.equals(item.getString("p_event_source")) && event.equals(item.getString("p_event_name"))) {
				n++;
			}
		}
		return n;
	}

	/** The event types reported for the first play action of this video on the full-screen player page. */
	private static String playbackReports(String videoId) {
		List<JSONObject> items = Received.items("n603_a_2");
		String playSid = null;
		StringBuilder events = new StringBuilder();
		for (JSONObject item : items) {
			if (videoId.equals(item.getString("video_id")) && "page_full_screen_player".equals(item.getString("page_id"))) {
				if (playSid == null) {
					playSid = item.getString("play_sid");
				}
				if (playSid.equals(item.getString("play_sid"))) {
					events.append(item.getString("event_type")).append(' ');
				}
			}
		}
		return events.toString();
	}
}
