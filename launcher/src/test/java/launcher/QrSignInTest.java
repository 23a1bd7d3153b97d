package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dalnorix.xul.XulView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 026 usercenter, QR login: focusing the QR entry fetches a login code (q204_a_1) and shows its picture; the
 * page polls its state (q201_a_1) every second and stays while the code waits; after 10 minutes the code
 * expires and polling stops until the retry button fetches a new one; once a phone confirms that code at the
 * stand-in (/standin/qr), the page signs in with it (q200_e_1) and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class QrSignInTest {
	@Test
	public void qrCodeSignsInOnceAPhoneConfirmsIt() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_login") != null, 40000));
			host.pump(500);
			for (int i = 0; i < 3; i++) {
				host.key("DPAD_DOWN");
			}
			assertTrue(host.waitFor(() -> qrState(host) != null, 10000));
			String expired = qrState(host);
			assertTrue(host.waitFor(() -> Steps.calls("q201_a_1").size() >= 2, 10000));
			assertEquals(expired, Steps.calls("q201_a_1").get(0).getString("evs_state"));
			assertTrue(posted.of(32769).isEmpty());

			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			assertTrue(host.findPage("user_center").findItemById("retry_btn").isVisible());
			assertEquals("The QR code has expired", Steps.text(host, "user_center", "qrcode_image"));
			host.pump(1500);
			int polls = Steps.calls("q201_a_1").size();
			host.pump(2500);
			assertEquals(polls, Steps.calls("q201_a_1").size());

			host.click("retry_btn");
			// The new code is the one shown and polled (the retry may fetch more than one).
			assertTrue(host.waitFor(() -> qrState(host) != null && !expired.equals(qrState(host))
					&& lastPolled(2).equals(Arrays.asList(qrState(host), qrState(host))), 10000));
			String code = qrState(host);
			assertNotEquals(expired, code);
			TestData.get(Steps.STANDIN + "/standin/qr?code=" + code);
			assertTrue(host.waitFor(() -> posted.of(32769).size() == 1, 10000));
			assertEquals(code, Steps.calls("q200_e_1").get(0).getString("evs_state"));
			assertEquals("user-1", Steps.setting("@user_id"));
			assertTrue(host.waitFor(() -> host.findPage("user_center") == null, 10000));
			assertNull(host.findPage("user_center"));
		} finally {
			servers.stop();
		}
	}

	/** The states of the last n polls (q201_a_1). */
	private static List<String> lastPolled(int n) {
		List<JSONObject> polls = Steps.calls("q201_a_1");
		return polls.subList(Math.max(0, polls.size() - n), polls.size()).stream().map(q -> q.getString("evs_state")).collect(Collectors.toList());
	}

	/** The login code in the QR picture's address (…/qr/<code>.png), or null. */
	private static String qrState(Host host) {
		XulView image = host.findPage("user_center") == null ? null : host.findPage("user_center").findItemById("qrcode_image");
		String url = image == null ? null : image.getAttrString("img.0");
		return url == null || url.isEmpty() ? null : url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
	}
}
