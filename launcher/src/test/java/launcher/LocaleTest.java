package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.App;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * Texts come from the language file of the system's locale, and a locale change (ACTION_LOCALE_CHANGED)
 * reloads the app's and the plugins' texts for the pages opened next. Also how App resolves "scale:" image
 * URLs for the image server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
	@Test
	public void aLocaleChangeReloadsTheTextsAndScaleUrlsAskForTheDrawnSize() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			Host host = Host.boot(servers);
			// With the default locale the welcome page's text is English.
			assertEquals("Welcome", host.waitForPage("page_welcome", 20000).findItemById("default_bkg").getAttrString("text"));
			assertNotNull(host.waitForPage("user_center", 20000));

			// The locale changes before the network goes off, so the dialog opened afterwards is a
			// page opened after the change.
			host.command("locale zh-CN");
			host.command("network off");
			XulRenderContext dialog = host.waitForPage("page_disconnect_dialog", 5000);
			assertEquals("网络已断开，请检查网络连接", dialog.findItemById("content_label").getAttrString("text"));
			// The dialog must be gone before the next locale change, so that the next network-off
			// opens a new dialog.
			host.command("network on");
			assertTrue(host.waitFor(() -> host.findPage("page_disconnect_dialog") == null, 5000));

			host.command("locale en-US");
			host.command("network off");
			dialog = host.waitForPage("page_disconnect_dialog", 5000);
			assertEquals("The network is disconnected. Please check the connection.",
					dialog.findItemById("content_label").getAttrString("text"));

			String image = Steps.STANDIN + "/files/media/blue.png";
			XulWorker.DrawableItem item = new XulWorker.DrawableItem();
			// An item with no size set gives back the URL with only the "scale:" prefix removed.
			assertEquals(image, App.getAppInstance().xulResolvePath(item, "scale:" + image));
			item.width = 200;
			item.height = 100;
			String scaled = App.getAppInstance().xulResolvePath(item, "scale:" + image);
			// The size is written height first: 200 by 100 gives h_100,w_200.
			assertEquals(image + "?process=image_resize,h_100,w_200", scaled);
			// The target size takes the place of the drawn size: 64 by 48 gives h_48,w_64.
			item.target_width = 64;
			item.target_height = 48;
			assertEquals(image + "?process=image_resize,h_48,w_64", App.getAppInstance().xulResolvePath(item, "scale:" + image));
			// A body that is not empty shows that the server accepts the process query.
			assertTrue("the image server answers the scaled URL", TestData.get(scaled).length() > 0);
		} finally {
			servers.stop();
		}
	}
}
