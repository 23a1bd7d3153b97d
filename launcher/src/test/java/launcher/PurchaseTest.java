package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugin.products.XulCoolBannerRender;
import com.dalnorix.xul.XulView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Arrays;

/**
 * 019/020 products from user_center's order button (command_open_products): the list (q500_a_1) with its
 * cool_banner of posters, a product's detail (q501_a_1) and payment types (q502_a_1), then the QR page with a
 * pending order (q503_a_1) whose state is polled every second (q201_a_1) and stays unpaid; after 15 minutes
 * the code expires and the retry button orders again; once the stand-in is told the order is paid
 * (/standin/pay), 98305 is posted with the product id, the detail page closes and the QR page shows success.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void aProductIsBoughtByQrCodeOnlyWhenTheStandInSaysPaid() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			String token = Steps.storeSignedInUser("demo", "demo123");
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			Steps.page(host, "page_paipian_home");
			UiManager.openUiPage("user_center");
			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_order") != null, 10000));
			host.click("btn_order");
			Steps.page(host, "page_products");
			assertTrue(host.waitFor(() -> Steps.entries(host, "page_products").size() == 2, 10000));
			assertEquals(Arrays.asList("Monthly pass", "Single clip"), Steps.entries(host, "page_products"));
			XulView banner = host.findPage("page_products").findItemById("products_banner");
			assertTrue(banner.getRender() instanceof XulCoolBannerRender);
			assertEquals(2, banner.getBindingData().size());

			host.pump(300);
			host.key("DPAD_CENTER");
			assertTrue(Steps.waitForText(host, "page_product_detail", "product_name", "Monthly pass", 10000));
			assertEquals("30", Steps.text(host, "page_product_detail", "product_price"));
			assertTrue(host.waitFor(() -> Steps.entries(host, "page_product_detail").contains("Scan to pay"), 10000));
			assertEquals("prod-1", Steps.calls("q502_a_1").get(0).getString("evs_product_id"));

			host.pump(300);
			host.key("DPAD_CENTER");
			Steps.page(host, "page_purchase_qrcode");
			assertTrue(host.waitFor(() -> orderState(host) != null, 10000));
			String expired = orderState(host);
			assertEquals("pay-qr", Steps.calls("q503_a_1").get(0).getString("evs_payment_type"));
			assertTrue(host.waitFor(() -> polls(expired) >= 3, 10000));
			assertTrue(TestData.get(Steps.STANDIN + "/api/q505_a_1?evs_token=" + token).contains("\"status\":\"unpaid\""));
			assertTrue(posted.of(98305).isEmpty());

			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			assertTrue(host.findPage("page_purchase_qrcode").findItemById("id_retry_btn").isVisible());
			host.pump(1500);
			long polls = polls(expired);
			host.pump(2500);
			assertEquals(polls, polls(expired));
			host.click("id_retry_btn");
			assertTrue(host.waitFor(() -> orderState(host) != null && !expired.equals(orderState(host)), 10000));
			String state = orderState(host);
			assertNotEquals(expired, state);

			TestData.get(Steps.STANDIN + "/standin/pay?order=" + state);
			assertTrue(host.waitFor(() -> posted.of(98305).size() == 1, 10000));
			assertEquals("prod-1", posted.of(98305).get(0));
			assertTrue(Steps.waitForText(host, "page_purchase_qrcode", "success_notice_info", "You have bought Monthly pass", 10000));
			assertTrue(host.waitFor(() -> host.findPage("page_product_detail") == null, 10000));
			assertNull(host.findPage("page_product_detail"));
			assertNotNull(host.findPage("page_products"));
		} finally {
			servers.stop();
		}
	}

	/** The order's state id in the QR picture's address (…/qr/<state>.png), or null. */
	private static String orderState(Host host) {
		XulView image = host.findPage("page_purchase_qrcode") == null ? null
				: host.findPage("page_purchase_qrcode").findItemById("qrcode_image");
		String url = image == null ? null : image.getAttrString("img.0");
		return url == null || url.isEmpty() ? null : url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
	}

	private static long polls(String state) {
		return Steps.calls("q201_a_1").stream().filter(q -> state.equals(q.getString("evs_state"))).count();
	}
}
