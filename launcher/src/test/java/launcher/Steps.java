package launcher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helpers for the sign-in and purchase jobs: the stand-in's records, the app's settings, posted messages. */
final class Steps {
	static final String STANDIN = "http://127.0.0.1:18080";

	private Steps() {
	}

	/** A copy of the shipped data with nothing scheduled, so that no playout page opens over the pages under test. */
	static File dataWithoutSchedule() throws IOException {
		File dir = TestData.copy();
		Files.write(new File(dir, "schedule.json").toPath(),
				"{\"days\": [], \"playlists\": [], \"push\": [], \"gaskets\": []}".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** The stand-in's API calls of this name, oldest first (their query parameters). */
	static List<JSONObject> calls(String api) {
		List<JSONObject> out = new ArrayList<>();
		try {
			JSONArray all = JSON.parseArray(TestData.get(STANDIN + "/standin/records/api"));
			for (int i = 0; i < all.size(); i++) {
				if (api.equals(all.getJSONObject(i).getString("api"))) {
					out.add(all.getJSONObject(i).getJSONObject("query"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/**
	 * Signs in at the stand-in with the password as the app sends it (UserInfoProvider: md5(md5(password + salt)
	 * + random)) and stores the user as an earlier run of the app leaves it; returns the token.
	 */
	static String storeSignedInUser(String account, String password) throws IOException {
		String sent = XulUtils.calMD5(XulUtils.calMD5(password + "YOUR_PASSWORD_SALT") + "r4nd");
		JSONObject data = JSON.parseObject(TestData.get(STANDIN + "/api/q200_a_1?evs_login_id=" + account
				+ "&evs_user_password=" + sent + "&evs_random=r4nd")).getJSONObject("data");
		String token = data.getJSONObject("auth_token").getString("token");
		EnvironmentsProvider.insertGlobalSetting("@user_id", data.getJSONObject("user").getString("id"));
		EnvironmentsProvider.insertGlobalSetting("@user_token", token);
		return token;
	}

	static String setting(String key) {
		return EnvironmentsLoader.getEnvironmentAsString(key);
	}

	/** Waits for the page, then lets it finish its start (keys reach it from then on). */
	static XulRenderContext page(Host host, String pageId) {
		XulRenderContext page = host.waitForPage(pageId, 20000);
		host.pump(500);
		return page;
	}

	/** The text of a view on a live page, or null. */
	static String text(Host host, String pageId, String viewId) {
		XulRenderContext page = host.findPage(pageId);
		XulView view = page == null ? null : page.findItemById(viewId);
		return view == null ? null : view.getAttrString("text");
	}

	static boolean waitForText(Host host, String pageId, String viewId, String text, long millis) {
		return host.waitFor(() -> text.equals(text(host, pageId, viewId)), millis);
	}

	/** The texts of the views without id on a page (list entries), in order. */
	static List<String> entries(Host host, String pageId) {
		List<String> out = new ArrayList<>();
		XulRenderContext page = host.findPage(pageId);
		for (XulView view : page == null ? new ArrayList<XulView>() : page.getAllViews()) {
			String text = view.getAttrString("text");
			if ((view.getId() == null || view.getId().isEmpty()) && text != null && !text.isEmpty()) {
				out.add(text);
			}
		}
		return out;
	}

	/** The messages the sign-in and purchase jobs post, with their data, as they arrive. */
	static final class Posted {
		final Map<Integer, List<Object>> byTag = new ConcurrentHashMap<>();

		Posted() {
			XulMessageCenter.getDefault().register(this);
		}

		List<Object> of(int tag) {
			return byTag.computeIfAbsent(tag, t -> new CopyOnWriteArrayList<>());
		}

		private void add(int tag, Object data) {
			of(tag).add(data == null ? "" : data);
		}

		@XulSubscriber(tag = 32769)
		private void loggedIn(Object data) {
			add(32769, data);
		}

		@XulSubscriber(tag = 32770)
		private void loggedOut(Object data) {
			add(32770, data);
		}

		@XulSubscriber(tag = 32772)
		private void cancelled(Object data) {
			add(32772, data);
		}

		@XulSubscriber(tag = 98305)
		private void bought(Object data) {
			add(98305, data);
		}
	}
}
