package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.xul.XulRenderContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A boot server that answers n1_a_1 without its code 0 (here a server of the test's own, in place of the
 * stand-in): the start-up ends with -2, shown as the error dialog; closing it ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BadPortalTest {
	@Test
	public void aPortalAnswerWithAnErrorCodeEndsInTheErrorDialogAndTheAppExits() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"code\":\"1\",\"msg\":\"no portal for this device\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/api/n1_a_1") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Host host = Host.boot(null);
			XulRenderContext dialog = host.waitForPage("page_error_dialog", 20000);
			assertNotNull(dialog);
			assertEquals("Request failed", dialog.findItemById("content_label").getAttrString("text"));
			host.key("DPAD_CENTER");
			assertTrue(host.waitFor(host::exited, 5000));
		} finally {
			server.stop(0);
		}
	}
}
