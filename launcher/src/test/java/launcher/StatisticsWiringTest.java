package launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * App.onCreate wires the statistics SDK (StcBigDataHelper.startUp); with the report URL from n1_a_1, the
 * welcome page's report, made through BaseBehavior, reaches the report server's performance endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsWiringTest {
	@Test
	public void theWelcomePageReportReachesTheReportServer() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			Host host = Host.boot(servers);
			String[] received = {""};
			assertTrue(host.waitFor(() -> {
				try {
					received[0] = TestData.get("http://127.0.0.1:18080/standin/records/n603_a_7");
				} catch (Exception e) {
					return false;
				}
				return received[0].contains("\"p_event_source\":\"page_welcome\"") && received[0].contains("ready_page");
			}, 30000));
		} finally {
			servers.stop();
		}
	}
}
