/*
 * Data provider that turns a traffic-size query into an HTTP GET. TrafficStats queries it by
 * TARGET_NAME, and execQueryClause returns an operation. That operation's exec reads the size
 * condition and the enterprise id, adds both as query parameters, and sends the request. The
 * parsed JSON response is passed to the caller's callback through the service context.
 */
package com.dalnorix.plugin.trafficstats;

import android.text.TextUtils;

import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

public class TrafficStatsProvider extends DataProvider {

	public static final String TARGET_NAME = "com.dalnorix.plugin.trafficstats.TrafficStatsProvider";

	public static void register() {
		// The registration name must match the name TrafficStats queries.
		XulDataService.registerDataProvider(TARGET_NAME, 1, new TrafficStatsProvider());
	}

	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		return uploadTraffic(ctx, clauseInfo);
	}

	private XulDataOperation uploadTraffic(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask(
						"q601_a_1"
				);

				String fromSize = clauseInfo.getConditionValue("traffic-size");
				String enterpriseId = EnvironmentsLoader.getEnvironmentAsString("key_enterprise_id");

				// Without an enterprise id, no request is sent and exec returns false.
				if (TextUtils.isEmpty(enterpriseId)) {
					XulLog.e("TrafficStats", "enterpriseId is null");
					return false;
				}
				httpTask.addQuery("evs_enterprise_id", enterpriseId);
				httpTask.addQuery("evs_used_count", fromSize);

				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// An empty body returns -1 and passes nothing to the callback from here.
						if (response.data == null) {
							return -1;
						}
						try {
							XulDataNode xdn = XulDataNode.buildFromJson(response.data);
							ctx.deliverResult(callback, clauseInfo.getClause(), xdn);
						} catch (Exception e) {
							// A parse failure is only printed; the callback receives nothing.
							e.printStackTrace();
						}
						return 0;
					}
				});

				// True means the request was issued; the result arrives later in the HTTP handler.
				return true;
			}
		};
	}
}
