/*
 * Asks a remote upgrade endpoint which installed plugins have newer versions and returns the
 * answer as a data node of items. A query through the registered provider creates an operation.
 * Its exec builds a JSON body from every plugin PluginManager reports, posts it as an HTTP task,
 * and turns the reply into a "result" node holding one "item" per entry. Failures reach the
 * callback as an error on the clause: -2 when no body could be built or the reply has no data, and
 * -3 when the reply cannot be parsed. exec returns at once, and the outcome arrives later through
 * the callback.
 */
package com.dalnorix.plugin.manager;

import com.dalnorix.evs.App;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.sdk.BasePlugin;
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
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class PluginUpgradeProvider extends DataProvider {

	public static final String TARGET_NAME = "com.dalnorix.plugin.manager.PluginUpgradeProvider";

	public static void register() {
		// Registers one shared instance under TARGET_NAME, so the data service routes queries
		// naming this target to it.
		XulDataService.registerDataProvider(TARGET_NAME, 1, new PluginUpgradeProvider());
	}

	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		return new XulDataOperation() {
			// Captured once when the operation is created, so error codes and results are set on
			// the same clause object.
			final XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask httpTask = createHttpTask();
				// A null task means buildUpgradeBody failed; the error is posted to the main
				// looper instead of being delivered inline inside exec.
				if (httpTask == null) {
					post(new Runnable() {
						@Override
						public void run() {
							clause.setError(-2);
							XulLog.d(TAG, "check plugin upgrade error.");
							ctx.deliverError(callback, clause);
						}
					});
				} else {
					httpTask.post(new XulHttpStack.XulHttpResponseHandler() {
						@Override
						public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
							// A reply with a body is parsed; a reply with no body gets the same -2
							// code as a missing request body.
							if (response.data != null) {

                                XulDataNode dataNode = buildResult(response.data);
                                // buildResult returns null only when the JSON itself could not be
                                // parsed; a parsed reply without a usable "data" list still
                                // succeeds, with an empty "result" node.
                                if (dataNode == null) {
                                    clause.setError(-3);
                                    XulLog.d(TAG, "plugin upgrade api error.");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    ctx.deliverResult(callback, clause, dataNode);
                                }
							} else {
								clause.setError(-2);
								ctx.deliverError(callback, clause);
							}
							return 0;
						}
					});
				}
				// true is returned on both branches, so the caller learns of success or failure
				// only through the callback.
				return true;
			}

			protected XulHttpStack.XulHttpTask createHttpTask() {
				byte[] requestBody = buildUpgradeBody();
				if (requestBody == null) {
					return null;
				}
				// The task gets a JSON content type, the request body and the "{type}" query set
				// to "1" before exec posts it.
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q311_a_1");
				httpTask.addHeader("content-type", "application/json");
				httpTask.setBody(requestBody);
				httpTask.addQuery("{type}", "1");
				return httpTask;
			}

            protected XulDataNode buildResult(InputStream in){
                XulDataNode rawData = XulDataNode.buildFromJson(in);
                XulDataNode ret = null;
                if (rawData != null) {
                    ret = XulDataNode.obtainDataNode("result");
                    XulDataNode rawDataNode = rawData.getChildNode("data");
                    if (rawDataNode != null && rawDataNode.hasChild()) {
                        // Walks the children of "data" in order, and each child becomes one "item"
                        // with its key, version and location attributes renamed to pluginId,
                        // version and url; a child with key "a", version "2" and location "u"
                        // yields pluginId "a", version "2", url "u".
                        XulDataNode childNode = rawDataNode.getFirstChild();
                        while (childNode != null) {
                            String key = childNode.getAttributeValue("key");
                            String version = childNode.getAttributeValue("version");
                            String url = childNode.getAttributeValue("location");
                            XulDataNode item = ret.appendChild("item");
                            item.appendChild("pluginId", key);
                            item.appendChild("version", version);
                            item.appendChild("url", url);
                            childNode = childNode.getNext();
                        }
                    }
                }
                return ret;
            }
		};
	}

	/**
	 * Serializes every plugin as an object with its id under "key" and its integer version under
	 * "version", then wraps the array under "evs_package". For one plugin "a" at version 3 the
	 * bytes spell {"evs_package":[{"key":"a","version":3}]}, and with no plugins the array is
	 * empty. Any JSONException makes the result null, which exec turns into error -2.
	 */
	final byte[] buildUpgradeBody() {
		List<XulPlugin> allPlugins = PluginManager.getAllPlugins();
		byte[] ret = null;

		JSONStringer jsonStringer = new JSONStringer();
		try {
			jsonStringer.array();
			for (XulPlugin plugin : allPlugins) {
				assert plugin instanceof BasePlugin;
				String pluginId = ((BasePlugin) plugin).getPluginId();
				int version = ((BasePlugin) plugin).getPluginVersion();
				JSONStringer key = jsonStringer.object().key("key").value(pluginId);
				JSONStringer versionEntry = key.key("version").value(version);
				versionEntry.endObject();
			}
			jsonStringer.endArray();
			// The first stringer's text is parsed back into a JSONArray so it can be inserted as a
			// value inside the outer object.
			JSONArray jsonArray = new JSONArray(jsonStringer.toString());

			jsonStringer = new JSONStringer();
			jsonStringer.object();
			jsonStringer.key("evs_package").value(jsonArray);
			jsonStringer.endObject();
			String evs_package = jsonStringer.toString();
			ret = evs_package.getBytes(Charset.defaultCharset());
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	/**
	 * Runs r on the main looper of the application instance.
	 */
	final void post(Runnable r) {
		App.getAppInstance().postToMainLooper(r);
	}
}
