package launcher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.dalnorix.jsbridge.StcWebView;
import com.dalnorix.jsbridge.handler.JSCallBack;
import com.dalnorix.jsbridge.setting.WebViewEventAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The JS bridge WebView the app offers: a page's call to dalnorixExt._execFunc reaches the handler
 * registered under its name, and the answer goes back through dalnorixExt._invokeCallback; the built-in
 * openBrowser loads the page asked for, and page events reach the event adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	@Test
	public void aPagesCallReachesItsHandlerAndTheAnswerGoesBackToThePage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StcWebView web = new StcWebView(activity);
		activity.setContentView(web);
		List<String> events = new ArrayList<>();
		web.setEventAdapter(new WebViewEventAdapter() {
			@Override
			public void onPageFinished(WebView view, String url) {
				events.add("finished " + url);
			}
		});
		web.jsCallNative("getRoom", (data, callbackId) -> {
			web.nativeCallJs(callbackId, "room 12 for " + data);
			return "ok";
		});
		JSCallBack page = (JSCallBack) Shadows.shadowOf(web).getJavascriptInterface(JSCallBack.JS_INTERFACE_NAME);

		// what the page's JavaScript calls: a message to handler getRoom with data and a callback id
		assertEquals("ok", page._execFunc("sendMessage", "[{\"value\": \"getRoom\"}, {\"value\": \"guest\"}, {\"value\": \"cb-7\"}]"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:dalnorixExt._invokeCallback('cb-7','room 12 for guest')", Shadows.shadowOf(web).getLastLoadedUrl());

		// a second view has its own built-in handlers; this page's openBrowser still loads in its own view
		new StcWebView(activity);
		page._execFunc("openBrowser", "http://127.0.0.1/menu.html");
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1/menu.html", Shadows.shadowOf(web).getLastLoadedUrl());
		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/menu.html");
		assertEquals(List.of("finished http://127.0.0.1/menu.html"), events);
	}
}
