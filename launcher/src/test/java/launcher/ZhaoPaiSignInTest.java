/*
 * Runs the host as a ZhaoPai build with no stored user. The test logs in from user_center with
 * account and password, then checks three things: the request went through q200_sign_a_1 and not
 * q200_a_1, one message 32769 was posted, and user-1 was saved as @user_id.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 026 usercenter on a ZhaoPai build (factory flag VERSION_EVS_ZHAOPAI): user_center offers the ZhaoPai
 * account login, which signs in through q200_sign_a_1.
 */
@RunWith(RobolectricTestRunner.class)
public class ZhaoPaiSignInTest {
	@Test
	public void aZhaoPaiBuildSignsInThroughItsOwnLogin() throws Exception {
		// The factory property is set before the servers and the host start. It is cleared in
		// finally so that later tests in the same JVM do not see it.
		System.setProperty("app.factory", "VERSION_EVS_ZHAOPAI");
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_login") != null, 40000));
			// On this build the code-login button must be absent.
			assertNull(Steps.text(host, "user_center", "btn_login_by_code"));
			host.type("account_user", "demo");
			host.type("account_pwd", "demo123");
			host.click("btn_login");
			assertTrue(host.waitFor(() -> posted.of(32769).size() == 1, 10000));
			assertEquals("demo", Steps.calls("q200_sign_a_1").get(0).getString("evs_login_id"));
			assertTrue(Steps.calls("q200_a_1").isEmpty());
			assertEquals("user-1", Steps.setting("@user_id"));
		} finally {
			servers.stop();
			System.clearProperty("app.factory");
		}
	}
}
