/*
 * Adds a category cat-big under cat-1 with 35 clips to a copied contents.json, then starts the
 * servers and a signed-in host. It asks the videolist-base data service about three known
 * categories, pages through cat-big by pull and checks which q300_a_1 requests reached the server.
 * Last, it checks how a query for an unknown category is answered. The data file is edited before
 * Servers.start and the user is stored before Host.boot, so both are in place when the servers and
 * the host start.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorix.plugin.videolist_base.VideoListDataBaseProvider;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * 027/028 videolist-base: the category query lists a category's sub-categories (q300_a_1, type category), or one
 * "All" entry for the category itself when it has none; the pull brings a category's media 30 to a page, with
 * the total, and stops after the last page. For an unknown category the query answers with no data.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListBaseTest {
	private static final String TARGET = VideoListDataBaseProvider.TARGET_NAME;

	@Test
	public void categoriesAndTheirMediaThirtyToAPage() throws Exception {
		File dir = Steps.dataWithoutSchedule();
		// The file is read, changed and written back whole, and all of this happens before
		// Servers.start runs on the same directory.
		JSONObject contents = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "contents.json").toPath()), StandardCharsets.UTF_8));
		contents.getJSONArray("categories").add(JSON.parseObject("{\"id\":\"cat-big\",\"name\":\"Many\",\"type\":\"category_item\",\"parent\":\"cat-1\"}"));
		JSONArray list = contents.getJSONArray("contents");
		// 35 clips at 30 to a page give one full page (Clip 1 to Clip 30), one page of five (Clip
		// 31 to Clip 35) and nothing after that.
		for (int i = 1; i <= 35; i++) {
			list.add(JSON.parseObject("{\"id\":\"clip-" + i + "\",\"name\":\"Clip " + i + "\",\"type\":1,\"file\":\"media/bars.mp4\","
					+ "\"category\":\"cat-big\",\"posters\":[\"media/blue.png\"]}"));
		}
		Files.write(new File(dir, "contents.json").toPath(), contents.toJSONString().getBytes(StandardCharsets.UTF_8));
		Servers servers = Servers.start(dir);
		try {
			Steps.storeSignedInUser("demo", "demo123");
			Host host = Host.boot(servers);
			Clauses.started(host);
			XulDataService ds = XulDataService.obtainDataService();

			// A category query takes data-id as a JSON id whose F field names the category. cat-1
			// is expected to list cat-2 and then the added cat-big, in that order.
			Clauses.Answer demo = Clauses.exec(host, ds.query(TARGET).where("data-id").is("{\"F\":\"cat-1\"}"));
			assertEquals("Demo", demo.value("name"));
			assertEquals(Arrays.asList("cat-2", "cat-big"), Clauses.each(demo.data.getChildNode("sub_items"), "id"));
			assertEquals(Arrays.asList("Clips", "Many"), Clauses.each(demo.data.getChildNode("sub_items"), "name"));

			// cat-2 has no sub-categories, so its single sub_items entry reuses its own id, cat-2,
			// under the name "All".
			Clauses.Answer clips = Clauses.exec(host, ds.query(TARGET).where("data-id").is("{\"F\":\"cat-2\"}"));
			assertEquals("Clips", clips.value("name"));
			assertEquals(Arrays.asList("cat-2"), Clauses.each(clips.data.getChildNode("sub_items"), "id"));
			assertEquals(Arrays.asList("All"), Clauses.each(clips.data.getChildNode("sub_items"), "name"));

			Clauses.Answer first = new Clauses.Answer();
			// The pull takes the bare id plus type category_item, unlike the JSON id used by the
			// queries. The answer comes back asynchronously, hence the wait on first.answered.
			XulPullDataCollection many = ds.query(TARGET).where("data-id").is("cat-big").where("type").is("category_item").pull(first);
			host.waitFor(() -> first.answered, 10000);
			// totalSize counts the whole category (35), while size counts only this page (30).
			assertEquals("35", first.data.getChildNode("sub_items").getAttributeValue("totalSize"));
			assertEquals("30", first.data.getChildNode("sub_items").getAttributeValue("size"));
			assertEquals("Clip 1", first.value("sub_items", "item", "name"));
			// A media entry's id is itself a JSON id: F is the clip id, S is empty and T is
			// "media".
			assertEquals("{\"F\":\"clip-1\",\"S\":\"\",\"T\":\"media\"}", first.value("sub_items", "item", "id"));
			assertEquals(Steps.STANDIN + "/files/media/blue.png", first.value("sub_items", "item", "posters", "image"));
			Clauses.Answer second = Clauses.next(host, many);
			assertEquals(Arrays.asList("Clip 31", "Clip 32", "Clip 33", "Clip 34", "Clip 35"),
					Clauses.each(second.data.getChildNode("sub_items"), "name"));
			// This pull asks for a page past the last one. No answer after 1.5 s of pumping shows
			// that the collection has stopped.
			Clauses.Answer third = new Clauses.Answer();
			many.pullData(third);
			host.pump(1500);
			assertFalse(third.answered);
			// The server saw exactly pages 1 and 2 for cat-big, each with page size 30. This
			// confirms that the third pull sent no request.
			assertEquals(Arrays.asList("1", "2"), Arrays.asList(Steps.calls("q300_a_1").stream()
					.filter(q -> "cat-big".equals(q.getString("evs_data_id"))).map(q -> q.getString("evs_current_page")).toArray()));
			assertTrue(Steps.calls("q300_a_1").stream().filter(q -> "cat-big".equals(q.getString("evs_data_id")))
					.allMatch(q -> "30".equals(q.getString("evs_page_size"))));

			// The unknown query is not waited on directly. A known query runs right after it, and
			// then the test waits for the unknown one, which must be answered with null data
			// rather than left unanswered.
			Clauses.Answer unknown = new Clauses.Answer();
			ds.query(TARGET).where("data-id").is("{\"F\":\"no-such-category\"}").exec(unknown);
			Clauses.exec(host, ds.query(TARGET).where("data-id").is("{\"F\":\"cat-2\"}"));
			assertTrue(host.waitFor(() -> unknown.answered, 10000));
			assertNull(unknown.data);
		} finally {
			// The servers are stopped in finally, so a failed assertion does not leave them
			// running.
			servers.stop();
		}
	}
}
