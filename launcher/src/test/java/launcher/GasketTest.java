/*
 * Checks that a scheduled item whose file does not exist has its time filled by the gasket videos,
 * taken in order of their sequence numbers and starting over when the list runs out. The test adds
 * a content with a missing file to a copy of the test data and starts the servers on that copy. It
 * then schedules only that content, signs in, and reads back which gasket files the player was
 * handed.
 */
package launcher;

import static org.junit.Assert.assertEquals;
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
import java.util.stream.Collectors;

/** Gaskets: when a scheduled video cannot play (its file is missing), the gasket contents fill its time in turn, in their sequence. */
@RunWith(RobolectricTestRunner.class)
public class GasketTest {
	@Test
	public void gasketsFillTheTimeOfAnItemThatCannotPlayInTurn() throws Exception {
		Schedules.awayFromMidnight();
		File data = TestData.copy();
		JSONObject contents = JSON.parseObject(new String(Files.readAllBytes(new File(data, "contents.json").toPath()), StandardCharsets.UTF_8));
		// The new content points at media/missing.mp4, which the copied data does not hold, so the
		// item has nothing to play for its 30-unit duration.
		contents.getJSONArray("contents").add(JSON.parseObject("{\"id\": \"video-x\", \"name\": \"Lost\", \"type\": 1, \"file\": \"media/missing.mp4\", \"duration\": 30}"));
		// The edited list is written back before Servers.start, so the server starts from the file
		// that includes video-x.
		Files.write(new File(data, "contents.json").toPath(), JSON.toJSONString(contents, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			host.waitForPage("user_center", 60000);
			// Gaskets are ordered by sequence, not by position in the array: video-2 (sequence 1)
			// comes before video-1 (sequence 2).
			Schedules.write(data, List.of(Schedules.item(20, 50, "contents", List.of("video-x"))), List.of(),
					JSON.parseArray("[{\"content\": \"video-1\", \"sequence\": 2}, {\"content\": \"video-2\", \"sequence\": 1}]"));
			Schedules.signIn(host);

			// At least three gasket plays are needed to see the order wrap from the last gasket
			// back to the first.
			assertTrue(host.waitFor(() -> gasketsPlayed().size() >= 3, 60000));
			assertEquals(List.of("VIDEO-2", "VIDEO-1", "VIDEO-2"), gasketsPlayed().subList(0, 3));
		} finally {
			servers.stop();
		}
	}

	/** The gasket videos given to the player, by file name, in order. */
	private static List<String> gasketsPlayed() {
		// Only paths under the gasket directory count, reduced to the text after the last slash; a
		// path with no slash keeps its whole text.
		return Host.played().stream().filter(p -> p.contains("/gasket_video_dir/"))
				.map(p -> p.substring(p.lastIndexOf('/') + 1)).collect(Collectors.toList());
	}
}
