package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.BootStartHelper;
import com.dalnorix.evs.crash.DefaultErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What Android delivers: BOOT_COMPLETED starts the launcher only when boot start is on; an uncaught
 * exception goes to FireCrash, whose error screen shows the details and restarts the app; the box stays on
 * after the home key ends the app, which opens no page until BOOT_COMPLETED starts it again. No server runs
 * here, so the log uploader's crash handler (set up from n1_a_1's answer) is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	@Test
	public void bootStartsTheLauncherWhenOnAndACrashShowsTheErrorScreen() throws Exception {
		Host host = Host.boot(null);
		assertNotNull(host.waitForPage("page_welcome", 20000));

		host.command("boot");
		host.pump(500);
		assertEquals("boot start is off", 1, welcomePages(host));
		BootStartHelper.enableBootStartApp(true);
		host.command("boot");
		assertTrue("the launcher starts again", host.waitFor(() -> welcomePages(host) == 2, 5000));

		// the crash comes once the start-up has ended (at the sign-in page, with no server), so no page it opens
		// late lands on top of the error screen
		assertNotNull(host.waitForPage("user_center", 30000));
		host.command("crash");
		assertTrue(host.waitFor(() -> host.topActivity() instanceof DefaultErrorActivity, 5000));
		assertTrue(host.click("error_activity_more_info_button"));
		host.pump(300);
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("IllegalStateException: crash requested by the host"));
		assertTrue(host.click("error_activity_restart_button"));
		assertNotNull("the app starts again", host.waitForPage("page_welcome", 5000));
		assertTrue(host.topActivity() instanceof com.dalnorix.evs.activities.WelcomeActivity);

		// once its start-up has opened the home page, the home key ends the app
		assertNotNull(host.waitForPage("page_paipian_home", 15000));
		host.command("home");
		assertTrue(host.waitFor(host::exited, 5000));
		// the ended app's work runs on (here its debug server), but a page it asks for does not start it again
		assertTrue(TestData.get("http://127.0.0.1:55551/api/exec-object/PluginManager/open-page/page_debug_center")
				.contains("OK"));
		host.pump(1000);
		assertTrue(host.exited());
		assertNull(host.findPage("page_debug_center"));
		host.command("boot");
		assertTrue("the app starts again", host.waitFor(() -> !host.exited() && welcomePages(host) == 1, 5000));
	}

	private static int welcomePages(Host host) {
		int n = 0;
		for (com.dalnorix.xul.XulRenderContext page : host.pages()) {
			n += "page_welcome".equals(page.getPageId()) ? 1 : 0;
		}
		return n;
	}
}
