package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's smaller providers, each through XulDataService by its target name:
 * EnvironmentsProvider (settings by key, in the domains asked for in order; only node values come back),
 * StateQueryProvider (q201_a_1: a login code's state), UserTagsProvider (q5_a_1: the user's push tags),
 * PluginProvider (q2_a_1 manifest, q2_a_2 a config), StartUpProvider v1 (n1_a_1, then a page config from the
 * settings) and TerminalMonitorProvider (a file and a text, multipart to q701_a_1); with the code's answer
 * for an empty or unknown key, id or file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProvidersTest {
	@Test
	public void settingsStatesTagsPluginsStartUpAndTerminalUpload() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			// The user is stored before boot, so the provider queries below carry user-1's ids and
			// token.
			Steps.storeSignedInUser("demo", "demo123");
			Host host = Host.boot(servers);
			Clauses.started(host);
			XulDataService ds = XulDataService.obtainDataService();
			String env = EnvironmentsProvider.TARGET_NAME;

			// The start stored the user centre's config (q2_a_2) under its id.
			Clauses.Answer config = Clauses.exec(host, ds.query(env).where("Setting_Key").is("cfg-usercenter"));
			assertEquals("cfg-usercenter", config.data.getAttributeValue("id"));
			// A key the loader reads as user-1 still answers null through the provider, as do an
			// unknown key and the empty key.
			assertNull(Clauses.exec(host, ds.query(env).where("Setting_Key").is("@user_id")).data);
			assertEquals("user-1", EnvironmentsLoader.getEnvironmentAsString("@user_id"));
			assertNull(Clauses.exec(host, ds.query(env).where("Setting_Key").is("no_such_key")).data);
			assertNull(Clauses.exec(host, ds.query(env).where("Setting_Key").is("")).data);
			// The same key is set in the player domain (7) and the global one (3); asking for
			// player gives 7, and listing global before player gives 3, because domains are
			// searched in the order given.
			EnvironmentsProvider.insertCommonSetting("player", "volume", XulDataNode.obtainDataNode("volume", "7"));
			EnvironmentsProvider.insertGlobalSetting("volume", XulDataNode.obtainDataNode("volume", "3"));
			assertEquals("7", Clauses.exec(host, ds.query(env).where("Setting_Key").is("volume").where("Setting_Domain").is("player")).data.getValue());
			assertEquals("3", Clauses.exec(host, ds.query(env).where("Setting_Key").is("volume")
					.where("Setting_Domain").is(EnvironmentsProvider.DKV_SETTING_GLOBAL, "player")).data.getValue());
			// The loader answers through a callback, so the host is pumped until the reference is
			// set; other holds no volume, so player's 7 comes back.
			AtomicReference<XulDataNode> loaded = new AtomicReference<>();
			EnvironmentsLoader.getEnvironment("volume", loaded::set, "other", "player");
			assertTrue(host.waitFor(() -> loaded.get() != null, 5000));
			assertEquals("7", loaded.get().getValue());

			String state = JSON.parseObject(TestData.get(Steps.STANDIN + "/api/q204_a_1")).getJSONObject("data").getString("state");
			String stateTarget = "com.dalnorix.evs.provider.StateQueryProvider";
			assertEquals("ready", Clauses.exec(host, ds.query(stateTarget).where("status_id").is(state)).data.getValue());
			TestData.get(Steps.STANDIN + "/standin/qr?code=" + state);
			assertEquals("success", Clauses.exec(host, ds.query(stateTarget).where("status_id").is(state)).data.getValue());
			assertEquals("failed", Clauses.exec(host, ds.query(stateTarget).where("status_id").is("qr-unknown")).data.getValue());
			assertEquals(-1, failure(Clauses.exec(host, ds.query(stateTarget))));

			String tags = "com.dalnorix.evs.provider.UserTagsProvider";
			Clauses.Answer tagged = Clauses.exec(host, ds.query(tags));
			// Tags come back as child nodes in the order user, enterprise, domain, each named by
			// its name attribute.
			assertEquals(Arrays.asList("user-1", "ent-1", "dom-1"), Clauses.each(tagged.data));
			assertEquals(Arrays.asList("userId", "enterpriseId", "domainId"), Arrays.asList(
					tagged.data.getFirstChild().getAttributeValue("name"), tagged.data.getFirstChild().getNext().getAttributeValue("name"),
					tagged.data.getLastChild().getAttributeValue("name")));

			String plugins = "com.dalnorix.plugins.demo.plugin.manager.PluginProvider";
			// Without an action type the provider answers with the manifest, and the config action
			// looks up configId; an unknown id fails with -1.
			Clauses.Answer manifest = Clauses.exec(host, ds.query(plugins));
			assertEquals("cfg-usercenter", manifest.data.getChildNode("data", "plugin_manifest", "item").getAttributeValue("id"));
			assertEquals("user_center", Clauses.exec(host, ds.query(plugins).where("DK_ACTION_TYPE").is("@load_plugin_config")
					.where("configId").is("cfg-usercenter")).data.getChildNode("page").getAttributeValue("id"));
			assertEquals(-1, failure(Clauses.exec(host, ds.query(plugins).where("DK_ACTION_TYPE").is("@load_plugin_config").where("configId").is("cfg-none"))));

			String startUp = "com.dalnorix.evs.provider.StartUpProvider";
			// A known config id costs exactly one more n1_a_1 call, while an unknown one answers
			// with no data, no failure and no further call.
			int boots = Steps.calls("n1_a_1").size();
			assertEquals("cfg-usercenter", Clauses.exec(host, ds.query(startUp).where("@key_config").is("cfg-usercenter")).data.getAttributeValue("id"));
			assertEquals(boots + 1, Steps.calls("n1_a_1").size());
			Clauses.Answer again = Clauses.exec(host, ds.query(startUp).where("@key_config").is("cfg-none"));
			assertTrue(again.answered && !again.failed);
			assertNull(again.data);
			assertEquals(boots + 1, Steps.calls("n1_a_1").size());

			String terminal = "com.dalnorix.evs.provider.TerminalMonitorProvider";
			File log = File.createTempFile("terminal", ".log");
			Files.write(log.toPath(), "box log line".getBytes(StandardCharsets.UTF_8));
			Clauses.Answer uploaded = Clauses.exec(host, ds.update(terminal).dataItem("filePath", log.getPath()).dataItem("content", "screen is black"));
			assertEquals("0", uploaded.value("code"));
			JSONArray received = JSON.parseArray(TestData.get(Steps.STANDIN + "/standin/records/terminal"));
			JSONObject upload = received.getJSONObject(0);
			assertEquals("screen is black", upload.getJSONObject("fields").getString("content"));
			assertEquals(log.getName(), upload.getJSONArray("files").getJSONObject(0).getString("name"));
			assertEquals("user-1", upload.getJSONObject("query").getString("evs_user_id"));
			assertEquals("-1", Clauses.exec(host, ds.update(terminal).dataItem("content", "no file")).value("code"));
			assertEquals(1, JSON.parseArray(TestData.get(Steps.STANDIN + "/standin/records/terminal")).size());

			// The token is replaced only at the end, so every query above still runs with a valid
			// one; the tags query then fails with -1.
			EnvironmentsProvider.insertGlobalSetting("@user_token", "no-such-token");
			assertEquals(-1, failure(Clauses.exec(host, ds.query(tags))));
		} finally {
			servers.stop();
		}
	}

	/**
	 * Checks that the answer exists and is marked failed, then returns its code for comparison.
	 */
	private static int failure(Clauses.Answer a) {
		assertNotNull(a);
		assertTrue(a.failed);
		return a.code;
	}
}
