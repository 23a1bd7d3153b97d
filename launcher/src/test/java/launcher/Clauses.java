package launcher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the data-provider jobs: clauses run through XulDataService as the app runs them. */
final class Clauses {
	static final String STANDIN = "http://127.0.0.1:18080";

	private Clauses() {
	}

	/** What a clause answered: a result (its data, possibly null) or an error (its code). */
	static final class Answer extends XulDataCallback {
		volatile boolean answered;
		volatile boolean failed;
		volatile int code;
		volatile XulDataNode data;

		@Override
		public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
			this.code = code;
			this.data = data;
			answered = true;
		}

		@Override
		public void onError(XulDataService.Clause clause, int code) {
			this.code = code;
			failed = true;
			answered = true;
		}

		/** The text of the first node at this path under the result, or null. */
		String value(String... path) {
			XulDataNode n = data == null ? null : data.getChildNode(path);
			return n == null ? null : n.getValue();
		}
	}

	/** Runs the clause and pumps the main looper until it answers (or 10 s pass). */
	static Answer exec(Host host, XulDataService.QueryClause clause) {
		Answer a = new Answer();
		clause.exec(a);
		host.waitFor(() -> a.answered, 10000);
		return a;
	}

	/** Pulls the next page of a paged clause's collection, as a list view does, and waits for it. */
	static Answer next(Host host, XulPullDataCollection collection) {
		Answer a = new Answer();
		collection.pullData(a);
		host.waitFor(() -> a.answered, 10000);
		return a;
	}

	/** The values of the children of a node, one per child, at a path below each child. */
	static List<String> each(XulDataNode list, String... path) {
		List<String> out = new ArrayList<>();
		for (XulDataNode n = list == null ? null : list.getFirstChild(); n != null; n = n.getNext()) {
			XulDataNode v = path.length == 0 ? n : n.getChildNode(path);
			out.add(v == null ? null : v.getValue());
		}
		return out;
	}

	/** A copy of the shipped data with nothing scheduled, so that no playout page opens over the pages under test. */
	static File dataWithoutSchedule() throws IOException {
		File dir = TestData.copy();
		Files.write(new File(dir, "schedule.json").toPath(),
				"{\"days\": [], \"playlists\": [], \"push\": [], \"gaskets\": []}".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** Signs in at the stand-in and stores the user as an earlier run of the app leaves it (the start then signs in by token). */
	static String signedInAs(String account, String password) throws IOException {
		JSONObject data = JSON.parseObject(TestData.get(STANDIN + "/api/q200_a_1?evs_login_id=" + account
				+ "&evs_user_password=" + password)).getJSONObject("data");
		EnvironmentsProvider.insertGlobalSetting("@user_id", data.getJSONObject("user").getString("id"));
		EnvironmentsProvider.insertGlobalSetting("@user_token", data.getJSONObject("auth_token").getString("token"));
		return data.getJSONObject("user").getString("id");
	}

	/** Waits until the start has finished (the welcome page is gone and another page shows). */
	static void started(Host host) {
		host.waitFor(() -> host.findPage("page_welcome") == null && host.topPage() != null, 40000);
		host.pump(500);
	}

	/** The query parameters of the stand-in's calls of this API, oldest first. */
	static List<JSONObject> calls(String api) throws IOException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = JSON.parseArray(TestData.get(STANDIN + "/standin/records/api"));
		for (int i = 0; i < all.size(); i++) {
			if (api.equals(all.getJSONObject(i).getString("api"))) {
				out.add(all.getJSONObject(i).getJSONObject("query"));
			}
		}
		return out;
	}
}
