package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.UiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 026 usercenter: with no stored user the start opens user_center; account login (q200_a_1) refuses an
 * empty field and a wrong password on the page, then signs in (32769) and start-up goes on; logout on
 * user_center (q200_a_3) removes the user, posts 32770 and starts again at page_welcome; short-code
 * login (q200_d_1) names a wrong enterprise code, then signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void accountLoginLogoutAndShortCodeLogin() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			// Its counts add up over the whole test, so the second sign-in is checked as two 32769
			// posts, not one.
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_login") != null, 40000));

			host.click("btn_login");
			assertEquals("Enter your account", Steps.text(host, "user_center", "warn-text"));
			assertTrue(Steps.calls("q200_a_1").isEmpty());

			host.type("account_user", "demo");
			host.type("account_pwd", "wrong");
			host.click("btn_login");
			assertTrue(Steps.waitForText(host, "user_center", "warn-text", "Wrong password", 10000));
			// get(0) is this wrong-password attempt, because the empty-field click above sent no
			// request.
			assertEquals("demo", Steps.calls("q200_a_1").get(0).getString("evs_login_id"));
			assertTrue(posted.of(32769).isEmpty());

			host.type("account_pwd", "demo123");
			host.click("btn_login");
			assertTrue(host.waitFor(() -> posted.of(32769).size() == 1, 10000));
			assertEquals("user-1", Steps.setting("@user_id"));
			assertNotNull(host.waitForPage("page_paipian_home", 30000));
			assertNull(host.findPage("user_center"));

			UiManager.openUiPage("user_center");
			assertTrue(Steps.waitForText(host, "user_center", "name", "Demo User", 10000));
			host.click("btn_logout");
			assertNotNull(Steps.page(host, "page_common_dialog"));
			host.key("DPAD_CENTER");
			assertTrue(host.waitFor(() -> posted.of(32770).size() == 1, 10000));
			assertEquals(1, Steps.calls("q200_a_3").size());
			// A missing value and an empty one both count as the user being removed.
			assertTrue(Steps.setting("@user_id") == null || Steps.setting("@user_id").isEmpty());
			assertNotNull(host.waitForPage("page_welcome", 10000));
			assertNull(host.findPage("page_paipian_home"));

			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_login_by_code") != null, 40000));
			host.type("enterprise_code", "9999");
			host.type("user_code", "2001");
			host.type("code_pwd", "demo123");
			host.click("btn_login_by_code");
			assertTrue(Steps.waitForText(host, "user_center", "warn-text", "Wrong enterprise code", 10000));
			host.type("enterprise_code", "1001");
			host.click("btn_login_by_code");
			assertTrue(host.waitFor(() -> posted.of(32769).size() == 2, 10000));
			// get(1) is the retry with 1001, because get(0) holds the refused attempt with 9999.
			assertEquals("1001", Steps.calls("q200_d_1").get(1).getString("evs_enterprise_code"));
			assertEquals("user-1", Steps.setting("@user_id"));
			assertEquals("ent-1", Steps.setting("key_enterprise_id"));
		} finally {
			servers.stop();
		}
	}
}
