/*
 * Keeps a static registry of API endpoints keyed by name, seeded in the static initializer from
 * OttApiMap: definitions with an initial URL are parsed into scheme, host, port, path and query,
 * and the rest get a blank http entry. syncN1A1Data reads a server response and clones each
 * "portal" child into n1List. It rewrites every registry entry whose key starts with that child's
 * lowercased name, then stores the dictionary, message-service, bigdata and logstash settings.
 * Names added through addOttApi are remembered in dynamicPushApis and applied again at the end of
 * every sync, so they pick up portal URLs whether they are added before or after it.
 * ApiInfo.update changes only the URL parts selected by the UPDATE_API_* bit mask.
 */
package com.dalnorix.evs.ottapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.evs.entity.ProviderCacheManager;
import com.dalnorix.evs.utils.MediaQualityHelper;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.sdk.msg.DalnorixMsgService;
import com.dalnorix.statistics.StcBigDataHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OttApi {
	private static final String TAG = OttApi.class.getSimpleName();

	/**
	 * Bit flags ORed into updateMask; each selects one URL part (or the transform flag) for
	 * ApiInfo.update to overwrite, e.g. UPDATE_API_HOST | UPDATE_API_PORT = 3 changes only host
	 * and port.
	 */
	public static final int UPDATE_API_HOST = 1<<0;
	public static final int UPDATE_API_PORT = 1<<1;
	public static final int UPDATE_API_SCHEMA = 1<<2;
	public static final int UPDATE_API_PATH = 1<<3;
	public static final int UPDATE_API_QUERY = 1<<4;
	public static final int UPDATE_API_QUERY_APPEND = 1<<5;
	public static final int UPDATE_API_TRANSFORM = 1<<6;


	/**
	 * Keys are API names from OttApiMap or addOttApi; updateApiClassInfo matches them by
	 * case-sensitive prefix.
	 */
	static HashMap<String, ApiInfo> _allApiInfo = new HashMap<>();

	static {
		for (OttApiMap.ApiDefinition apiDef : OttApiMap.getApiDefinitions()) {
			if (!TextUtils.isEmpty(apiDef.initUrl)) {
				addApiInfo(apiDef.name, apiDef.initUrl, apiDef.transform);
			}
			else {
				addApiFunc(apiDef.name, apiDef.transform);
			}
		}
	}

	/**
	 * Replaces any entry with the same name and returns the previous one, or null if there was
	 * none.
	 */
	public static ApiInfo addApiInfo(String apiClass, String url, boolean isTransform) {
		return _allApiInfo.put(apiClass, ApiInfo.build(apiClass, url, isTransform));
	}
	/**
	 * Placeholder entry with scheme http, null host and path, and port -1, left in place until a
	 * portal URL fills it.
	 */
	private static ApiInfo addApiFunc(String apiFunc, boolean isTransform) {
		return _allApiInfo.put(apiFunc, ApiInfo.build(apiFunc, "http", null, -1, null, isTransform));
	}

	/**
	 * Exact-name lookup only; returns null and changes nothing when the name is not registered.
	 */
	public static ApiInfo updateApiInfo(String apiName, String url, boolean isTransform, int updateMask) {
		ApiInfo ret = null;
		ApiInfo apiInfo = _allApiInfo.get(apiName);
		if (apiInfo != null) {
			ret = apiInfo.update(url, isTransform, updateMask);
		}
		return ret;
	}

	/**
	 * Prefix match: apiNs "foo" updates both "foo" and "foo_list". Because startsWith is
	 * case-sensitive, callers lowercase the portal node name first.
	 */
	public static void updateApiClassInfo(String apiNs, String url, boolean isTransform, int updateMask) {
		for (Map.Entry<String, ApiInfo> entry : _allApiInfo.entrySet()) {
			if (entry.getKey().startsWith(apiNs)) {
				entry.getValue().update(url, isTransform, updateMask);
			}
		}
	}

	/**
	 * Clones of the portal children from the last sync, kept so that names registered later can
	 * still be given their URL.
	 */
	private static List<XulDataNode> n1List = new ArrayList<>();

	/**
	 * Parses the JSON stream into a node tree and delegates to the node overload.
	 */
	public static void syncN1A1Data(InputStream inputStream) {
		XulDataNode responseDataNode = XulDataNode.buildFromJson(inputStream);
		syncN1A1Data(responseDataNode);
	}

	public static void syncN1A1Data(XulDataNode responseDataNode) {
		// Cleared first so portal nodes from an earlier sync are not applied again for later-added
		// APIs.
		n1List.clear();
		XulDataNode rootNode = responseDataNode.getChildNode("data");

		XulDataNode portalList = rootNode.getChildNode("portal");

		if (portalList != null) {
			XulDataNode n1ChildNode = portalList.getFirstChild();
			while (n1ChildNode != null) {
				n1List.add(n1ChildNode.makeClone());
				String n1ChildNodeName = n1ChildNode.getName();
				String n1ChildNodeUrl = n1ChildNode.getAttributeValue("url");

				if (!TextUtils.isEmpty(n1ChildNodeUrl)) {
					// The mask sets every part except TRANSFORM, so each entry keeps its own
					// transform flag. QUERY_APPEND merges the portal's query pairs into the ones
					// already stored.
					updateApiClassInfo(n1ChildNodeName.toLowerCase(), n1ChildNodeUrl, false, UPDATE_API_HOST | UPDATE_API_SCHEMA | UPDATE_API_PATH | UPDATE_API_PORT | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
				}

				n1ChildNode = n1ChildNode.getNext();
			}
		}

		XulDataNode dictionaryNode = rootNode.getChildNode("dictionary");
		if (dictionaryNode != null) {
			ProviderCacheManager.persistentXulDataNode("media_quality_map", dictionaryNode);
			MediaQualityHelper.prepareData();
		}

		XulDataNode dalnorixMsgNode = rootNode.getChildNode("dalnorix_msg");
		if (dalnorixMsgNode != null) {
			String msgPath = dalnorixMsgNode.getAttributeValue("msg_path");
			String msgPort = dalnorixMsgNode.getAttributeValue("msg_port");

			XulLog.d(TAG, "dalnorix.msg.host " + msgPath);
			XulLog.d(TAG, "dalnorix.msg.port " + msgPort);
			ProviderCacheManager.persistentString("dalnorix.msg.host", msgPath);
			// The host is stored even when empty. The port is stored only when it is all digits:
			// "8080" is kept, while "80a" or "" is skipped and leaves any earlier stored port.
			if (!TextUtils.isEmpty(msgPort) && TextUtils.isDigitsOnly(msgPort)) {
				ProviderCacheManager.persistentString("dalnorix.msg.port", msgPort);
			}

			DalnorixMsgService.INSTANCE.startUp();
		}

		XulDataNode stcNode = rootNode.getChildNode("bigdata");
		if (stcNode != null) {
			String stcPath = stcNode.getAttributeValue("bigdata_path");
			XulLog.d(TAG, "bigdata.bigdata_path " + stcPath);
			StcBigDataHelper.setReportUrl(stcPath);
		}

		XulDataNode logstashNode = rootNode.getChildNode("logstash");
		if (logstashNode != null) {
			String logstashPath = logstashNode.getAttributeValue("logstash_path");
			XulLog.d(TAG, "logstash_path " + logstashPath);
			SystemUtil.configLogger(logstashPath);
		}

		// Applies the dynamically added APIs again after the portal update. Each is first reset to
		// a blank http entry by addApiFunc and then given its URL from the n1List just rebuilt.
		for (Map.Entry<String, Boolean> entry : dynamicPushApis.entrySet()) {
			_updateApiInternal(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Parsed endpoint. A port of -1 means the scheme's default, and the query pairs are kept
	 * separately in queryStr.
	 */
	public static class ApiInfo {
		public String id;
		public String schema = "http";
		public String host;
		public int port = -1;
		public String path;
		public boolean transform = true;
		public ArrayList<Pair<String, String>> queryStr;

		@Override
		public String toString() {
			return String.format("%s://%s%s%s", schema, host, port > 0 ? ":" + port : "", path);
		}

		public static ApiInfo build(String id, String url, boolean transform) {
			ApiInfo apiInfo = new ApiInfo();
			Uri uri = Uri.parse(url);
			apiInfo.id = id;
			apiInfo.transform = transform;
			apiInfo.schema = uri.getScheme();
			apiInfo.host = uri.getHost();
			{
				int port = 80;
				int defPort = 80;
				if ("https".equals(apiInfo.schema)) {
					defPort = 443;
				}
				port = uri.getPort();
				if (port == -1) {
					port = defPort;
				}
				if (port != defPort) {
					apiInfo.port = port;
				}
				else {
					apiInfo.port = -1;
				}
			}
			// Each name is stored once, with the first value that getQueryParameter returns, so
			// "?a=1&a=2" yields ("a","1"). With no query, queryStr stays null.
			Set<String> queryNames = uri.getQueryParameterNames();
			if (!queryNames.isEmpty()) {
				ArrayList<Pair<String, String>> queryStr = new ArrayList<>();
				apiInfo.queryStr = queryStr;
				for (String queryName : queryNames) {
					queryStr.add(Pair.create(queryName, uri.getQueryParameter(queryName)));
				}
			}

			apiInfo.path = uri.getEncodedPath();

			return apiInfo;
		}

		/**
		 * Unlike the URL form, a port equal to the default keeps the field's -1, and any other
		 * value, including -1, is stored as given.
		 */
		public static ApiInfo build(String id, String schema, String host, int port, String path, boolean transform) {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.id = id;
			apiInfo.transform = transform;
			apiInfo.schema = schema;
			apiInfo.host = host;
			{
				int defPort = 80;
				if ("https".equals(apiInfo.schema)) {
					defPort = 443;
				}
				if (port != defPort) {
					apiInfo.port = port;
				}
			}
			apiInfo.path = path;

			return apiInfo;
		}

		/**
		 * Each part is written only when its flag is in updateMask; all other fields keep their
		 * current values. Returns this.
		 */
		public ApiInfo update(String url, boolean transform, int updateMask) {
			Uri uri = Uri.parse(url);

			if (hasFlags(updateMask, UPDATE_API_TRANSFORM)) {
				this.transform = transform;
			}

			if (hasFlags(updateMask, UPDATE_API_SCHEMA)) {
				this.schema = uri.getScheme();
			}

			if (hasFlags(updateMask, UPDATE_API_HOST)) {
				this.host = uri.getHost();
			}

			if (hasFlags(updateMask, UPDATE_API_PORT)) {
				int port = 80;
				// The default port is taken from the schema field, which the scheme step above has
				// already changed when UPDATE_API_SCHEMA is set, so the order of these steps
				// matters.
				int defPort = 80;
				if ("https".equals(schema)) {
					defPort = 443;
				}
				port = uri.getPort();
				if (port == -1) {
					port = defPort;
				}
				if (port != defPort) {
					this.port = port;
				}
				else {
					this.port = -1;
				}
			}

			if (hasFlags(updateMask, UPDATE_API_QUERY)) {
				Set<String> queryNames = uri.getQueryParameterNames();
				// A URL without a query leaves queryStr untouched, even when APPEND is not set.
				if (!queryNames.isEmpty()) {
					ArrayList<Pair<String, String>> lst = null;
					// Without APPEND the list is replaced; with it, pairs are added after existing
					// ones, and a pair whose name is already present replaces that entry.
					if (hasFlags(updateMask, UPDATE_API_QUERY_APPEND)) {
						lst = this.queryStr;
					}
					if (lst == null) {
						lst = new ArrayList<>();
						this.queryStr = lst;
					}
					for (String queryName : queryNames) {
						Pair<String, String> pair = Pair.create(queryName, uri.getQueryParameter(queryName));
						int idx = -1;
						// Linear search by name; the first matching index is the one replaced.
						for (int i = 0; i < lst.size(); i++) {
							if (queryName.equals(lst.get(i).first)) {
								idx = i;
								break;
							}
						}
						if (idx >= 0) {
							lst.set(idx, pair);
						}
						else {
							lst.add(pair);
						}
					}
				}
			}

			if (hasFlags(updateMask, UPDATE_API_PATH)) {
				this.path = uri.getEncodedPath();
			}

			return this;
		}

		/**
		 * True only when every bit of testValue is set in value.
		 */
		protected boolean hasFlags(int value, int testValue) {
			return (value & testValue) == testValue;
		}
	}

	public static ApiInfo getApiInfo(String apiName) {
		return _allApiInfo.get(apiName);
	}

	/**
	 * Looks the domain up by its id and builds it with fixed flags only when it is not yet
	 * registered, so later calls share one domain.
	 */
	public static XulCacheDomain getEnvCache() {
		XulCacheDomain domain = XulCacheCenter.getCacheDomain(8196);
		if (domain == null) {
			domain = XulCacheCenter
					.buildCacheDomain(8196)
					.setDomainFlags(131088)
					.build();
		}
		return domain;
	}

	public static String getEnvString(String key) {
		return getEnvCache().getAsString(key);
	}

	/**
	 * Names and transform flags from addOttApi, applied again by every syncN1A1Data.
	 */
	private static Map<String, Boolean> dynamicPushApis = new HashMap<>();

	/**
	 * Applied at once as well as stored. Before any sync n1List is empty, so the entry stays a
	 * placeholder until the next sync applies it again.
	 */
	protected static void addOttApi(String apiName, boolean transform) {
		dynamicPushApis.put(apiName, transform);
		_updateApiInternal(apiName, transform);
	}

	/**
	 * Resets the entry, then takes the first n1List node whose name matches apiName ignoring case
	 * and has a non-empty url. The prefix update may also touch other entries that start with that
	 * name.
	 */
	private static void _updateApiInternal(String apiName, boolean transform) {
		XulLog.d(TAG, "addOttApi " + apiName + "start");
		addApiFunc(apiName, transform);
		for (XulDataNode n1ChildNode : n1List) {
			String n1ChildNodeName = n1ChildNode.getName();
			String n1ChildNodeUrl = n1ChildNode.getAttributeValue("url");

			if (!TextUtils.isEmpty(n1ChildNodeUrl) &&
					apiName.equalsIgnoreCase(n1ChildNodeName)) {
				updateApiClassInfo(n1ChildNodeName.toLowerCase(), n1ChildNodeUrl, false, UPDATE_API_HOST | UPDATE_API_SCHEMA | UPDATE_API_PATH | UPDATE_API_PORT | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
				XulLog.d(TAG, "addOttApi " + apiName + "success");
				break;
			}
		}

	}
}
