package launcher;

import android.app.Activity;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers for the film schedule: a schedule.json with items seconds from now, the QR sign-in a
 * first start asks for, the stand-in's API records and what a page's WebView shows.
 */
final class Schedules {
	static final String STANDIN = "http://127.0.0.1:" + Integer.getInteger("standin.port", 18080);
	static final String DEBUG = "http://127.0.0.1:55551";

	private Schedules() {
	}

	/** Waits into the next day when fewer than five minutes of this one are left, so "now + a few minutes" stays today. */
	static void awayFromMidnight() throws InterruptedException {
		LocalTime now = LocalTime.now();
		if (now.isAfter(LocalTime.of(23, 55))) {
			Thread.sleep(Duration.between(now, LocalTime.MAX).toMillis() + 2000);
		}
	}

	/** Today's midnight in epoch seconds: the tag the app keeps today's schedule under. */
	static String todayTag() {
		return String.valueOf(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
	}

	/** A schedule item from `from` to `to` seconds from now, with its other keys (contents, type, content, ...). */
	static JSONObject item(int from, int to, Object... keyValues) {
		DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
		JSONObject item = new JSONObject(true);
		item.put("start", LocalTime.now().plusSeconds(from).format(hms));
		item.put("end", LocalTime.now().plusSeconds(to).format(hms));
		for (int i = 0; i < keyValues.length; i += 2) {
			item.put((String) keyValues[i], keyValues[i + 1]);
		}
		return item;
	}

	/** schedule.json for today: one playlist of these items, these push items and gaskets. */
	static void write(File data, List<JSONObject> items, List<JSONObject> push, JSONArray gaskets) throws IOException {
		JSONObject playlist = new JSONObject(true);
		playlist.put("id", "test");
		playlist.put("index", 1);
		playlist.put("items", items);
		JSONObject schedule = new JSONObject(true);
		schedule.put("days", List.of(0));
		schedule.put("playlists", List.of(playlist));
		schedule.put("push", push);
		schedule.put("gaskets", gaskets);
		Files.write(new File(data, "schedule.json").toPath(),
				JSON.toJSONString(schedule, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
	}

	/** Signs in as the first user by QR code: focus on the QR login (three keys down), then the stand-in confirms as a phone would. */
	static void signIn(Host host) throws IOException {
		if (host.waitForPage("user_center", 60000) == null) {
			throw new AssertionError("no sign-in page");
		}
		for (int i = 0; i < 3; i++) {
			host.key("DPAD_DOWN");
			host.pump(300);
		}
		long end = System.currentTimeMillis() + 30000;
		while (!TestData.get(STANDIN + "/standin/qr").contains("confirmed")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no QR login code asked for");
			}
			host.pump(500);
		}
	}

	/** The names of the APIs the stand-in answered, oldest first. */
	static List<String> apis() throws IOException {
		List<String> names = new ArrayList<>();
		for (Object e : JSON.parseArray(TestData.get(STANDIN + "/standin/records/api"))) {
			names.add(((JSONObject) e).getString("api"));
		}
		return names;
	}

	/** What the WebView of the activity on top was last given to show, or "". */
	static String webContent(Host host) {
		Activity top = host.topActivity();
		WebView web = top == null ? null : Host.findWebView(top.getWindow().getDecorView());
		if (web == null || Shadows.shadowOf(web).getLastLoadData() == null) {
			return "";
		}
		return Shadows.shadowOf(web).getLastLoadData().data;
	}
}
