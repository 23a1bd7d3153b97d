package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.dialog.DialogControl;
import com.dalnorix.plugins.app.dialog.DialogInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

/**
 * The dialog queue's rules, on the user centre page (which intercepts dialogs labelled "upgrade"): what each
 * level does to the dialog on screen and to the queue, and the label, combine, timeout and closeType options.
 * Dialogs are told apart by their text.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogQueueTest {
	private Host host;

	@Test
	public void eachLevelShowsReplacesOrQueuesAsItsRuleSays() throws Exception {
		Servers servers = Servers.start(StandInServer.defaultDataDir());
		try {
			host = Host.boot(servers);
			assertNotNull(host.waitForPage("user_center", 20000));

			show(dialog(0, "low"));
			assertShown("low");
			show(dialog(1, "standard"));
			assertShown("standard");

			DialogControl queuedLow = show(dialog(0, "queued low"));
			show(dialog(1, "queued standard"));
			show(dialog(3, "cutting"));
			assertShown("standard");
			assertEquals(DialogControl.QUEUING, queuedLow.getState());
			// Closing the one on screen brings the queue's head: cutting went to the head, the others to the tail.
			for (String next : new String[]{"cutting", "queued low", "queued standard"}) {
				close();
				assertShown(next);
			}

			show(dialog(4, "disorder"));
			assertShown("queued standard", "disorder");
			show(dialog(2, "same page"));
			assertShown("disorder", "same page");
			DialogControl otherPage = show(PluginBaseBehavior.dialog(2, "page_error_dialog").extInfo(content("other page")));
			assertEquals("a replace dialog of another page waits", DialogControl.QUEUING, otherPage.getState());
			DialogControl master = show(dialog(5, "master"));
			assertShown("disorder", "master");

			DialogControl ext = show(dialog(6, "cutting ext"));
			assertShown("disorder", "cutting ext");
			assertEquals(DialogControl.REPLACE_WAIT_RECOVER, master.getState());
			ext.closeDialog();
			host.pump(300);
			assertShown("disorder", "master");
			assertEquals("the master dialog emptied the queue", DialogControl.QUEUING, otherPage.getState());

			assertEquals(DialogControl.INTERCEPT, show(dialog(1, "intercepted").label("upgrade")).getState());
			close();
			assertShown("disorder");

			show(dialog(1, "combined").combine("same"));
			show(dialog(1, "combined again").combine("same"));
			assertShown("disorder", "combined");
			show(dialog(1, "too late").timeout(XulTime.currentTimeMillis() - 1));
			close();
			assertShown("disorder");
			// the closed one is gone: a dialog of its id shows again
			show(dialog(1, "combined later").combine("same"));
			assertShown("disorder", "combined later");
			close();

			show(dialog(1, "in time").timeout(XulTime.currentTimeMillis() + 60000).closeType(2));
			show(dialog(1, "dropped"));
			close();
			assertShown("disorder");
		} finally {
			servers.stop();
		}
	}

	private static DialogInfo.Builder dialog(int level, String text) {
		return PluginBaseBehavior.dialog(level, "page_common_dialog").extInfo(content(text));
	}

	private static XulDataNode content(String text) {
		XulDataNode data = XulDataNode.obtainDataNode("data");
		data.appendChild("content", text);
		return data;
	}

	private DialogControl show(DialogInfo.Builder builder) {
		DialogControl control = builder.show();
		host.pump(300);
		return control;
	}

	/** Closes the queued dialog on top (not the parallel one) as its own button would. */
	private void close() {
		List<XulRenderContext> pages = host.pages();
		for (int i = pages.size() - 1; i >= 0; i--) {
			XulView label = pages.get(i).findItemById("content_label");
			if (label != null && !"disorder".equals(label.getAttrString("text"))) {
				pages.get(i).clickView("btn_ok");
				break;
			}
		}
		host.pump(300);
	}

	private void assertShown(String... texts) {
		List<String> shown = new ArrayList<>();
		for (XulRenderContext page : host.pages()) {
			if (page.getBehavior() instanceof BaseDialogBehavior) {
				shown.add(page.findItemById("content_label").getAttrString("text"));
			}
		}
		assertEquals(Arrays.asList(texts), shown);
	}
}
