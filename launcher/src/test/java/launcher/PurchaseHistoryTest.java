/*
 * Places 30 orders through q503_a_1 before boot, the last for prod-2 and the rest for prod-1, then
 * opens the purchase history from user_center. The list must fill to 30 records across two
 * q505_a_1 calls of 24, and the page label reads 1 of 4 at first and 2 after eight moves down.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.evs.UiManager;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 026 usercenter's purchase history (button on user_center): the products provider's
 * product_shopping_detail pull (q505_a_1, 24 a page) fills the record list page after page, and the page
 * label counts 8 records a page as the focus moves.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {
	@Test
	public void theHistoryListsEveryOrderEightToAPageLabel() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			String token = Steps.storeSignedInUser("demo", "demo123");
			// Orders go straight to the server with the stored token, so all 30 exist before the
			// app starts.
			for (int i = 0; i < 30; i++) {
				TestData.get(Steps.STANDIN + "/api/q503_a_1?evs_token=" + token + "&evs_product_id=" + (i == 29 ? "prod-2" : "prod-1")
						+ "&evs_payment_type=pay-qr");
			}
			Host host = Host.boot(servers);
			Steps.page(host, "page_paipian_home");
			UiManager.openUiPage("user_center");
			assertTrue(host.waitFor(() -> Steps.text(host, "user_center", "btn_purchase_history") != null, 10000));
			host.click("btn_purchase_history");
			Steps.page(host, "purchase_history");
			XulMassiveAreaWrapper list = XulMassiveAreaWrapper.fromXulView(host.findPage("purchase_history").findItemById("area_record_list"));
			assertTrue(host.waitFor(() -> list.itemNum() == 30, 10000));
			// 30 records at 24 a page need two pulls; the second asks for page 2 with size 24.
			assertEquals(2, Steps.calls("q505_a_1").size());
			assertEquals("2", Steps.calls("q505_a_1").get(1).getString("evs_current_page"));
			assertEquals("24", Steps.calls("q505_a_1").get(1).getString("evs_page_size"));
			assertEquals("Single clip", Steps.entries(host, "purchase_history").get(0));
			// The price text holds a no-break space, replaced so it compares with a plain one.
			assertEquals("5 CNY", Steps.entries(host, "purchase_history").get(1).replace('\u00a0', ' '));
			assertEquals("1", Steps.text(host, "purchase_history", "item_page_index"));
			// 30 records at 8 a label page round up to 4 pages.
			assertEquals(" / 4", Steps.text(host, "purchase_history", "item_page_count"));

			// From the first record, eight moves down reach the ninth, the first one on the second
			// label page.
			for (int i = 0; i < 8; i++) {
				host.key("DPAD_DOWN");
			}
			assertEquals("2", Steps.text(host, "purchase_history", "item_page_index"));
		} finally {
			servers.stop();
		}
	}
}
