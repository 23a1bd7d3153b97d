package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dalnorix.evs.utils.DefaultConfigAdapter;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.WelcomeImageHelper;
import com.dalnorix.xul.Wrapper.XulPageSliderAreaWrapper;
import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.server.StandInServer;

/**
 * The start-up chain with the shipped data: the welcome album, then StartUpProviderV2's steps against the
 * stand-in (portal, time, sign-in, client config, plugin list, plugin upgrade) up to start_up_finish, which
 * opens the schedule's home page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Test
	public void theWelcomePageLeadsThroughEveryStepToTheScheduleHome() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			// Welcome images an earlier run stored: fetched by the app's own helper.
			WelcomeImageHelper.updateWelcomeImages(Arrays.asList(Steps.STANDIN + "/files/media/blue.png",
					Steps.STANDIN + "/files/media/orange.jpg", Steps.STANDIN + "/files/media/blue.png?copy=2"));
			long end = System.currentTimeMillis() + 10000;
			while (WelcomeImageHelper.getWelcomeImages().size() < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			Host host = Host.boot(servers);
			XulRenderContext welcome = host.waitForPage("page_welcome", 20000);
			assertNotNull(welcome);
			XulPageSliderAreaWrapper album = XulPageSliderAreaWrapper.fromXulView(welcome.findItemById("welcome_album"));
			assertEquals(3, album.getPageCount());
			assertTrue(host.waitFor(() -> album.getCurrentPage() == 1, 6000));
			long second = System.currentTimeMillis();
			assertTrue(host.waitFor(() -> album.getCurrentPage() == 2, 6000));
			long shown = System.currentTimeMillis() - second;
			assertTrue("each image shows 3 s: " + shown, shown > 2500 && shown < 4500);

			// No user has signed in on this box: the user centre opens and the chain waits.
			assertNotNull(host.waitForPage("user_center", 20000));
			SignIn.as(host, "demo", "demo123");
			assertNotNull(host.waitForPage("page_paipian_home", 40000));

			List<String> apis = new ArrayList<>();
			JSONArray records = JSON.parseArray(TestData.get(Steps.STANDIN + "/standin/records/api"));
			for (int i = 0; i < records.size(); i++) {
				apis.add(records.getJSONObject(i).getString("api"));
			}
			int last = -1;
			for (String step : new String[]{"n1_a_1", "q4_a_1", "q6_a_1", "q2_a_1", "q2_a_2", "q311_a_1"}) {
				int at = apis.subList(last + 1, apis.size()).indexOf(step);
				assertTrue(step + " after the step before it in " + apis, at >= 0);
				last += at + 1;
			}
			// q6_a_1's push value 3 is the default client mode.
			assertEquals("1003", EnvironmentsLoader.getEnvironmentAsString("ClientMode"));

			// The manager's default adapter lets the loader go on whatever a config load gives.
			CountDownLatch latch = new CountDownLatch(1);
			new DefaultConfigAdapter().loadPluginConfig("cfg-none", latch);
			assertEquals(0, latch.getCount());
		} finally {
			servers.stop();
		}
	}
}
