/*
 * Signs in on data with nothing scheduled, then drives reports three ways and polls what each
 * endpoint name received: direct STCBigData calls, the purchase page opened with a launch
 * parameter and then marked paid over HTTP, and player messages posted on the message center.
 * payEvent and playback read the received records back for the checks.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.beanExternal.type.VideoType;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.msg.CommonMessage;
import com.dalnorix.plugin.products.PurchaseEntity;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The reports the app makes through its own calls, each reaching its endpoint: error and speed
 * (STCBigData.sendErrorData/sendSpeedData), a custom event (STCBigData.onEvent), the pay events of the
 * purchase page (created, then paid once the stand-in is told so), and a playback that fails: the player
 * messages DataCollect hears end in an error and a finish.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsCallsTest {
	@Test
	public void eachCallReachesItsEndpoint() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Host host = Host.boot(servers);
			SignIn.as(host, "demo", "demo123");
			host.waitForPage("page_paipian_home", 30000);

			STCBigData.sendErrorData(new ErrorBean("play", "2001", "no stream", "video-9"));
			SpeedBean speed = new SpeedBean();
			speed.speed_log = "1200kbps";
			STCBigData.sendSpeedData(speed);
			STCBigData.onEvent("custom_test", "page_paipian_home", "btn_debug", Collections.singletonMap("k", "v"));
			// Each count must be exactly 1, so a report sent twice fails just as a missing one
			// does.
			assertTrue(host.waitFor(() -> Received.count("n603_a_3", "error_code", "2001") == 1, 10000));
			assertTrue(host.waitFor(() -> Received.count("n603_a_4", "speed_log", "1200kbps") == 1, 10000));
			assertTrue(host.waitFor(() -> Received.count("n603_a_6", "event_name", "custom_test") == 1, 10000));

			// The launch parameter names the purchase page and carries the product entity, whose
			// "prod-1" comes back as p_id in the created pay event.
			LaunchParam launch = new LaunchParam("", "page_purchase_qrcode", "", new PurchaseEntity("prod-1", "pay-qr").build());
			XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
			// The purchase page gets its launch data as the page_info child of ext_info.
			extInfo.appendChild("page_info", launch.build());
			UiManager.openUiPage("page_purchase_qrcode", extInfo);
			assertTrue(host.waitFor(() -> payEvent("pay_create") != null, 20000));
			JSONObject created = payEvent("pay_create");
			assertEquals("prod-1", created.getString("p_id"));
			// The order id from the created event tells the server which order is paid; the answer
			// body is ignored, and only the later pay_ok event is checked.
			TestData.get("http://127.0.0.1:18080/standin/pay?order=" + created.getString("order_id"));
			assertTrue(host.waitFor(() -> payEvent("pay_ok") != null, 20000));

			// Only this creation message carries the video id; the six messages after it carry
			// null data, so the play reports matched by video-9 take it from here.
			post(CommonMessage.EVENT_PLAY_ACTION_CREATE, new IPlayData() {
				@Override
				public PlayParams getPlayParams() {
					PlayParams params = new PlayParams();
					params.page_id = "page_full_screen_player";
					params.video_id = "video-9";
					params.video_type = VideoType.vod;
					return params;
				}
			});
			for (int tag : new int[]{CommonMessage.EVENT_START_PLAY_API, CommonMessage.EVENT_END_PLAY_API,
					CommonMessage.EVENT_REPORT_PLAYER_START_PREPARE, CommonMessage.EVENT_REPORT_PLAYER_END_PREPARE,
					CommonMessage.EVENT_REPORT_PLAYER_START_PLAY, CommonMessage.EVENT_REPORT_PLAYER_ERROR}) {
				post(tag, null);
			}
			// playback adds a space after every event type, so the five expected events end with a
			// space; they must match exactly, in received order.
			assertTrue(host.waitFor(() -> playback("video-9").equals("api ready play error finish "), 10000));
		} finally {
			servers.stop();
		}
	}

	private static void post(int tag, Object data) {
		XulMessageCenter.buildMessage().setTag(tag).setData(data).post();
	}

	/** The event_value of the pay event with this status. */
	private static JSONObject payEvent(String status) {
		// Returns the event_value of the first received pay event whose pay_status matches; items
		// without an event_value are skipped, and null means none yet, which the polling checks
		// rely on.
		for (JSONObject item : Received.items("n603_a_6")) {
			JSONObject value = item.getJSONObject("event_value");
			if ("pay".equals(item.getString("event_name")) && value != null && status.equals(value.getString("pay_status"))) {
				return value;
			}
		}
		return null;
	}

	private static String playback(String videoId) {
		StringBuilder events = new StringBuilder();
		// Joins the event_type of every record for this video in received order, across all its
		// play actions; two records give "api ready ".
		for (JSONObject item : Received.items("n603_a_2")) {
			if (videoId.equals(item.getString("video_id"))) {
				events.append(item.getString("event_type")).append(' ');
			}
		}
		return events.toString();
	}
}
