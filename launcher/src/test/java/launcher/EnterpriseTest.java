package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * 026 usercenter: a user of more than one enterprise picks one in page_dialog_select after signing in; the
 * choice is bound at the server (q200_a_5) before the sign-in counts (32769) and is kept as the enterprise id.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseTest {
	@Test
	public void aUserOfTwoEnterprisesPicksOneAndItIsBound() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_login") != null, 40000));
			host.type("account_user", "multi");
			host.type("account_pwd", "multi123");
			host.click("btn_login");
			Steps.page(host, "page_dialog_select");
			assertEquals(Arrays.asList("Demo Hotel", "Demo Clinic"), Steps.entries(host, "page_dialog_select"));
			assertTrue(posted.of(32769).isEmpty());

			host.key("DPAD_DOWN");
			host.key("DPAD_CENTER");
			assertTrue(host.waitFor(() -> posted.of(32769).size() == 1, 10000));
			assertEquals("ent-2", Steps.calls("q200_a_5").get(0).getString("evs_enterprise_id"));
			assertEquals("ent-2", Steps.setting("key_enterprise_id"));
			assertEquals("user-2", Steps.setting("@user_id"));
			assertNull(Steps.setting("enterprise_items"));
			assertTrue(host.waitFor(() -> host.findPage("user_center") == null, 10000));
		} finally {
			servers.stop();
		}
	}
}
