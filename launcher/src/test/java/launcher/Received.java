package launcher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What the stand-in's report and upload endpoints received (/standin/records/<kind>), for the tests. */
final class Received {
	private Received() {
	}

	/** The report beans (the bodies' items) of a kind, or the records themselves for a kind without bodies. */
	static List<JSONObject> items(String kind) {
		List<JSONObject> items = new ArrayList<>();
		try {
			JSONArray records = JSON.parseArray(TestData.get("http://127.0.0.1:18080/standin/records/" + kind));
			for (int i = 0; i < records.size(); i++) {
				JSONArray body = records.getJSONObject(i).getJSONArray("body");
				for (int j = 0; body != null && j < body.size(); j++) {
					items.add(body.getJSONObject(j));
				}
				if (body == null) {
					items.add(records.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			// not reachable now: nothing received
		}
		return items;
	}

	/** How many items of the kind have this key with this value. */
	static int count(String kind, String key, String value) {
		int n = 0;
		for (JSONObject item : items(kind)) {
			if (value.equals(item.getString(key))) {
				n++;
			}
		}
		return n;
	}
}
