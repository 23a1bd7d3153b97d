package launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/**
 * The app's debug HTTP server on 127.0.0.1:55551 answers the commands the app registers with what the
 * running app holds: an OTT API relayed, the kept schedules, the plugin manager's and dialog manager's
 * objects and commands (configs, files, opening a page), the poster image on screen, a screen capture whose
 * consent is declined, and deleting plugins
 * (after which the app ends).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugServerTest {
	private static final String DEBUG = "http://127.0.0.1:55551";

	@Test
	public void commandsAnswerFromTheRunningApp() throws Exception {
		File data = TestData.copy();
		File schedule = new File(data, "schedule.json");
		JSONObject json = JSON.parseObject(new String(Files.readAllBytes(schedule.toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("playlists").getJSONObject(0).put("items", JSON.parseArray(
				"[{\"start\":\"00:00\",\"end\":\"00:20\",\"stay_time\":10,\"contents\":[\"img-1\",\"img-2\"],\"anim\":\"alpha\"}]"));
		Files.write(schedule.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			SignIn.as(host, "demo", "demo123");
			assertNotNull(host.waitForPage("page_full_screen_player", 30000));

			assertTrue(get("/api/exec-ottapi/q500_a_1").contains("\"id\":\"prod-1\""));
			assertTrue(host.waitFor(() -> get("/api/list-schedules").startsWith("<result size=\"3\">"), 10000));
			assertTrue(get("/api/list-objects").contains("<object name=\"PluginManager\" loadPluginNum=\""));
			assertTrue(get("/api/get-object/PluginManager").contains("name=\"usercenter\" version=\"4\""));
			assertTrue(get("/api/exec-object/PluginManager/get-all-configs").contains("<id>cfg-usercenter</id>"));
			assertTrue(get("/api/exec-object/PluginManager/get-config/cfg-usercenter").contains("User centre"));
			assertTrue(get("/api/exec-object/PluginManager/get-all-plugin-files").contains("<files />"));
			assertTrue(get("/api/exec-object/PluginManager/pull-file/usercenter").contains("load file error"));
			// the image on the full-screen player's poster, as PNG (its first byte is not UTF-8)
			assertTrue(host.waitFor(() -> get("/api/get-current-image").startsWith("\ufffdPNG"), 20000));
			// the screen capture waits for Android's consent; declined, the request is answered
			FutureTask<String> capture = new FutureTask<>(() -> get("/api/screen-capture"));
			new Thread(capture).start();
			assertTrue(host.waitFor(() -> !host.startedOutside().isEmpty(), 5000));
			Shadows.shadowOf(host.topActivity()).receiveResult(host.startedOutside().get(0), Activity.RESULT_CANCELED, null);
			assertTrue(host.waitFor(capture::isDone, 5000));

			host.key("BACK");
			assertNotNull(host.waitForPage("page_common_dialog", 5000));
			assertTrue(get("/api/get-object/DialogManager").contains("pageId=\"page_common_dialog\""));
			assertTrue(get("/api/exec-object/PluginManager/open-page/page_debug_center").contains("OK"));
			assertNotNull(host.waitForPage("page_debug_center", 5000));

			assertTrue(get("/api/delete-plugin/products").contains("<result status=\"OK\"/>"));
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			assertTrue(host.waitFor(() -> host.findPage("page_debug_center") == null, 5000));
		} finally {
			servers.stop();
		}
	}

	private static String get(String path) {
		try {
			return TestData.get(DEBUG + path);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
