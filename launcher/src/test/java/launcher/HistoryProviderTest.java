package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalnorix.evs.provider.HistoryProvider;
import com.dalnorix.xulapp.model.XulDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * HistoryProvider: the signed-in user's favourites (q302_a_1 add, q302_b_1 list of the first 50, q302_c_1
 * remove) and play history (q303_a_1 add with position and rate, q303_b_1 list, q303_c_1 remove) kept by
 * the server. An unknown media is refused by the server (-3, the code's parse error), a clause without type
 * gets no operation (-1), and one without data_id throws.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
	private static final String TARGET = HistoryProvider.TARGET_NAME;
	/**
	 * A data_id is a JSON object holding the media id in F and its type in T.
	 */
	private static final String VIDEO = "{\"F\":\"video-1\",\"T\":\"media\"}";
	private static final String ALBUM = "{\"F\":\"album-1\",\"T\":\"media\"}";

	@Test
	public void favouritesAndHistoryOnTheServer() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			// The user is stored before Host.boot, so the app starts with this user signed in.
			Steps.storeSignedInUser("demo", "demo123");
			Host host = Host.boot(servers);
			Clauses.started(host);
			XulDataService ds = XulDataService.obtainDataService();

			// An accepted insert answers with code "0".
			assertEquals("0", Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("data_id").is(VIDEO)).data.getAttributeValue("code"));
			Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("data_id").is(ALBUM));
			Clauses.Answer favourites = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_favorites"));
			// The album was added last and is listed first; "Test pattern" is video-1, as the
			// history list shows further down.
			assertEquals(Arrays.asList("Demo album", "Test pattern"), Clauses.each(favourites.data, "name"));
			assertEquals(Steps.STANDIN + "/files/media/blue.png", favourites.data.getChildNode("item").getNext().getChildNode("posters").getFirstChild().getValue());
			// The first favourites list call asked the server for a page of 50.
			assertEquals("50", Steps.calls("q302_b_1").get(0).getString("evs_page_size"));
			Clauses.exec(host, ds.delete(TARGET).where("type").is("dkv_favorites").where("data_id").is(VIDEO));
			assertEquals(Arrays.asList("Demo album"), Clauses.each(Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_favorites")).data, "name"));

			// The record carries the media, "0", an offset of 42 and a rate of 35; the last two
			// come back on the history item.
			String position = new HistoryProvider.PlayRecord(VIDEO, "0", "42", "35").build();
			Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_history").where("data_id").is(position));
			Clauses.Answer history = Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_history"));
			assertEquals(Arrays.asList("Test pattern"), Clauses.each(history.data, "name"));
			assertEquals("42", history.value("item", "offset"));
			assertEquals("35", history.value("item", "rate"));
			// The delete names the media alone, not the play record that was inserted.
			Clauses.exec(host, ds.delete(TARGET).where("type").is("dkv_history").where("data_id").is(VIDEO));
			assertEquals(Collections.emptyList(), Clauses.each(Clauses.exec(host, ds.query(TARGET).where("type").is("dkv_history")).data, "name"));

			// This data_id has no T, and the server refuses the media, so the answer fails with
			// -3.
			assertEquals(-3, failure(Clauses.exec(host, ds.insert(TARGET).where("type").is("dkv_favorites").where("data_id").is("{\"F\":\"no-such-media\"}"))));
			// With no type the provider has no operation to run, so the answer fails with -1.
			assertEquals(-1, failure(Clauses.exec(host, ds.query(TARGET))));
			try {
				// The exception is thrown while exec runs, so the empty Answer is never filled.
				ds.insert(TARGET).where("type").is("dkv_favorites").exec(new Clauses.Answer());
				fail("a clause without data_id throws");
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			servers.stop();
		}
	}

	/**
	 * Checks that the answer failed before returning its code, so a success can never pass as a
	 * code.
	 */
	private static int failure(Clauses.Answer a) {
		assertTrue(a.failed);
		return a.code;
	}
}
