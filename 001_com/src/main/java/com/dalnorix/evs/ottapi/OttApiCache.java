/*
 * Caches API responses as bytes in a memory cache domain, keyed by the request string. doRequest
 * returns -1 only after posting a response itself (a cache hit, or a 404 for a missed CACHE-ONLY)
 * and 0 otherwise. handleResponse stores 200 bodies whose JSON "code" attribute is "0" and gives
 * the response a fresh stream over the bytes it read. The NO-CACHE, CLEAN-CACHE and CACHE-ONLY
 * query markers control a single request and are removed from it. Registration with the message
 * center lets a message clear the whole cache.
 */
package com.dalnorix.evs.ottapi;

import com.dalnorix.evs.App;
import com.dalnorix.evs.debug.Version;
import com.dalnorix.evs.widget.XulToast;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class OttApiCache extends XulHttpFilter {
	private static String TAG = OttApiCache.class.getSimpleName();

	private XulCacheDomain _apiCacheDomain = null;
	/**
	 * 5 minutes = 300000 ms.
	 */
	public static final long CACHE_DOMAIN_LIFE_TIME = TimeUnit.MINUTES.toMillis(5);

	public OttApiCache() {
		// Entries live five minutes, and 8388608 bytes is an 8 MiB memory cap.
		_apiCacheDomain = XulCacheCenter.buildCacheDomain(8193)
				.setDomainFlags(131072)
				.setLifeTime(CACHE_DOMAIN_LIFE_TIME)
				.setMaxMemorySize(8388608L)
				.build();

		// Needed for the @XulSubscriber method clearApiCache to receive messages.
		XulMessageCenter.getDefault().register(this);
	}

	@Override
	public String name() {
		return "OTT Api cache";
	}

	@Override
	public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		if (!Version.API_CACHE_ENABLE) {
			return 0;
		}

		// The filter check uses the initial request's path, looked up in OttApiMap, while cache
		// keys use the full current request string.
		String requestId = ctx.getInitialRequest().path;
		if (isFiltered(requestId)) {
			return 0;
		}

		if (request.hasQueryKey("NO-CACHE")) {
			// no cache
			request.removeQueryString("NO-CACHE");
			return 0;
		}

		if (request.hasQueryKey("CLEAN-CACHE")) {
			// clean & no cache
			request.removeQueryString("CLEAN-CACHE");
			// The key is computed after the marker is removed, so it matches the key an ordinary
			// request would use. The request then goes on with the cache bypassed.
			String cacheKey = request.toString();
			_apiCacheDomain.remove(cacheKey);
			return 0;
		}

		if (request.hasQueryKey("CACHE-ONLY")) {
			// cache only
			request.removeQueryString("CACHE-ONLY");
			// Returns -1 after posting a hit and 0 on a miss, where a 404 is posted instead; in
			// both cases the filter has answered.
			int retCode = fetchCacheItem(ctx, request);

			if (retCode == 0) {
				// no cache item, return 404
				replyResponse(ctx, 404, "No Cache", null, request);
				return -1;
			}

			return -1;
		}

		return fetchCacheItem(ctx, request);
	}

	/**
	 * Builds a response from the given code, message and body and posts it through ctx.
	 */
	protected void replyResponse(XulHttpStack.XulHttpCtx ctx, int statusCode, String statusMsg, InputStream data, XulHttpRequest request) {
		XulHttpResponse response = new XulHttpResponse();
		response.code = statusCode;
		response.message = statusMsg;
		response.data = data;
		ctx.postResponse(response);
	}

	/**
	 * On a hit, posts a 200 reply over the cached bytes and returns -1; on a miss, returns 0.
	 */
	protected int fetchCacheItem(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		int ret = 0;

		String cacheKey = request.toString();

		byte[] data = _apiCacheDomain.getAsBinary(cacheKey);
		if (data != null) {
			XulLog.d(TAG, "Cache hit, api=", cacheKey);
			ret = -1;
			replyResponse(ctx, 200, "Cache hit", new ByteArrayInputStream(data), request);
		}
		return ret;
	}

	@Override
	public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
		if (!Version.API_CACHE_ENABLE) {
			return 0;
		}
		String requestId = ctx.getInitialRequest().path;
		XulHttpRequest request = ctx.getRequest();
		if (isFiltered(requestId))
			return 0;

		if (response.data != null && response.code == 200) {
			byte[] data = getDataBytes(response.data);

			// A read failure skips caching and leaves the response as it is.
			if (data == null) {
				return 0;
			}

			if (_apiCacheDomain != null) {
				String cacheKey = request.toString();

				cacheData(cacheKey, data);

				response.data = new ByteArrayInputStream(data);

				XulLog.d(TAG, "Save data to cache, api=", cacheKey);
			}
		}
		return 0;
	}

	/**
	 * True means caching is bypassed, either because the domain is missing or because the path's
	 * definition is marked noCache. Paths without a definition are cached.
	 */
	private boolean isFiltered(String requestId) {
		if (_apiCacheDomain == null) {
			XulLog.w(TAG, "Api cache is null!");
			return true;
		}

		OttApiMap.ApiDefinition apiDefinition = OttApiMap.getApiDefinition(requestId);

		return apiDefinition != null && apiDefinition.noCache;

	}

	/**
	 * 读取输入流的全部内容，失败时返回 null
	 */
	private byte[] getDataBytes(InputStream inputStream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			while (true) {
				int readSize = inputStream.read(buf);
				// read returns -1 at end of stream; a result of 0 also ends the loop.
				if (readSize <= 0) {
					break;
				}
				bos.write(buf, 0, readSize);
			}
		} catch (IOException e) {
			XulLog.w(TAG, "Get data bytes from input stream failed.", e);
			return null;
		}
		return bos.toByteArray();
	}

	/**
	 * Called through the message center for its tag. It drops every cached entry, ignores its
	 * argument and shows a localized toast.
	 */
	@XulSubscriber(tag = 49158)
	private void clearApiCache(Object tmp) {
		XulLog.d("OttApiCache", "clear api cache");
		_apiCacheDomain.clear();
		XulToast.showToast(App.getAppContext(), LanguageHelper.getText("api_cache_clear"));
	}

	private void cacheData(String cacheKey, byte[] data) {
		try {
			//增加判断code的逻辑，只有真实有数据的情况才会缓存
			XulDataNode responseData = XulDataNode.buildFromJson(data);
			// Only bodies that parse to a node with code attribute "0" reach the put below through
			// this check.
			if (responseData == null || !"0".equals(responseData.getAttributeValue("code"))) {
				XulLog.e(TAG, "code is not 0, not cache data.");
				return;
			}
		}
		catch(Exception e) {
		}
		_apiCacheDomain.put(cacheKey, data);
	}
}
