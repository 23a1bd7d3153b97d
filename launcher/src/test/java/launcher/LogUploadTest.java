package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.debug.DebugLoggerBehavior;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.LoggerCrashHandler;
import com.dalnorix.tianwei.sdk.utils.Tools;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The logger configured from n1_a_1's logstash_path: "send log" on the logger page uploads the log as a zip
 * whose password the code derives (MD5 of the entry's time and the key sent with it), which `unzip -P`
 * opens; a second press within 20 s uploads nothing. The logger's crash handler is the one in force (over
 * FireCrash, installed before it): a crash is saved, and uploaded when the logger starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
	@Test
	public void sendLogAndCrash() throws Exception {
		Servers servers = Servers.start(TestData.copy());
		try {
			Host host = Host.boot(servers);
			assertTrue(host.waitFor(() -> Logger.SContext != null, 30000));
			// The host has no logcat of its own: a line in the logger's buffer through its own API.
			Logger.i("LogUploadTest", "a line of the device's log");
			UiManager.openUiPage(DebugLoggerBehavior.PAGE_ID);
			assertNotNull(host.waitForPage(DebugLoggerBehavior.PAGE_ID, 10000));
			assertTrue(host.click("btn_debug"));
			assertTrue(host.waitFor(() -> Received.items("logstash").size() == 1, 20000));
			JSONObject upload = Received.items("logstash").get(0);
			JSONObject fields = upload.getJSONObject("fields");
			assertEquals("the box's default MAC", "02:00:00:00:00:01", fields.getString("device_id"));
			assertEquals("110110110", fields.getString("errcode"));
			String log = unzip(upload, fields.getString("key"));
			assertTrue(log, log.contains("a line of the device's log"));
			assertTrue(host.click("btn_debug"));
			host.pump(3000);
			assertEquals(1, Received.items("logstash").size());

			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LoggerCrashHandler);
			Logger.i("LogUploadTest", "the last line before the crash");
			host.pump(500);
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("a fault no code catches");
			});
			crash.start();
			crash.join();
			Context context = RuntimeEnvironment.getApplication();
			assertTrue(context.getSharedPreferences("Logger_CrashHandler", Context.MODE_PRIVATE).getBoolean("isCrash", false));
			// The next start configures the logger again from n1_a_1.
			SystemUtil.configLogger(Logger.reportUrl);
			assertTrue(host.waitFor(() -> Received.items("logstash").size() == 2, 20000));
			JSONObject crashUpload = Received.items("logstash").get(1);
			JSONObject crashFields = crashUpload.getJSONObject("fields");
			assertEquals("crash_log", crashFields.getString("errcode"));
			assertTrue(crashFields.getString("errdetail").contains("IllegalStateException: a fault no code catches"));
			String crashLog = unzip(crashUpload, crashFields.getString("key"));
			assertTrue(crashLog, crashLog.contains("the last line before the crash"));
		} finally {
			servers.stop();
		}
	}

	/** The uploaded zip's one entry, opened by `unzip -P` with the password the logger derives. */
	private static String unzip(JSONObject upload, String key) throws Exception {
		JSONObject file = upload.getJSONArray("files").getJSONObject(0);
		assertEquals("applog", file.getString("field"));
		File zip = new File(file.getString("saved"));
		String entry;
		try (ZipFile zipFile = new ZipFile(zip)) {
			entry = zipFile.getFileHeaders().get(0).getFileName();
		}
		String password = Tools.MD5(entry.replace(".txt", "") + key);
		assertEquals(Tools.MD5(password) + ".zip", file.getString("name"));
		Process unzip = new ProcessBuilder("unzip", "-P", password, "-p", zip.getPath()).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = unzip.getInputStream()) {
			in.transferTo(out);
		}
		assertEquals(0, unzip.waitFor());
		return out.toString(StandardCharsets.UTF_8);
	}
}
