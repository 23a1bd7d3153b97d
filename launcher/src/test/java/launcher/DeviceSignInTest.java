package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 026 usercenter at start on a HeBei build (factory flag VERSION_EVS_HEBEI): with no stored user, the box's
 * device id (system property persist.sys.hwconfig.stb_id) signs in (q200_g_1) with no login page; the guest's
 * click to enter then opens the home page and asks for the launch info (q205_a_1).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSignInTest {
	@Test
	public void aHeBeiBoxSignsInByItsDeviceId() throws Exception {
		System.setProperty("app.factory", "VERSION_EVS_HEBEI");
		System.setProperty("sysprop.persist.sys.hwconfig.stb_id", "STB-0001");
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			assertTrue(host.waitFor(() -> posted.of(32769).size() == 1, 40000));
			assertEquals("STB-0001", Steps.calls("q200_g_1").get(0).getString("evs_stb_id"));
			assertEquals("user-1", Steps.setting("@user_id"));
			host.pump(1000);
			assertNull(host.findPage("user_center"));
			assertTrue(host.click("enter_btn"));
			assertTrue(host.waitForPage("page_paipian_home", 30000) != null);
			assertTrue(host.waitFor(() -> !Steps.calls("q205_a_1").isEmpty(), 10000));
		} finally {
			servers.stop();
			System.clearProperty("app.factory");
			System.clearProperty("sysprop.persist.sys.hwconfig.stb_id");
		}
	}
}
