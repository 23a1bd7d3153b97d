package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.plugins.app.base.PluginBaseBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 021 purchasedialog, opened by its page id page_purchase_dialog (nothing in the repo opens it): it shows the
 * purchase tip and reports OK on btn_exit as 100, btn_cancel as 101 and back as 102, closing each time.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {
	@Test
	public void theDialogReportsOkCancelAndBack() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.storeSignedInUser("demo", "demo123");
			Host host = Host.boot(servers);
			Steps.page(host, "page_paipian_home");
			List<Integer> events = new ArrayList<>();
			for (String answer : new String[]{"click btn_exit", "click btn_cancel", "key BACK"}) {
				PluginBaseBehavior.dialog(1, "page_purchase_dialog").onCustomEventListener((id, args) -> events.add(id)).show();
				Steps.page(host, "page_purchase_dialog");
				assertEquals("This content must be bought before watching", Steps.text(host, "page_purchase_dialog", "line"));
				host.command(answer);
				assertTrue(host.waitFor(() -> host.findPage("page_purchase_dialog") == null, 5000));
			}
			assertEquals(Arrays.asList(100, 101, 102), events);
		} finally {
			servers.stop();
		}
	}
}
