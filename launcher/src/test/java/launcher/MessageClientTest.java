package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The push-message client: online with the user's tags after sign-in; a message of type 1 refetches
 * the schedule, 2 reloads the tags, 3 fetches the push items; it reconnects after the server drops
 * and on the debug command; after logout messages are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageClientTest {
	@Test
	public void messagesReachTheAppWhileSignedInAndTheClientReconnects() throws Exception {
		File data = TestData.copy();
		Schedules.write(data, List.of(), List.of(), new JSONArray());
		Servers servers = Servers.start(data);
		try {
			Host host = Host.boot(servers);
			Schedules.signIn(host);
			assertNotNull(host.waitForPage("page_paipian_home", 60000));
			assertTrue(host.waitFor(() -> clients().matches(".*tags=\\{.*userId=user-1.*\\}.*")
					&& clients().contains("enterpriseId=ent-1") && clients().contains("domainId=dom-1") && clients().contains("#Role=user"), 20000));

			String[][] expected = {{"1", "q305_a_1"}, {"2", "q5_a_1"}, {"3", "q307_a_1"}};
			for (String[] e : expected) {
				int before = count(e[1]);
				servers.console("msg " + e[0]);
				assertTrue("message " + e[0], host.waitFor(() -> count(e[1]) > before, 10000));
			}

			// the server drops and comes back: the client connects again
			String first = clients();
			servers.console("stop");
			host.pump(3000);
			servers.console("start");
			assertTrue(host.waitFor(() -> clients().contains("userId=user-1") && !clients().equals(first), 30000));
			// the debug commands: a message sent through the client, and a restart of the client
			assertTrue(TestData.get(Schedules.DEBUG + "/api/send-message/hello").contains("Send message success."));
			String second = clients();
			assertTrue(TestData.get(Schedules.DEBUG + "/api/restart-message-client").contains("OK"));
			assertTrue(host.waitFor(() -> clients().contains("userId=user-1") && !clients().equals(second), 30000));

			// after logout a message is dropped
			assertTrue(host.click("btn_logout"));
			assertNotNull(host.waitForPage("page_common_dialog", 5000));
			host.pump(500);
			host.key("DPAD_CENTER");
			assertNotNull(host.waitForPage("page_welcome", 20000));
			int before = count("q305_a_1") + count("q305_a_2");
			servers.console("msg 1");
			host.pump(5000);
			assertEquals(before, count("q305_a_1") + count("q305_a_2"));

			// the home key ends the app: its message client goes and does not connect again
			host.command("home");
			assertTrue(host.waitFor(host::exited, 5000));
			host.pump(8000);
			assertEquals("[]", clients());
		} finally {
			servers.stop();
		}
	}

	private static String clients() {
		try {
			JSONArray list = JSON.parseObject(TestData.get(Schedules.STANDIN + "/standin/clients")).getJSONArray("clients");
			return list.size() == 1 ? list.getString(0) : String.valueOf(list);
		} catch (IOException e) {
			return "";
		}
	}

	private static int count(String api) {
		try {
			return Collections.frequency(Schedules.apis(), api);
		} catch (IOException e) {
			return 0;
		}
	}
}
