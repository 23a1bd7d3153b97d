package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.xul.XulDataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

/**
 * 026 usercenter at start: a stored token signs in (q200_a_4), but the enterprise choice left open by an
 * earlier run (enterprise_items) is offered first; back on the choice cancels the sign-in (32772), and once
 * the upgrade offered on a failed start-up is put off, start-up ends with -3 and the app ends its process.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInCancelTest {
	@Test
	public void backOnTheEnterpriseChoiceAtStartEndsTheApp() throws Exception {
		Servers servers = Servers.start(Steps.dataWithoutSchedule());
		try {
			Steps.storeSignedInUser("multi", "multi123");
			XulDataNode items = XulDataNode.obtainDataNode("enterprise");
			for (String[] e : new String[][]{{"ent-1", "Demo Hotel"}, {"ent-2", "Demo Clinic"}}) {
				XulDataNode item = items.appendChild("item");
				item.appendChild("name", e[1]);
				item.appendChild("id", e[0]);
			}
			EnvironmentsProvider.insertGlobalSetting("enterprise_items", items);
			Steps.Posted posted = new Steps.Posted();
			Host host = Host.boot(servers);
			Steps.page(host, "page_dialog_select");
			assertEquals(1, Steps.calls("q200_a_4").size());
			assertEquals(Arrays.asList("Demo Hotel", "Demo Clinic"), Steps.entries(host, "page_dialog_select"));
			assertTrue(posted.of(32769).isEmpty());

			host.key("BACK");
			// A failed start-up first offers the app upgrade the stand-in has; "next time" lets the failure through.
			Steps.page(host, "page_upgrade_dialog");
			assertTrue(host.click("cancel_upgrade_btn"));
			assertTrue(host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 10000));
			assertEquals(1, posted.of(32772).size());
			assertTrue(posted.of(32769).isEmpty());
			assertTrue(Steps.calls("q200_a_5").isEmpty());
			assertNull(host.findPage("page_welcome"));
		} finally {
			servers.stop();
		}
	}
}
