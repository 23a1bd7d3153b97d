package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

/**
 * An html schedule item opens its web page with the item's content; the page's JavaScript reaches the
 * app through the bridge (calls, the remote-data broadcast handler, closeBrowser); a following html item
 * reuses the open page; the page closes at the item's end time.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtWebTest {
	@Test
	public void anHtmlItemShowsItsPageWithTheBridgeUntilItsEndTime() throws Exception {
		Schedules.awayFromMidnight();
		File data = TestData.copy();
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			host.waitForPage("user_center", 60000);
			int t = 20;
			Schedules.write(data, List.of(
					Schedules.item(t, t + 10, "type", "html", "content", "<p>The pool opens at 7.</p>"),
					Schedules.item(t + 10, t + 20, "type", "html", "content", "<p>Dinner from 6.</p>"),
					Schedules.item(t + 24, t + 28, "type", "html", "content", "<p>Good night.</p>")),
					List.of(), new JSONArray());
			long end = System.currentTimeMillis() + (t + 28) * 1000L;
			Schedules.signIn(host);

			XulRenderContext page = host.waitForPage("page_ext_web_page", 60000);
			assertNotNull(page);
			assertTrue(host.waitFor(() -> Schedules.webContent(host).contains("<body>\n<p>The pool opens at 7.</p></body>"), 5000));
			WebView web = Host.findWebView(host.topActivity().getWindow().getDecorView());

			// JavaScript calls the app and gets its answer
			assertEquals("user-1", host.js("readSystemProp", "[{\"type\": \"string\", \"value\": \"user.id\"}]"));
			// it registers for remote data; a broadcast from a sender holding the app's signature permission reaches
			// its callback through _invokeCallback
			host.js("setHandler", "[{\"type\": \"string\", \"value\": \"Broadcast\"}, {\"type\": \"callback\", \"value\": \"onRemote\"}]");
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.dalnorix.permission.REMOTE_DATA_CALLBACK");
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dalnorix.remoteDataCallback").putExtra("key", "volume-up").putExtra("from", "phone"));
			assertTrue(host.waitFor(() -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith(
					"javascript:dalnorixExt._invokeCallback(\"onRemote\", [{\"type\":\"string\",\"value\":\"phone\"},{\"type\":\"string\",\"value\":\"volume-up\"}]"), 5000));

			// the next html item reuses the open page
			assertTrue(host.waitFor(() -> Schedules.webContent(host).contains("<p>Dinner from 6.</p>"), 15000));
			assertSame(page, host.findPage("page_ext_web_page"));
			// the page's JavaScript closes it
			host.js("closeBrowser", "[{\"type\": \"string\", \"value\": \"done\"}]");
			assertTrue(host.waitFor(() -> host.findPage("page_ext_web_page") == null, 5000));

			// the last item opens a page again, which closes at the item's end time
			assertTrue(host.waitFor(() -> Schedules.webContent(host).contains("<p>Good night.</p>"), 20000));
			assertTrue(host.waitFor(() -> host.findPage("page_ext_web_page") == null, 10000));
			assertTrue(System.currentTimeMillis() > end - 1000);
		} finally {
			servers.stop();
		}
	}
}
