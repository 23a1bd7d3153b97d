package launcher;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The start: the app boots as Android boots it, and the launcher activity shows the welcome page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theLauncherOpensTheWelcomePage() {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			Host host = Host.boot(servers);
			assertNotNull(host.waitForPage("page_welcome", 20000));
		} finally {
			servers.stop();
		}
	}
}
