/*
 * Boots the app against local servers with a user already stored, then checks the evs.base.detail
 * provider and the detail page built on it. Clauses are run through Clauses.exec, which pumps the
 * main looper until each answers, so every assertion sees a finished answer. The page part opens
 * the detail page through TestPages, waits for its events and texts, posts a purchase message,
 * draws the clock render into a recording canvas, reopens the page to see the favourite, and
 * finally opens an unknown id to reach the error dialog. The servers are stopped in the finally
 * block whether or not an assertion fails.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 002 base: the detail provider evs.base.detail answers key-media (q300_a_1), key-recommend (q301_a_1, first 12)
 * and key-auth (q504_a_1, "0" authorized / "1" not) from the stand-in's contents and products, with the
 * code's errors for an unknown or empty id; a detail page built on BaseDetailBehavior shows the media,
 * its recommendations, whether it is authorized and collected (UserPrivateDataProvider), re-checks the
 * authorization after a purchase (98305), and shows the error dialog for an unknown media; the time render
 * draws the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDetailTest {
	/**
	 * Data ids are JSON: "F" names the item and "T" its type, used both as the provider's dataId
	 * and as the page's argument.
	 */
	private static final String VIDEO = "{\"F\":\"video-1\",\"T\":\"media\"}";
	private static final String UNKNOWN = "{\"F\":\"no-such-media\",\"T\":\"media\"}";

	@Test
	public void detailDataAndTheDetailPage() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			// Stored before Host.boot so the start already finds a signed-in user, which
			// Clauses.started then waits past.
			Steps.storeSignedInUser("demo", "demo123");
			TestPages.register();
			Host host = Host.boot(servers);
			Clauses.started(host);
			XulDataService ds = XulDataService.obtainDataService();

			Clauses.Answer media = Clauses.exec(host, detail(ds, "key-media", VIDEO));
			assertEquals("Test pattern", media.value("name"));
			assertEquals("A. Director", media.value("directors"));
			assertEquals("B. Actor", media.value("actors"));
			assertEquals("Clips", media.value("category", "name"));
			assertEquals(Arrays.asList("demo", "pattern"), Clauses.each(media.data.getChildNode("tags")));
			assertEquals("2024", media.value("release_time"));
			Clauses.Answer recommend = Clauses.exec(host, detail(ds, "key-recommend", VIDEO));
			assertEquals(Arrays.asList("Red screen", "Demo album"), Clauses.each(recommend.data, "name"));
			// The first recorded q301_a_1 request must ask for a page size of 12.
			assertEquals("12", Steps.calls("q301_a_1").get(0).getString("evs_page_size"));
			assertEquals("1", Clauses.exec(host, detail(ds, "key-auth", VIDEO)).data.getValue());
			// img-1 is given without a "T" field and still answers "0", while video-1 answers "1".
			assertEquals("0", Clauses.exec(host, detail(ds, "key-auth", "{\"F\":\"img-1\"}")).data.getValue());

			// Unknown media fails with -3 for media and recommend but -2 for auth; an empty id
			// gives -1, as does a query with no data-key at all.
			assertEquals(-3, failure(Clauses.exec(host, detail(ds, "key-media", UNKNOWN))));
			assertEquals(-3, failure(Clauses.exec(host, detail(ds, "key-recommend", UNKNOWN))));
			assertEquals(-2, failure(Clauses.exec(host, detail(ds, "key-auth", UNKNOWN))));
			assertEquals(-1, failure(Clauses.exec(host, detail(ds, "key-auth", ""))));
			assertEquals(-1, failure(Clauses.exec(host, ds.query("evs.base.detail").where("dataId").is(VIDEO))));

			// Cleared first so the wait below only sees events raised by this opening of the page.
			TestPages.EVENTS.clear();
			TestPages.open(TestPages.DETAIL, VIDEO);
			XulRenderContext page = host.waitForPage(TestPages.DETAIL, 10000);
			assertNotNull(page);
			// The page appears before its data arrives, so the media, authorization and collection
			// events are awaited before reading any text.
			assertTrue(host.waitFor(() -> TestPages.EVENTS.containsAll(Arrays.asList("media", "authorized false", "collected false")), 10000));
			assertEquals("Test pattern", text(page, "title"));
			assertEquals("A. Director", text(page, "directors"));
			// "buy" follows from the "authorized false" event awaited above.
			assertEquals("buy", text(page, "state"));
			// The recommendation list fills later than the title, so its two texts are awaited
			// before their order is compared.
			assertTrue(host.waitFor(() -> texts(page, "recommend_list").size() == 2, 5000));
			assertEquals(Arrays.asList("Red screen", "Demo album"), texts(page, "recommend_list"));

			XulDataNode record = XulDataNode.obtainDataNode("media");
			record.appendChild("name", "Test pattern");
			// The favourite is written now but only read when the page is opened again, checked at
			// "collected true" further down.
			Clauses.exec(host, ds.insert("com.dalnorix.evs.provider.UserPrivateDataProvider").where("type").is("dkv_favorites")
					.where("id").is(VIDEO).dataItem(record));
			// The count is taken before posting 98305 so exactly one more q504_a_1 call shows the
			// purchase triggered a single re-check; the answer is still not authorized.
			int auths = Steps.calls("q504_a_1").size();
			TestPages.EVENTS.clear();
			XulMessageCenter.buildMessage().setTag(98305).setData("prod-2").post();
			assertTrue(host.waitFor(() -> TestPages.EVENTS.contains("authorized false"), 10000));
			assertEquals(auths + 1, Steps.calls("q504_a_1").size());

			XulView clock = page.findItemById("clock");
			java.util.List<String> drawn = new java.util.ArrayList<>();
			// The Canvas subclass records every drawText string, so the render must draw the time
			// in exactly one call to equal the one-element list.
			Canvas canvas = new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, android.graphics.Paint paint) {
					drawn.add(text);
				}
			};
			XulDC dc = new XulDC(page);
			dc.setCanvas(canvas);
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
			// The expected text uses XulTime's zone and clock, the same source the render is
			// compared against.
			hm.setTimeZone(XulTime.getTimeZone());
			String now = hm.format(new Date(XulTime.currentTimeMillis()));
			clock.getRender().draw(dc, new Rect(0, 0, 200, 60), 0, 0);
			assertEquals(Arrays.asList(now), drawn);

			// The wait for the page to be gone ensures the next open builds a fresh page that
			// reads the stored favourite.
			host.key("BACK");
			assertTrue(host.waitFor(() -> host.findPage(TestPages.DETAIL) == null, 5000));
			TestPages.EVENTS.clear();
			TestPages.open(TestPages.DETAIL, VIDEO);
			assertTrue(host.waitFor(() -> TestPages.EVENTS.contains("collected true"), 10000));
			host.key("BACK");
			assertTrue(host.waitFor(() -> host.findPage(TestPages.DETAIL) == null, 5000));

			TestPages.open(TestPages.DETAIL, UNKNOWN);
			XulRenderContext error = host.waitForPage("page_error_dialog", 10000);
			assertNotNull(error);
			// Media (q300_a_1) and authorization (q504_a_1) both fail; the dialog of whichever failed first shows.
			assertTrue(host.waitFor(() -> Arrays.asList("Could not load the programme", "Authorisation server error")
					.contains(text(error, "content_label")), 5000));
		} finally {
			servers.stop();
		}
	}

	private static XulDataService.QueryClause detail(XulDataService ds, String key, String dataId) {
		return ds.query("evs.base.detail").where("data-key").is(key).where("dataId").is(dataId);
	}

	private static int failure(Clauses.Answer a) {
		// Fails the test if the clause answered with a result instead of an error.
		assertTrue(a.failed);
		return a.code;
	}

	private static String text(XulRenderContext page, String id) {
		XulView v = page.findItemById(id);
		// Null when the page has no view of that id.
		return v == null ? null : v.getAttrString("text");
	}

	/**
	 * Each view is checked against all its ancestors; break adds a view's text once even if the
	 * area were reached twice, and the order follows getAllViews.
	 */
	private static java.util.List<String> texts(XulRenderContext page, String areaId) {
		java.util.List<String> out = new java.util.ArrayList<>();
		XulView area = page.findItemById(areaId);
		for (XulView v : page.getAllViews()) {
			for (XulView p = v.getParentView(); p != null; p = p.getParentView()) {
				if (p == area && v.getAttrString("text") != null && !v.getAttrString("text").isEmpty()) {
					out.add(v.getAttrString("text"));
					break;
				}
			}
		}
		return out;
	}
}
