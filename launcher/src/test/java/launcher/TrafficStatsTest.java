package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.message.XulMessageCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * 022 traffic-stats: once a minute from its start the plugin uploads the whole MiB the app received since the
 * last upload (q601_a_1, evs_used_count, with the enterprise id); while a player runs (65545 .. 65552) it
 * counts the box's total traffic and uploads it when the player ends. Without an enterprise id nothing is
 * sent. (The host counts as received what the server stand-in sent.)
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatsTest {
	@Test
	public void wholeMegabytesWithTheEnterpriseId() throws Exception {
		File dir = Steps.dataWithoutSchedule();
		byte[] mib = new byte[1024 * 1024];
		for (int i = 1; i <= 3; i++) {
			Files.write(new File(dir, "media/big-" + i + ".bin").toPath(), new byte[i * mib.length + mib.length / 2]);
		}
		Servers servers = Servers.start(dir);
		try {
			Steps.storeSignedInUser("demo", "demo123");
			long started = System.currentTimeMillis();
			Host host = Host.boot(servers);
			Clauses.started(host);

			// A player starts and ends without an enterprise id: nothing is sent.
			XulMessageCenter.buildMessage().setTag(65545).post();
			host.pump(500);
			download("big-1.bin");
			XulMessageCenter.buildMessage().setTag(65552).post();
			host.pump(2000);
			assertEquals(0, Steps.calls("q601_a_1").size());

			// With the enterprise id the sign-in stores: the player's 2.5 MiB count as 2.
			EnvironmentsProvider.insertGlobalSetting("key_enterprise_id", "ent-1");
			XulMessageCenter.buildMessage().setTag(65545).post();
			host.pump(500);
			download("big-2.bin");
			XulMessageCenter.buildMessage().setTag(65552).post();
			assertTrue(host.waitFor(() -> calls() == 1, 5000));
			assertEquals("2", Steps.calls("q601_a_1").get(0).getString("evs_used_count"));
			assertEquals("ent-1", Steps.calls("q601_a_1").get(0).getString("evs_enterprise_id"));

			// Outside a player, the minute's upload (a minute after the plugin started) counts the app's 3.5 MiB as 3.
			download("big-3.bin");
			assertTrue(host.waitFor(() -> calls() == 2, 75000 - (System.currentTimeMillis() - started)));
			assertEquals("3", Steps.calls("q601_a_1").get(1).getString("evs_used_count"));
			JSONArray received = JSON.parseArray(TestData.get(Steps.STANDIN + "/standin/records/traffic"));
			assertEquals("ent-1", received.getJSONObject(1).getString("enterprise_id"));
		} finally {
			servers.stop();
		}
	}

	/** The app fetches a file from its server (the engine's loader). */
	private static void download(String name) throws Exception {
		try (InputStream in = XulWorker.loadData(Steps.STANDIN + "/files/media/" + name)) {
			in.transferTo(java.io.OutputStream.nullOutputStream());
		}
	}

	private static int calls() {
		try {
			return Steps.calls("q601_a_1").size();
		} catch (Exception e) {
			return -1;
		}
	}
}
