package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.xul.XulRenderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network is up but no server answers: after NetworkTools' retries the start-up ends with 1001, which
 * ErrorCodeHandle shows as an error dialog; closing it ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerUnreachableTest {
	@Test
	public void anUnreachableServerEndsInTheErrorDialogAndTheAppExits() {
		Host host = Host.boot(null);
		XulRenderContext dialog = host.waitForPage("page_error_dialog", 40000);
		assertNotNull(dialog);
		assertEquals("Cannot reach the server", dialog.findItemById("content_label").getAttrString("text"));
		host.key("DPAD_CENTER");
		assertTrue(host.waitFor(host::exited, 5000));
	}
}
