package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.behavior.TestPageBehavior;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.http.XulHttpStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

/**
 * The remote's keys: the hidden key codes (222 333 111 444 FFF clears the API cache with a toast;
 * 2222 3333 1111 4444 FFFF opens the debug centre), back, a bound third_app action that starts another
 * app's activity, and the home key, which closes every page and ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
	private Host host;

	@Test
	public void hiddenCodesBackThirdAppAndHome() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			host = Host.boot(servers);
			assertNotNull(host.waitForPage("user_center", 20000));

			request();
			request();
			assertEquals("the second answer comes from the cache", 1, q300Requests());
			int toasts = ShadowToast.shownToastCount();
			keys("222333111444FFF");
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("API cache cleared", toastText());
			request();
			assertEquals(2, q300Requests());

			keys("2222333311114444FFFF");
			assertNotNull(host.waitForPage("page_debug_center", 5000));
			host.key("BACK");
			assertTrue(host.waitFor(() -> host.findPage("page_debug_center") == null, 5000));
			assertEquals("user_center", host.topPage().getPageId());

			// No page of the program binds a third_app action (its one caller, the portal behavior, has no
			// subclass): a page of the test's own binds one, on the test page's behavior.
			XulManager.loadXul(new ByteArrayInputStream(("<xul><page id=\"page_apps\"><binding id=\"apps\"><app>"
					+ "<action type=\"third_app\" data='{\"packageName\":\"org.example.player\","
					+ "\"className\":\"org.example.player.PlayerActivity\",\"channel\":\"7\"}'/></app></binding>"
					+ "<item id=\"app\" binding=\"#apps/app\" text=\"Player\"/></page></xul>").getBytes(StandardCharsets.UTF_8)),
					"test/apps.xml");
			UiManager.addUiPage("page_apps", "test/apps.xml", TestPageBehavior.NAME);
			UiManager.openUiPage("page_apps");
			XulRenderContext apps = host.waitForPage("page_apps", 5000);
			host.pump(300);
			assertTrue(((BaseBehavior) apps.getBehavior()).startThirdApp(apps.findItemById("app")));
			host.pump(300);
			Intent started = host.startedOutside().get(host.startedOutside().size() - 1);
			assertEquals("org.example.player.PlayerActivity", started.getComponent().getClassName());
			assertEquals("7", started.getStringExtra("channel"));

			host.command("home");
			assertTrue(host.waitFor(host::exited, 5000));
		} finally {
			servers.stop();
		}
	}

	private void keys(String codes) {
		for (char c : codes.toCharArray()) {
			host.key(c == 'F' ? "MENU" : "KEYCODE_" + c);
		}
		host.pump(300);
	}

	/** A cacheable API: its answer is kept for five minutes. */
	private void request() {
		AtomicInteger done = new AtomicInteger();
		XulHttpStack.newTask("q300_a_1").addQuery("evs_data_id", "img-1").addQuery("evs_data_type", "0")
				.get((task, request, response) -> done.incrementAndGet());
		host.waitFor(() -> done.get() > 0, 5000);
	}

	private int q300Requests() {
		return Steps.calls("q300_a_1").size();
	}

	private String toastText() {
		for (XulRenderContext context : XulManager.getLiveRenderContexts()) {
			if ("toast-page".equals(context.getPageId())) {
				return context.findItemById("id-toast-text").getAttrString("text");
			}
		}
		return null;
	}
}
