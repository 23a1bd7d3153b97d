package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UserPrivateDataProvider: each user's favourites, playlist (episode breakpoints) and history on the box.
 * Favourites: insert, query all or by id, delete (soft: marked "deleting"). Playlist: insert with a
 * breakpoint, query all (one record per video), by video, or one episode ("index"); a playlist insert
 * also writes the history, which the query leaves out while it is marked "adding"; deleting the history
 * of a video drops its playlist records and no other video's, even one whose id begins with its id. A
 * missing or unknown type, a missing id or data, a bad id or breakpoint answer the code's error (-1). A
 * sign-in (32769) drops the loaded collections and posts 81928; another user sees only their own records.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPrivateDataTest {
	private static final String TARGET = "com.dalnorix.evs.provider.UserPrivateDataProvider";
	private static final String VIDEO = "{\"F\":\"video-1\",\"T\":\"media\"}";
	private static final String EPISODE_1 = "{\"F\":\"album-1\",\"S\":\"video-1\",\"T\":\"media\"}";
	private static final String EPISODE_2 = "{\"F\":\"album-1\",\"S\":\"video-2\",\"T\":\"media\"}";
	private final AtomicInteger synced = new AtomicInteger();

	@XulSubscriber(tag = 81928)
	private void onSyncHistoryList(Object data) {
		synced.incrementAndGet();
	}

	@Test
	public void favouritesPlaylistAndHistoryPerUser() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.storeSignedInUser("demo", "demo123");
			Host host = Host.boot(servers);
			Clauses.started(host);
			XulDataService ds = XulDataService.obtainDataService();

			Clauses.Answer added = Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("id").is(VIDEO)
					.dataItem(media("Test pattern", "100")));
			assertEquals("adding", added.data.getAttributeValue("state"));
			assertEquals(VIDEO, added.value("id"));
			Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("id").is("{\"F\":\"album-1\"}")
					.dataItem(media("Demo album", "200")));
			Clauses.Answer favourites = Clauses.exec(host, favourites(ds));
			assertEquals("2", favourites.data.getAttributeValue("size"));
			assertEquals(Arrays.asList("Demo album", "Test pattern"), Clauses.each(favourites.data, "name"));
			assertEquals("Test pattern", Clauses.exec(host, favourites(ds).where("id").is(VIDEO)).value("name"));

			Clauses.Answer deleted = Clauses.exec(host, ds.delete(TARGET).where("type").is("dkv_favorites").where("id").is(VIDEO));
			assertEquals("deleting", deleted.data.getAttributeValue("state"));
			assertEquals(Arrays.asList("Demo album"), Clauses.each(Clauses.exec(host, favourites(ds)).data, "name"));
			assertEquals("deleting", Clauses.exec(host, favourites(ds).where("id").is(VIDEO)).data.getAttributeValue("state"));

			Clauses.exec(host, playlistInsert(ds, EPISODE_1, "300", "120", "1800", "hd"));
			Clauses.exec(host, playlistInsert(ds, EPISODE_2, "400", "30", "900", "sd"));
			Clauses.Answer playlist = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_playlist"));
			assertEquals("1", playlist.data.getAttributeValue("size"));
			// One record for the video: the grouping keeps the first one it meets in newest-first order.
			assertEquals("album-1/video-2", playlist.data.getFirstChild().getAttributeValue("cache_key"));
			Clauses.Answer episodes = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_playlist").where("id").is("{\"F\":\"album-1\"}"));
			assertEquals(Arrays.asList("album-1/video-2", "album-1/video-1"), attributes(episodes.data, "cache_key"));
			Clauses.Answer episode = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_playlist").where("id").is(EPISODE_1).where("filter").is("index"));
			assertEquals("120", episode.data.getChildNode("breakpoint").getAttributeValue("offset"));
			assertEquals("hd", episode.data.getChildNode("breakpoint").getAttributeValue("quality"));
			assertEquals("0", Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_history")).data.getAttributeValue("size"));
			// a video whose id begins with another's is a video of its own
			Clauses.exec(host, playlistInsert(ds, "{\"F\":\"album-10\",\"S\":\"video-1\",\"T\":\"media\"}", "500", "60", "600", "hd"));
			episodes = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_playlist").where("id").is("{\"F\":\"album-1\"}"));
			assertEquals(Arrays.asList("album-1/video-2", "album-1/video-1"), attributes(episodes.data, "cache_key"));

			Clauses.Answer history = Clauses.exec(host, ds.delete(TARGET).where("type").is("dkv_history").where("id").is(EPISODE_2));
			assertEquals("deleting", history.data.getAttributeValue("state"));
			playlist = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_playlist"));
			assertEquals(Arrays.asList("album-10/video-1"), attributes(playlist.data, "cache_key"));

			assertEquals(-1, failure(Clauses.exec(host, ds.query(TARGET))));
			assertEquals(-1, failure(Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_unknown"))));
			assertEquals(-1, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_history").where("id").is(VIDEO).dataItem(media("x", null)))));
			assertEquals(-1, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").dataItem(media("x", null)))));
			assertEquals(-1, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("id").is(VIDEO))));
			assertEquals(-1, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("id").is("not an id").dataItem(media("x", null)))));
			assertEquals(-1, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_playlist").where("id").is(VIDEO)
					.dataItem(media("x", null)).dataItem("breakpoint", "1", "2", "hd"))));
			assertEquals(-1, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_playlist").where("id").is(EPISODE_1)
					.dataItem(media("x", null)).dataItem("breakpoint", "1", "2"))));
			assertEquals(-1, failure(Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_playlist").where("id").is(EPISODE_1).where("filter").is("other"))));
			assertNull(Clauses.exec(host, favourites(ds).where("id").is("{\"F\":\"img-1\"}")).data);

			// Another user signs in: UserCenter stores the user id, then posts the sign-in (32769).
			XulMessageCenter.getDefault().register(this);
			EnvironmentsProvider.insertGlobalSetting("@user_id", "user-2");
			XulMessageCenter.buildMessage().setTag(32769).post();
			assertTrue(host.waitFor(() -> synced.get() == 1, 5000));
			assertEquals(Collections.emptyList(), Clauses.each(Clauses.exec(host, favourites(ds)).data, "name"));
			Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("id").is(VIDEO).dataItem(media("Mine", null)));
			EnvironmentsProvider.insertGlobalSetting("@user_id", "user-1");
			XulMessageCenter.buildMessage().setTag(32769).post();
			assertTrue(host.waitFor(() -> synced.get() == 2, 5000));
			assertEquals(Arrays.asList("Demo album"), Clauses.each(Clauses.exec(host, favourites(ds)).data, "name"));
		} finally {
			servers.stop();
		}
	}

	private static XulDataService.QueryClause favourites(XulDataService ds) {
		return ds.query(TARGET).where("type").is("dkv_favorites");
	}

	private static XulDataService.QueryClause playlistInsert(XulDataService ds, String id, String time, String... breakpoint) {
		return ds.insert(TARGET).where("type").is("dkv_playlist").where("id").is(id)
				.dataItem(media("Demo album", time)).dataItem("breakpoint", breakpoint);
	}

	/** Media data as a detail page hands it in: its fields as children, optionally its modified_time. */
	private static XulDataNode media(String name, String modified) {
		XulDataNode node = XulDataNode.obtainDataNode("media");
		if (modified != null) {
			node.setAttribute("modified_time", modified);
		}
		node.appendChild("name", name);
		return node;
	}

	private static java.util.List<String> attributes(XulDataNode list, String name) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (XulDataNode n = list.getFirstChild(); n != null; n = n.getNext()) {
			out.add(n.getAttributeValue(name));
		}
		return out;
	}

	private static int failure(Clauses.Answer a) {
		assertTrue(a.failed);
		return a.code;
	}
}
