/*
 * Prefetch client that accepts one event id and, for the focused view's first bound data node,
 * starts the plugin intent named by its action child, passing the node's id as extra.
 */
package com.dalnorix.plugin.prefetch;

import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulSmartDataPrefetch;
import com.dalnorix.xulapp.utils.XulLog;

public class UiActionPrefetchClient implements XulSmartDataPrefetch.XulDataPrefetchClient {
	private static final String TAG = UiActionPrefetchClient.class.getSimpleName();

	@Override
	public boolean isPrefetchEvent(int eventId, Object eventInfo) {
		// UI focus change event
		return eventId == 0x4005;
	}

	@Override
	public boolean doPrefetch(XulDataService dataService, int eventId, Object eventInfo) {
		boolean hasPrefetch = false;
		XulLog.d(TAG, "doPrefetch(focus) " + eventInfo);
		// The cast holds because, for this event id, SmartDataPrefetch.onFocusChanged always sends
		// a non-null XulView.
		XulView focusedView = (XulView) eventInfo;

		XulDataNode data = focusedView.getBindingData(0);
		if (data != null) {
			XulDataNode action = data.getChildNode("action");
			String dataId = data.getChildNodeValue("id");
			if (action != null) {
				String configId = action.getValue();
				PluginIntent intent = new PluginIntent(configId);
				intent.setExtra(dataId);
				intent.setFlag(0x3E8);

				// If init never stored a plugin, nothing starts, yet true is still returned
				// because an action was found.
				if (SmartDataPrefetch.preloadPlugin != null) {
					SmartDataPrefetch.preloadPlugin.start(intent);
				}
				hasPrefetch = true;
			}
		}
		return hasPrefetch;
	}
}
