package launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Android host under Robolectric, as a TV box would be: it starts the activities the app asks
 * for, runs the main looper in step with real time, prints each page as it opens and feeds the
 * remote's keys and OK presses to the page on top. It delivers what Android would (network changes,
 * the home key, BOOT_COMPLETED, a locale change, an uncaught exception) and, as a box stays on, keeps running
 * when the app ends its process, until BOOT_COMPLETED starts the app again (or the app starts an activity as it ends).
 */
public final class Host {
	private static final List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final Application app;
	private final Servers servers;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
	private final java.util.Map<View, Object> webData = new java.util.WeakHashMap<>();
	private final java.util.Map<View, Object> webUrls = new java.util.WeakHashMap<>();
	private final java.util.Set<Object> printed = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private long lastPump = System.currentTimeMillis();
	private int toasts;
	private NetworkInfo network;
	private final List<Intent> startedOutside = new ArrayList<>();
	private volatile boolean quit;
	private volatile boolean exited;
	/** BOOT_COMPLETED is on its way: what it starts on the next looper turn starts the ended app again. */
	private boolean booting;

	private Host(Application app, Servers servers) {
		this.app = app;
		this.servers = servers;
	}

	/**
	 * The application is already created by Robolectric from the manifest; start the launcher activity. The box
	 * has a MAC address (the device id), which the app reads from the Wi-Fi interface wlan0 that a PC lacks:
	 * 02:00:00:00:00:01, or the setting host.mac; with host.network off the box starts with its network down.
	 */
	public static Host boot(Servers servers) {
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		// A frame waits for the looper's clock, which pump moves with real time, instead of moving it on itself.
		ShadowChoreographer.setPaused(true);
		// The box's storage as the device reports it (StatFs): the disk the program runs on.
		File disk = new File(System.getProperty("java.io.tmpdir"));
		ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
		Application app = RuntimeEnvironment.getApplication();
		// The box: its system properties (-Dsysprop.<name>=<value>) and, read by the app from its build,
		// the factory build flag (-Dapp.factory=<factoryInnerName>, e.g. VERSION_EVS_HEBEI).
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("sysprop.")) {
				ShadowSystemProperties.override(name.substring(8), System.getProperty(name));
			}
		}
		if (System.getProperty("app.factory") != null) {
			AppVersion.setVersionName(System.getProperty("app.factory"));
		}
		Host host = new Host(app, servers);
		try {
			Field mac = com.dalnorix.data.acquisition.util.DeviceUtils.class.getDeclaredField("cachedMac");
			mac.setAccessible(true);
			mac.set(null, System.getProperty("host.mac", "02:00:00:00:00:01"));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if ("off".equals(System.getProperty("host.network"))) {
			host.network(false, false);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		host.start(launch);
		return host;
	}

	public Activity topActivity() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper for the given real time, starting and finishing activities as asked. */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			runLooper();
			boolean killed = !exited && ShadowProcess.wasKilled(Process.myPid());
			if (killed) {
				processEnded();
			}
			Intent next;
			while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
				if (exited && !booting) {
					// The ended app's leftover work runs on in this JVM; only Android starts the app again.
					String page = next.getStringExtra("xul_page_id");
					System.out.println("== the ended app asked for " + next.getComponent() + (page == null ? "" : " (" + page + ")")
							+ ": not started");
					continue;
				}
				if (killed || exited) {
					// A new process, not killed yet.
					ShadowProcess.clearKilledProcesses();
					System.out.println("== Android starts the app again for " + next.getComponent());
					killed = false;
					exited = false;
				}
				start(next);
			}
			booting = false;
			if (killed) {
				System.out.println("== the app has ended");
				exited = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					stack.remove(i);
					boolean wasTop = i == stack.size();
					c.pause().stop().destroy();
					if (wasTop && !stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().start().resume();
					}
				}
			}
			printIfChanged();
			loadWebPages();
			String line;
			while ((line = commands.poll()) != null) {
				command(line.trim());
			}
			if (millis > 0) {
				sleep(20);
			}
		} while (System.currentTimeMillis() < end && !quit);
	}

	/** Runs what is due on the main looper, whose clock moves on by the real time since the last run. */
	private void runLooper() {
		long now = System.currentTimeMillis();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
		lastPump = now;
	}

	/** True once the app ended its process (killProcess) and BOOT_COMPLETED did not start it again. */
	public boolean exited() {
		return exited;
	}

	/** The app killed its own process: its windows and activities go away. */
	private void processEnded() {
		System.out.println("== the app killed its process");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		boolean top = true;
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			if (!c.get().isDestroyed()) {
				(top ? c.pause().stop() : c).destroy();
			}
			top = false;
		}
	}

	/** Pumps until the condition holds; false when the time runs out first. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(50);
		}
		return true;
	}

	/** Waits until a page with this id is live. */
	public XulRenderContext waitForPage(String pageId, long timeoutMillis) {
		waitFor(() -> findPage(pageId) != null, timeoutMillis);
		return findPage(pageId);
	}

	public XulRenderContext findPage(String pageId) {
		for (XulRenderContext page : pages()) {
			if (pageId.equals(page.getPageId())) {
				return page;
			}
		}
		return null;
	}

	public void runUntilQuit() {
		while (!quit) {
			pump(200);
		}
	}

	/** Reads command lines on a thread of their own; the main thread runs them between looper turns. */
	public void readCommands(BufferedReader in) {
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					commands.add(line);
				}
			} catch (IOException ignored) {
			}
			commands.add("quit");
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
	}

	public void command(String line) {
		if (line.isEmpty()) {
			return;
		}
		String[] parts = line.split("\\s+", 2);
		String arg = parts.length > 1 ? parts[1].trim() : "";
		switch (parts[0]) {
			case "key":
				key(arg);
				break;
			case "click":
				System.out.println(click(arg) ? "clicked " + arg : "no view with a click action: " + arg);
				break;
			case "text":
				String[] idText = arg.split("\\s+", 2);
				System.out.println(type(idText[0], idText.length > 1 ? idText[1] : "") ? "typed into " + idText[0]
						: "no text box: " + idText[0]);
				break;
			case "page":
				if (topPage() != null) {
					System.out.println(describe(topPage()));
				}
				break;
			case "network":
				network(!"off".equals(arg), true);
				break;
			case "home":
				app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
				break;
			case "boot":
				booting = true;
				app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
				break;
			case "locale":
				Locale.setDefault(Locale.forLanguageTag(arg));
				app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
				break;
			case "crash":
				crash(arg.isEmpty() ? "crash requested by the host" : arg);
				break;
			case "js":
				String[] nameJson = arg.split("\\s+", 2);
				System.out.println("== web " + nameJson[0] + " returned " + js(nameJson[0], nameJson.length > 1 ? nameJson[1] : "[]"));
				break;
			case "quit":
				quit = true;
				if (servers != null) {
					servers.stop();
				}
				break;
			default:
				if (servers != null) {
					servers.console(line);
				} else {
					System.out.println("unknown command: " + line);
				}
		}
	}

	/** The box's network link is down or up: Android's connectivity state, and the broadcast of a change. */
	private void network(boolean on, boolean change) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		Shadows.shadowOf(cm).setActiveNetworkInfo(on ? network : null);
		if (change) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/** An exception no code of the app catches, on a thread of the app, as a fault would throw it. */
	private void crash(String message) {
		runOnThread("crash", () -> {
			throw new IllegalStateException(message);
		});
	}

	/** Runs the work on a thread of its own while the main looper runs on, until the thread ends. */
	private static void runOnThread(String name, Runnable work) {
		Thread thread = new Thread(work, name);
		thread.start();
		while (thread.isAlive()) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/**
	 * What the script of the page on top does: dalnorixExt._execAndroidFunc(name, json) on its WebView's JavaScript
	 * interface, called as Android calls one, on a thread of the WebView's own while the main thread runs on; the answer.
	 */
	public String js(String name, String json) {
		WebView web = topActivity() == null ? null : findWebView(topActivity().getWindow().getDecorView());
		Object bridge = web == null ? null : Shadows.shadowOf(web).getJavascriptInterface("dalnorixExt");
		if (bridge == null) {
			System.out.println("no web page with dalnorixExt on top");
			return null;
		}
		String[] answer = {null};
		runOnThread("JavaBridge", () -> {
			try {
				java.lang.reflect.Method call = bridge.getClass().getMethod("_execAndroidFunc", String.class, String.class);
				call.setAccessible(true);
				answer[0] = (String) call.invoke(bridge, name, json);
			} catch (ReflectiveOperationException e) {
				System.out.println("js: " + e);
			}
		});
		return answer[0];
	}

	/** The first WebView in this view's tree, or null. */
	static WebView findWebView(View view) {
		if (view instanceof WebView || !(view instanceof ViewGroup)) {
			return view instanceof WebView ? (WebView) view : null;
		}
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = findWebView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	/** A remote key to the dialog or activity on top: down, then up. A digit is that digit's key, e.g. 2 = KEYCODE_2. */
	public void key(String name) {
		int code = name.matches("\\d\\d+") ? Integer.parseInt(name)
				: KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN) {
			System.out.println("unknown key: " + name);
			return;
		}
		Dialog dialog = topDialog();
		for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent event = new KeyEvent(action, code);
			if (dialog != null) {
				dialog.dispatchKeyEvent(event);
			} else if (topActivity() != null) {
				topActivity().dispatchKeyEvent(event);
			}
		}
	}

	/** Fires the click action of the view with this id on the topmost page that has one, as OK would. */
	public boolean click(String id) {
		List<XulRenderContext> contexts = pages();
		for (int i = contexts.size() - 1; i >= 0; i--) {
			if (contexts.get(i).clickView(id)) {
				return true;
			}
		}
		View view = topActivity() == null ? null : findAndroidView(topActivity().getWindow().getDecorView(), id);
		return view != null && view.performClick();
	}

	/** A view of a plain Android screen (not a XUL page) by its resource id name. */
	private static View findAndroidView(View view, String id) {
		if (view.getId() > 0 && id.equals(idName(view))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findAndroidView(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Sets what is typed into the text box (an external Android.EditBox view) with this id on the topmost page that has one. */
	public boolean type(String id, String text) {
		List<XulRenderContext> contexts = pages();
		for (int i = contexts.size() - 1; i >= 0; i--) {
			XulView view = contexts.get(i).findItemById(id);
			if (view != null && view.getExternalView() != null) {
				return view.getExternalView().setAttr("text", text);
			}
		}
		return false;
	}

	/** The live pages, bottom first; the last one is on top. */
	public List<XulRenderContext> pages() {
		List<XulRenderContext> pages = new ArrayList<>();
		for (XulRenderContext context : XulManager.getLiveRenderContexts()) {
			if (context.getBehavior() != null) {
				pages.add(context);
			}
		}
		return pages;
	}

	public XulRenderContext topPage() {
		List<XulRenderContext> pages = pages();
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	private Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// A dialog's window goes with its activity: only one of the activity on top takes keys.
			Activity owner = activityOf(shown.get(i).getContext());
			if (shown.get(i).isShowing() && (owner == null || owner == topActivity())) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private void start(Intent intent) {
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null) {
			System.out.println("== started outside the app: " + intent);
			startedOutside.add(intent);
			return;
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		// Its first frame, a frame's time later, before anything looks at its page.
		sleep(ShadowChoreographer.getFrameDelay().toMillis());
		runLooper();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		if (intent == null || intent.getComponent() == null
				|| !app.getPackageName().equals(intent.getComponent().getPackageName())) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * A WebView loads what it is given as a device's would: each new load is printed, and a page load
	 * (not a javascript: call) tells the view's client that the page finished.
	 */
	private void loadWebPages() {
		List<View> roots = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) {
			roots.add(c.get().getWindow().getDecorView());
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			roots.add(d.getWindow().getDecorView());
		}
		for (int i = 0; i < roots.size(); i++) {
			View v = roots.get(i);
			if (v instanceof WebView) {
				ShadowWebView web = Shadows.shadowOf((WebView) v);
				Object data = web.getLastLoadData();
				String url = web.getLastLoadedUrl();
				if (data != null && webData.put(v, data) != data) {
					loaded((WebView) v, web.getLastLoadData().data, "about:blank");
				}
				if (url != null && webUrls.put(v, url) != url) {
					loaded((WebView) v, url, url);
				}
			} else if (v instanceof ViewGroup) {
				for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
					roots.add(((ViewGroup) v).getChildAt(k));
				}
			}
		}
	}

	private static void loaded(WebView view, String content, String url) {
		System.out.println("== web " + content.replaceAll("\\s+", " "));
		WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
		if (!url.startsWith("javascript:") && client != null) {
			client.onPageFinished(view, url);
		}
	}

	/**
	 * Prints each page once, when it is first seen live, also a page without a behavior (an overlay) but
	 * no toast; and each toast, plain screen and alert as it shows.
	 */
	private void printIfChanged() {
		for (XulRenderContext page : XulManager.getLiveRenderContexts()) {
			if ((page.getBehavior() != null || !"toast-page".equals(page.getPageId())) && printed.add(page)) {
				System.out.println(describe(page));
			}
		}
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			for (XulRenderContext context : XulManager.getLiveRenderContexts()) {
				if ("toast-page".equals(context.getPageId()) && context.findItemById("id-toast-text") != null) {
					System.out.println("== toast \"" + context.findItemById("id-toast-text").getAttrString("text") + "\"");
				}
			}
		}
		Activity top = topActivity();
		if (top != null && !(top instanceof com.dalnorix.xulapp.XulBaseActivity) && printed.add(top)) {
			StringBuilder out = new StringBuilder("== screen ").append(top.getClass().getSimpleName()).append('\n');
			describe(top.getWindow().getDecorView(), out);
			System.out.println(out);
		}
		Dialog dialog = topDialog();
		if (dialog instanceof AlertDialog && printed.add(dialog)) {
			System.out.println("== alert\n" + Shadows.shadowOf((AlertDialog) dialog).getMessage());
		}
	}

	private static void describe(View view, StringBuilder out) {
		String id = view.getId() > 0 ? idName(view) : null;
		if (id != null && view.getVisibility() == View.VISIBLE) {
			out.append("   ").append(id);
			if (view instanceof TextView) {
				out.append(" text=\"").append(((TextView) view).getText()).append('"');
			}
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The intents the app started that no activity of the app takes (an installer, the settings), oldest first. */
	public List<Intent> startedOutside() {
		return startedOutside;
	}

	public static String describe(XulRenderContext page) {
		Object behavior = page.getBehavior();
		StringBuilder out = new StringBuilder("== page ").append(page.getPageId())
				.append(" (").append(behavior == null ? "-" : behavior.getClass().getSimpleName()).append(")\n");
		for (XulView view : page.getAllViews()) {
			String id = view.getId();
			String text = view.getAttrString("text");
			if ((id == null || id.isEmpty()) && (text == null || text.isEmpty())) {
				continue;
			}
			out.append("   ").append(id == null || id.isEmpty() ? "-" : id);
			if (!view.isVisible()) {
				out.append(" [hidden]");
			}
			if (view == page.getLayout().getFocus()) {
				out.append(" [focus]");
			}
			if (text != null && !text.isEmpty()) {
				out.append(" text=\"").append(text).append('"');
			}
			for (String name : view.getAttrNames()) {
				if (name.startsWith("img") || name.equals("url") || name.startsWith("poster")) {
					String value = view.getAttrString(name);
					if (value != null && !value.isEmpty()) {
						out.append(' ').append(name).append('=').append(value);
					}
				}
			}
			XulDataNode data = view.getBindingData(0);
			if (data != null && id != null && !id.isEmpty()) {
				String dump = data.toString().replaceAll("\\s+", " ");
				out.append(" data=").append(dump.length() > 160 ? dump.substring(0, 160) + "..." : dump);
			}
			out.append('\n');
		}
		return out.toString();
	}

	/** The media the app's players were given (file paths or URLs), oldest first. */
	public static List<String> played() {
		return played;
	}

	/**
	 * The duration of a video is read from the media itself (its MP4 header), as a device would; media that
	 * cannot be opened fails the player's setDataSource, so the player reports an error.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		int duration = 0;
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String uri = (String) field.get(source);
			played.add(uri);
			System.out.println("== media " + uri);
			try (InputStream in = uri.startsWith("http") ? new URL(uri).openStream()
					: new FileInputStream(uri.startsWith("file:") ? new File(new URL(uri).getPath()) : new File(uri))) {
				duration = Mp4.durationMillis(in);
			}
		} catch (Exception e) {
			System.out.println("media: " + e);
			throw new IllegalArgumentException(e);
		}
		return new ShadowMediaPlayer.MediaInfo(duration, 0);
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
