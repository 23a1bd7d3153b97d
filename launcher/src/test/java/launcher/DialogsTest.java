/*
 * Boots the app and shows each shared dialog over whatever page is on top, checking what it
 * displays and how it answers keys. The disconnect dialog is driven by host network commands and
 * the loading dialog by calling BaseBehavior on the user centre page directly. After signing in,
 * common and error dialogs are opened through open, which records their custom event codes into
 * events in order. The exit dialog is then toggled, cancelled, reopened and confirmed, which ends
 * the app.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dalnorix.evs.BootStartHelper;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dialogs every plugin uses, each shown over the page on top: disconnect (OK opens Android's settings),
 * loading, common (OK 100, cancel 101, back 102), error
 * (OK 100, back 101), and the exit dialog (boot-start switch, cancel, exit).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Filled by every dialog opened through open, in the order the dialogs answered, and compared
	 * once at the end of the dialog run.
	 */
	private final List<Integer> events = new ArrayList<>();

	@Test
	public void eachDialogShowsAndAnswersItsKeys() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Host host = Host.boot(servers);
			assertNotNull(host.waitForPage("user_center", 20000));

			// Turning the network off raises the disconnect dialog; it is turned back on before
			// signing in below.
			host.command("network off");
			assertNotNull(host.waitForPage("page_disconnect_dialog", 5000));
			assertTrue(host.click("btn_ok"));
			host.pump(300);
			assertNull(host.findPage("page_disconnect_dialog"));
			// OK launches an outside intent, the first one the host recorded, whose action is
			// Android's settings.
			assertEquals(Settings.ACTION_SETTINGS, host.startedOutside().get(0).getAction());
			host.command("network on");

			BaseBehavior page = (BaseBehavior) host.findPage("user_center").getBehavior();
			page.showLoading();
			assertNotNull(host.waitForPage("page_loading_dialog", 2000));
			page.dismissLoading();
			assertTrue(host.waitFor(() -> host.findPage("page_loading_dialog") == null, 2000));

			SignIn.as(host, "demo", "demo123");
			assertNotNull(host.waitForPage("page_paipian_home", 30000));

			host.pump(500);
			open(PluginBaseBehavior.dialog(1, "page_common_dialog").extInfo(content("Sure?")), host);
			assertEquals("Sure?", host.topPage().findItemById("content_label").getAttrString("text"));
			// The expected codes follow these steps: centre on common 100, cancel 101, back 102,
			// then centre on error 100 and back 101.
			host.key("DPAD_CENTER");
			open(PluginBaseBehavior.dialog(1, "page_common_dialog"), host);
			host.click("btn_cancel");
			open(PluginBaseBehavior.dialog(1, "page_common_dialog"), host);
			host.key("BACK");
			open(PluginBaseBehavior.dialog(1, "page_error_dialog").extInfo(content("Broken")), host);
			assertEquals("Broken", host.topPage().findItemById("content_label").getAttrString("text"));
			host.key("DPAD_CENTER");
			open(PluginBaseBehavior.dialog(1, "page_error_dialog"), host);
			host.key("BACK");
			host.pump(300);
			assertEquals(Arrays.asList(100, 101, 102, 100, 101), events);
			assertEquals("page_paipian_home", host.topPage().getPageId());

			host.key("BACK");
			XulRenderContext exit = host.waitForPage("page_exit", 5000);
			host.pump(300);
			// The switch starts "Off"; one click turns boot start on and relabels it "On".
			assertEquals("Off", exit.findItemById("switch_bar").getAttrString("text"));
			host.click("switch_bar");
			assertTrue(BootStartHelper.isBootStartApp());
			assertEquals("On", exit.findItemById("switch_bar").getAttrString("text"));
			host.click("btn_cancel");
			host.pump(300);
			assertNull(host.findPage("page_exit"));
			// Cancel only closes the dialog; the app keeps running, so a second BACK can reopen
			// it.
			assertFalse(host.exited());

			host.key("BACK");
			assertNotNull(host.waitForPage("page_exit", 5000));
			host.pump(300);
			host.key("DPAD_CENTER");
			assertTrue(host.waitFor(host::exited, 5000));
		} finally {
			servers.stop();
		}
	}

	private void open(com.dalnorix.plugins.app.dialog.DialogInfo.Builder builder, Host host) {
		// The listener is attached before show so no event is missed, and the pump lets the dialog
		// appear before the next key.
		builder.onCustomEventListener((event, args) -> events.add(event)).show();
		host.pump(300);
	}

	private static XulDataNode content(String text) {
		XulDataNode data = XulDataNode.obtainDataNode("data");
		data.appendChild("content", text);
		return data;
	}
}
