// Stand-in for the UI engine (loads data and images for pages and renders), written from the app's callers.
package com.dalnorix.xul;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalnorix.xul.Graphics.BitmapTools;
import com.dalnorix.xul.Graphics.XulColorDrawable;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class XulWorker {
	private static final String TAG = "XulWorker";
	private static final String ASSETS = "file:///.assets/";
	private static final String APP_DATA = "file:///.app/";
	private static final String SDCARD = "file:///.sdcard/";
	private static final ExecutorService _pool = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xul-worker");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Map<String, XulDrawable> _drawables = new LinkedHashMap<String, XulDrawable>(32, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, XulDrawable> eldest) {
			return size() > 32;
		}
	};

	public static class DownloadItem {
		public String url;
	}

	public static class DrawableItem extends DownloadItem {
		public int width;
		public int height;
		public int target_width;
		public int target_height;
		public boolean reusable;

		public void onImageReady(XulDrawable d) {
		}
	}

	public static abstract class XulFormEntity {
		final String _name;

		XulFormEntity(String name) {
			_name = name;
		}
	}

	public static class XulFormField extends XulFormEntity {
		final String _value;

		public XulFormField(String name, String value) {
			super(name);
			_value = value;
		}
	}

	public static class XulFormFile extends XulFormEntity {
		final File _file;

		public XulFormFile(String name, File file) {
			super(name);
			_file = file;
		}
	}

	/**
	 * Blocking fetch of http(s), file:///.assets/, file:///.app/, file:// or a plain path, through
	 * the application's resolve and cache hooks. The stream is in memory (mark/reset work); null on
	 * failure.
	 */
	public static InputStream loadData(String url) {
		return open(null, null, url);
	}

	public static XulDrawable loadDrawableFromCache(String url) {
		synchronized (_drawables) {
			XulDrawable d = _drawables.get(url);
			return d == null || d.isRecycled() ? null : d;
		}
	}

	/**
	 * Blocking multipart/form-data POST; the response body, or null on failure.
	 */
	public static InputStream postForm(String url, XulFormEntity[] entities) {
		String boundary = "----xulform" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (XulFormEntity e : entities) {
				out.writeBytes("--" + boundary + "\r\n");
				if (e instanceof XulFormFile) {
					File f = ((XulFormFile) e)._file;
					out.writeBytes("Content-Disposition: form-data; name=\"" + e._name + "\"; filename=\"" + f.getName() + "\"\r\n");
					out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					FileInputStream in = new FileInputStream(f);
					copy(in, out);
					in.close();
				} else {
					out.writeBytes("Content-Disposition: form-data; name=\"" + e._name + "\"\r\n\r\n");
					out.write(((XulFormField) e)._value.getBytes("UTF-8"));
				}
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + boundary + "--\r\n");
			out.flush();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			in.close();
			return new ByteArrayInputStream(body.toByteArray());
		} catch (Exception e) {
			XulLog.e(TAG, "post " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * Loads a render's image on a worker thread and hands the decoded drawable (null on failure)
	 * to item.onImageReady.
	 */
	static void loadImage(final DrawableItem item, final XulRenderContext.IXulRenderHandler handler) {
		final String url = item.url;
		_pool.execute(new Runnable() {
			@Override
			public void run() {
				XulDrawable d = null;
				try {
					d = decode(item, handler, url);
				} catch (Throwable e) {
					XulLog.e(TAG, "image " + url + " failed: " + e);
				}
				item.onImageReady(d);
			}
		});
	}

	private static XulDrawable decode(DrawableItem item, XulRenderContext.IXulRenderHandler handler, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (url.startsWith("@color:")) {
			String[] parts = url.substring(7).split(",");
			return new XulColorDrawable((int) XulUtils.tryParseHex(parts[0], 0),
					parts.length > 1 ? XulUtils.tryParseInt(parts[1]) : 1, parts.length > 2 ? XulUtils.tryParseInt(parts[2]) : 1);
		}
		InputStream in = open(item, handler, url);
		if (in == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		in.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(in, null, opts);
		try {
			in.reset();
		} catch (Exception e) {
			return null;
		}
		opts.inSampleSize = BitmapTools.sampleSize(opts.outWidth, opts.outHeight, item.width, item.height);
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		XulDrawable d = XulDrawable.fromBitmap(bmp, url, cacheKey(url));
		if (d != null) {
			synchronized (_drawables) {
				_drawables.put(url, d);
			}
		}
		return d;
	}

	private static String cacheKey(String url) {
		XulApplication app = XulApplication.getAppInstance();
		return XulUtils.calMD5(app == null ? url : app.xulCalCacheKey(url));
	}

	private static InputStream open(DownloadItem item, XulRenderContext.IXulRenderHandler handler, String url) {
		if (url == null) {
			return null;
		}
		XulApplication app = XulApplication.getAppInstance();
		String path = url;
		try {
			if (handler != null) {
				String r = handler.resolve(item, path);
				if (r != null) {
					path = r;
				}
			}
			if (app != null) {
				path = app.xulResolvePath(item, path);
			}
			if (path == null || path.length() == 0) {
				return null;
			}
			InputStream in = null;
			if (path.startsWith(ASSETS)) {
				in = handler == null ? null : handler.getAssets(item, path);
				if (in == null && app != null) {
					in = app.xulGetAssets(path);
				}
			} else if (path.startsWith(APP_DATA)) {
				String rest = path.substring(APP_DATA.length());
				in = handler == null ? null : handler.getAppData(item, rest);
				if (in == null && new File(rest).isFile()) {
					in = new FileInputStream(rest);
				}
			} else if (path.startsWith(SDCARD)) {
				in = handler == null ? null : handler.getSdcardData(item, path.substring(SDCARD.length()));
			} else if (path.startsWith("http://") || path.startsWith("https://")) {
				String key = cacheKey(url);
				in = app == null ? null : app.xulLoadCachedData(key);
				if (in == null) {
					byte[] body = httpGet(path);
					if (body == null) {
						return null;
					}
					if (app != null) {
						app.xulStoreCachedData(key, new ByteArrayInputStream(body));
					}
					return new ByteArrayInputStream(body);
				}
			} else if (path.startsWith("file://")) {
				in = new FileInputStream(path.substring("file://".length()));
			} else if (path.startsWith("/")) {
				in = new FileInputStream(path);
			} else if (app != null) {
				in = app.xulGetAssets(path);
			}
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(in, buf);
			in.close();
			return new ByteArrayInputStream(buf.toByteArray());
		} catch (Exception e) {
			XulLog.e(TAG, "load " + url + " failed: " + e);
			return null;
		}
	}

	private static byte[] httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		copy(in, buf);
		in.close();
		return buf.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
	}
}
