package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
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
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Android host under Robolectric, as a TV box would be: it starts the activities the app asks
 * for, runs the main looper in step with real time, prints each page as it opens and feeds the
 * remote's keys and OK presses to the page on top.
 */
public final class Host {
	private final Application app;
	private final Servers servers;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
	private final java.util.Set<XulRenderContext> printed = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private long lastPump = System.currentTimeMillis();
	private volatile boolean quit;

	private Host(Application app, Servers servers) {
		this.app = app;
		this.servers = servers;
	}

	/**
	 * The application is already created by Robolectric from the manifest; start the launcher activity. The
	 * setting host.mac gives the box its MAC address (the device id), which the app reads from the Wi-Fi
	 * interface wlan0 that a PC lacks.
	 */
	public static Host boot(Servers servers) {
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app, servers);
		if (System.getProperty("host.mac") != null) {
			try {
				Field mac = com.dalnorix.data.acquisition.util.DeviceUtils.class.getDeclaredField("cachedMac");
				mac.setAccessible(true);
				mac.set(null, System.getProperty("host.mac"));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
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
			long now = System.currentTimeMillis();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
			lastPump = now;
			Intent next;
			while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
				start(next);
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
			String line;
			while ((line = commands.poll()) != null) {
				command(line.trim());
			}
			if (millis > 0) {
				sleep(20);
			}
		} while (System.currentTimeMillis() < end && !quit);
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
			case "page":
				if (topPage() != null) {
					System.out.println(describe(topPage()));
				}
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
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private void start(Intent intent) {
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null) {
			System.out.println("== started outside the app: " + intent);
			return;
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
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

	/** Prints each page once, when it is first seen live. */
	private void printIfChanged() {
		for (XulRenderContext page : pages()) {
			if (printed.add(page)) {
				System.out.println(describe(page));
			}
		}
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

	/** The duration of a video is read from the media itself (its MP4 header), as a device would. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		int duration = 0;
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String uri = (String) field.get(source);
			try (InputStream in = uri.startsWith("http") ? new URL(uri).openStream()
					: new FileInputStream(uri.startsWith("file:") ? new File(new URL(uri).getPath()) : new File(uri))) {
				duration = Mp4.durationMillis(in);
			}
		} catch (Exception e) {
			System.out.println("media: " + e);
		}
		return new ShadowMediaPlayer.MediaInfo(duration, 0);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
