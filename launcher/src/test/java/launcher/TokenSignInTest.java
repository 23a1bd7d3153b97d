package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 026 usercenter: a token and user id stored by an earlier run sign in at start by token (q200_a_4) with no
 * login page, and start-up goes on; the 10 s tick (32771) then refreshes the token (q200_a_2) once the
 * server's refresh_time has passed, and stores the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenSignInTest {
	@Test
	public void storedTokenSignsInAndIsRefreshedWhenDue() throws Exception {
		File data = Steps.dataWithoutSchedule();
		File settings = new File(data, "settings.json");
		JSONObject s = JSON.parseObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
		s.put("token_refresh_seconds", 5);
		Files.write(settings.toPath(), s.toJSONString().getBytes(StandardCharsets.UTF_8));
		Servers servers = Servers.start(data);
		try {
			String token = Steps.storeSignedInUser("demo", "demo123");
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			assertNotNull(host.waitForPage("page_paipian_home", 40000));
			assertNull(host.findPage("user_center"));
			assertEquals(1, posted.of(32769).size());
			assertEquals(token, Steps.calls("q200_a_4").get(0).getString("evs_token"));
			String loggedInToken = Steps.setting("@user_token");

			assertTrue(host.waitFor(() -> !Steps.calls("q200_a_2").isEmpty(), 30000));
			assertEquals(loggedInToken, Steps.calls("q200_a_2").get(0).getString("evs_token"));
			assertTrue(host.waitFor(() -> !loggedInToken.equals(Steps.setting("@user_token")), 5000));
			assertNotEquals("", Steps.setting("@user_token"));
			assertEquals("user-1", Steps.setting("@user_id"));
		} finally {
			servers.stop();
		}
	}
}
