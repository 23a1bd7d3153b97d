package launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dalnorix.evs.schedulingcontrol.content.helper.ImageCacheHelper;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prefetch of the next two hours: images into the image cache, videos downloaded into video_cache
 * within its size limit (the least recently used file goes first), the download count on the home
 * page; and the local media proxy on :8181 serving a Range of a video from the cache or upstream.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
	@Test
	public void scheduledMediaIsPrefetchedWithinTheLimitAndServedByTheProxy() throws Exception {
		Schedules.awayFromMidnight();
		File data = TestData.copy();
		List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
		try (ServerSocket silent = new ServerSocket(0)) {
			// a video whose server accepts and never answers: its download stays running
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						held.add(silent.accept());
					}
				} catch (Exception ignored) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
			JSONObject contents = JSON.parseObject(new String(Files.readAllBytes(new File(data, "contents.json").toPath()), StandardCharsets.UTF_8));
			contents.getJSONArray("contents").add(JSON.parseObject("{\"id\": \"video-3\", \"name\": \"Slow\", \"type\": 1, \"duration\": 3,"
					+ " \"file\": \"http://127.0.0.1:" + silent.getLocalPort() + "/slow.mp4\"}"));
			Files.write(new File(data, "contents.json").toPath(), JSON.toJSONString(contents, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
			Schedules.write(data, List.of(), List.of(), new JSONArray());
			Servers servers = Servers.start(data);
			try {
				Host host = Host.boot(servers);
				Schedules.signIn(host);
				XulRenderContext home = host.waitForPage("page_paipian_home", 60000);
				assertNotNull(home);

				// an old video nobody plays any more, and a limit that does not hold it and both new ones
				File old = new File(VideoCacheHelper.VIDEO_CACHE, "OLD-1");
				Files.write(old.toPath(), new byte[3000]);
				VideoCacheHelper.DIR_SIZE_LIMIT = 8000;
				List<JSONObject> items = new ArrayList<>(List.of(
						Schedules.item(600, 660, "contents", List.of("img-1")),
						Schedules.item(660, 720, "contents", List.of("video-1", "album-1"))));
				Schedules.write(data, items, List.of(), new JSONArray());
				servers.console("msg 1");

				File video1 = new File(VideoCacheHelper.VIDEO_CACHE, "VIDEO-1");
				File video2 = new File(VideoCacheHelper.VIDEO_CACHE, "VIDEO-2");
				assertTrue(host.waitFor(() -> video1.exists() && video2.exists(), 30000));
				assertArrayEquals(Files.readAllBytes(new File(data, "media/bars.mp4").toPath()), Files.readAllBytes(video1.toPath()));
				assertArrayEquals(Files.readAllBytes(new File(data, "media/red.mp4").toPath()), Files.readAllBytes(video2.toPath()));
				assertFalse(old.exists());
				assertTrue(host.waitFor(() -> ImageCacheHelper.contains("img-1"), 10000));
				// a download still running is counted on the home page
				items.add(Schedules.item(720, 780, "contents", List.of("video-3")));
				Schedules.write(data, items, List.of(), new JSONArray());
				servers.console("msg 1");
				assertTrue(host.waitFor(() -> "Downloading 1 files".equals(home.findItemById("download-tips").getAttrString("text")), 15000));

				// the proxy: a Range of a cached video from its file, and of an uncached one from upstream
				byte[] bars = Files.readAllBytes(video1.toPath());
				assertRange("video-1", bars);
				Files.delete(video2.toPath());
				assertRange("video-2", Files.readAllBytes(new File(data, "media/red.mp4").toPath()));
			} finally {
				servers.stop();
			}
		} finally {
			for (Socket s : held) {
				s.close();
			}
		}
	}

	private static void assertRange(String id, byte[] whole) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8181/vod/" + id).openConnection();
		c.setRequestProperty("Range", "bytes=100-");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 100-" + (whole.length - 1) + "/" + whole.length, c.getHeaderField("Content-Range"));
		assertEquals("video/mp4", c.getHeaderField("Content-Type"));
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(whole, 100, whole.length), in.readAllBytes());
		}
	}
}
