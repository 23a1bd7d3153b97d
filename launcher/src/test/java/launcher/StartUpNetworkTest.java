package launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The network's state during start-up: a box that starts offline gets code -1 (disconnect dialog, then a
 * retry once the network is back); a page shows and closes the disconnect dialog as the network goes and
 * comes back (message 49156).
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpNetworkTest {
	@Test
	public void theDisconnectDialogFollowsTheNetwork() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			System.setProperty("host.network", "off");
			Host host = Host.boot(servers);
			XulRenderContext dialog = host.waitForPage("page_disconnect_dialog", 20000);
			assertNotNull(dialog);
			assertNotNull(host.findPage("page_welcome"));

			host.command("network on");
			assertTrue(host.waitFor(() -> host.findPage("page_disconnect_dialog") == null, 5000));
			assertNotNull("the start-up runs again", host.waitForPage("user_center", 20000));

			host.command("network off");
			assertNotNull(host.waitForPage("page_disconnect_dialog", 5000));
			host.command("network on");
			assertTrue(host.waitFor(() -> host.findPage("page_disconnect_dialog") == null, 5000));

		} finally {
			servers.stop();
		}
	}
}
