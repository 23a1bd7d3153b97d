/*
 * Process-wide prefetch hub: init creates one instance, keeps the plugin that clients start
 * intents through, and subscribes the instance to the message center. Focus events arrive on the
 * main thread, are unwrapped to the focused view and passed to the inherited dispatch under the
 * same event id, where registered clients pick them up.
 */
package com.dalnorix.plugin.prefetch;

import com.dalnorix.evs.activities.CommonActivity;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.model.XulSmartDataPrefetch;
import com.dalnorix.xulapp.utils.XulLog;

public class SmartDataPrefetch extends XulSmartDataPrefetch {
	private static final String TAG = SmartDataPrefetch.class.getSimpleName();

	static SmartDataPrefetch _instance;
	static BasePlugin preloadPlugin;

	public static void init(BasePlugin plugin) {
		// A second init call is ignored, so the first plugin passed stays in preloadPlugin.
		if (_instance == null) {
			_instance = new SmartDataPrefetch();
			preloadPlugin = plugin;
			XulMessageCenter.getDefault().register(_instance);
		}
	}

	// UI focus change event
	@XulSubscriber(mode = XulThreadMode.MAIN, tag = 0x4005)
	public void onFocusChanged(CommonActivity.PageEventInfo event) {
		// Either a missing reference or a view already cleared from it ends the event with no
		// prefetch.
		if (event.focus == null) {
			return;
		}

		XulView focusedView = event.focus.get();
		if (focusedView == null) {
			return;
		}

		onPrefetchEvent(0x4005, focusedView);
	}

	public static void registerClient(String clazzName) {
		Class<XulDataPrefetchClient> baseClass = XulDataPrefetchClient.class;

		try {
			Class<?> curClass = Class.forName(clazzName);
			// Classes that are not prefetch clients are skipped without a log.
			if (baseClass.isAssignableFrom(curClass)) {
				XulLog.d(TAG, "autoRegister ", clazzName);
				// Needs a public no-argument constructor; any failure lands in the empty catch and
				// the client is not registered.
				XulDataPrefetchClient client = (XulDataPrefetchClient) curClass.newInstance();
				_instance.registerPrefetchClient(client);
			}
		} catch (Exception e) {
			// no class or has no constructor
		}
	}
}
