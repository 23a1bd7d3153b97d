/*
 * Static helpers for device and app state: network checks (active-network state, a shell ping, an
 * HTTP probe of the configured server, a connection-type label), XUL helpers that serialize a data
 * node or draw a view into a scaled, optionally blurred bitmap, and queries for version, video
 * duration, system properties, memory, storage and CPU. onAppStartUp registers a key-sequence
 * handler. configLogger sets up the crash logger, whose callback closes all pages and calls exit.
 * isHorizontal shares the initPageSize flag with XulManager: the first call measures the display
 * and stores the page size there, and later calls read it back.
 */
package com.dalnorix.evs.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.utils.KeyEventListener;
import com.dalnorix.sdk.msg.DalnorixMsgService;
import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.LoggerCrashHandler;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SystemUtil {
	private static final String TAG = "SystemUtil";

	/**
	 * Set by the first isHorizontal call once the measured size has been stored in XulManager;
	 * after that the stored page size is read instead of measuring the display again.
	 */
	private static boolean initPageSize = false;

	/**
	 * The message service is shut down first because nothing in this process runs after
	 * killProcess.
	 */
	public static void exit() {
		DalnorixMsgService.INSTANCE.shutdown();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * True only when an active network exists and reports connected; its details are logged, and
	 * with no active network the result is false.
	 */
	public static boolean checkLanConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null) {
			XulLog.d(TAG, info.toString());
			isConnected = info.isConnected();
		}
		return isConnected;
	}

	public static boolean ping() {
		String result = null;
		Process p = null;
		try {
			String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网
			// Sends 3 echo requests with an overall deadline of 100 seconds (-w); only exit status
			// 0 counts as reachable.
			p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
			// 读取ping的内容
			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			// The whole output is drained before waitFor so the child process cannot stall on a
			// full output pipe.
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}
			Log.d("------ping-----", "result content : " + stringBuffer.toString());
			// ping的状态
			int status = p.waitFor();
			if (status == 0) {
				result = "success";
				return true;
			} else {
				result = "failed";
			}
		} catch (IOException e) {
			result = "IOException";
		} catch (InterruptedException e) {
			result = "InterruptedException";
		} finally {
			// This runs on every path, including the early return true, so the ping process is
			// always destroyed and the outcome logged.
			if (p != null) {
				p.destroy();
			}
			Log.d("----result---", "result = " + result);
		}
		return false;
	}

	/**
	 * True only when a request to AppVersion.getN1AUrl answers HTTP 200; any exception, such as a
	 * malformed URL or a failed connect, gives false.
	 */
	public static final boolean isServerAvailable() {
		try {
			URL infoUrl = new URL(AppVersion.getN1AUrl());
			URLConnection connection = infoUrl.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			try {
				int responseCode = httpConnection.getResponseCode();
				return responseCode == HttpURLConnection.HTTP_OK;
			} finally {
				// Disconnects even when getResponseCode throws, before the outer catch handles the
				// exception.
				httpConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Serializes the node to an XML string, logs it and returns it; a null node, a null clone or
	 * any serializer failure gives an empty string.
	 */
	public static String printXulDataNode(XulDataNode xulNode) {
		if (xulNode == null) {
			return "";
		}

		// Only the clone is handed to the serializer, never the caller's node.
		XulDataNode tempNode = xulNode.makeClone();
		if (tempNode == null) {
			return "";
		}

		try {
			XmlSerializer xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter stringWriter = new StringWriter();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("UTF-8", true);
			XulDataNode.dumpXulDataNode(tempNode, xmlSerializer);
			xmlSerializer.endDocument();
			xmlSerializer.flush();

			String data = stringWriter.toString();
			XulLog.d("XulDataNodePrinter", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 将XulView按缩放比例绘制成Bitmap
	 * @param view
	 * @param scale 缩小倍数
	 * @return
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public static Bitmap xulViewShot(XulView view, float scale) throws IllegalArgumentException, NullPointerException {
		if (scale <= 0.0f) {
			throw new IllegalArgumentException("scale <= 0");
		}

		if (view == null) {
			throw new NullPointerException("view == null");
		}

		XulViewRender render = view.getRender();
		if (render == null) {
			throw new NullPointerException("view's render == null");
		}

		XulDC dc = new XulDC(render.getRenderContext());
		RectF rect = render.getFocusRect();
		// The focus rect's negated left and top become the draw offsets, so the view's top-left
		// lands at the bitmap origin.
		int xBase = -1 * ((int) rect.left);
		int yBase = -1 * ((int) rect.top);
		int viewWidth = (int) rect.width();
		int viewHeight = (int) rect.height();

		// Example: a focus rect (100,50)-(500,350) with scale 2 gives a 200x150 bitmap; the canvas
		// is scaled by 0.5 and the 400x300 view is drawn shifted by (-100,-50).
		Bitmap bitmap = Bitmap.createBitmap((int) (viewWidth / scale), (int) (viewHeight / scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float scaleInverse = 1.0f / scale;
		canvas.save();
		canvas.scale(scaleInverse, scaleInverse);
		dc.setCanvas(canvas);
		render.draw(dc, new Rect(0, 0, viewWidth, viewHeight), xBase, yBase);
		canvas.restore();

		// Detaches the bitmap so this canvas no longer refers to the returned bitmap.
		canvas.setBitmap(null);
		return bitmap;
	}

	/**
	 * Blurs the bitmap in place and returns the same object, or null for null input; pixels go to
	 * a direct buffer, are blurred by XulUtils with value 2, and are copied back.
	 */
	public static Bitmap blurBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		ByteBuffer buf = ByteBuffer.allocateDirect(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(buf);
		XulUtils.doBlurOnBuffer(buf, bitmap.getWidth(), bitmap.getHeight(), 2);
		// copyPixelsToBuffer leaves the position at the end; without the rewind,
		// copyPixelsFromBuffer would start reading from there.
		buf.rewind();
		bitmap.copyPixelsFromBuffer(buf);
		return bitmap;
	}

	public static void onAppStartUp() {
		registerClearApiCacheHandler();
	}

	/**
	 * Binds the fixed key sequence in keys to a Runnable that posts a message tagged 49158 through
	 * XulMessageCenter.
	 */
	private static void registerClearApiCacheHandler() {
		char[] keys = { '2', '2', '2', '3', '3', '3', '1', '1', '1', '4', '4', '4', 'F',
				'F', 'F' };
		KeyEventListener.register(keys, new Runnable() {
			@Override
			public void run() {
				XulMessageCenter.buildMessage().setTag(49158).post();
			}
		});
	}

	/**
	 * 获取版本号
	 * 
	 * @return 返回当前程序版本名
	 */
	public static String getAppVersionName(Context context) {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = null;
		// Stays empty when the package lookup fails.
		String versionName = "";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			XulLog.e(TAG, e);
		}
		return versionName;
	}

	/**
	 * 获取视频时长
	 *
	 * @param mUri
	 * @return
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static long getDuration(String mUri) {
		// Reads the duration metadata (milliseconds) with fixed request headers; a null URI skips
		// setDataSource, and any exception is swallowed so the value is parsed with fallback 0.
		String duration = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			if (mUri != null) {
				HashMap<String, String> headers = null;
				if (headers == null) {
					headers = new HashMap<String, String>();
					headers.put("user-agent", "android.media.MediaMetadataRetriever");
					headers.put("accept", "*/*");
					headers.put("Icy-MetaData", "1");
				}
				mmr.setDataSource(mUri, headers);
			}
			duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);// 播放时长单位为毫秒
		} catch (Exception ex) {
		} finally {
			try {
				// release runs on every path, and its own failure is ignored.
				mmr.release();
			} catch (Exception ex) {
			}
		}
		return XulUtils.tryParseLong(duration, 0);
	}

	/**
	 * 格式化视频播放时长
	 *
	 * @param duration
	 * @return
	 */
	public static String formatDuration(long duration) {
		// Zero or negative durations map to all zeros, and hours are not capped. Example:
		// 3,725,000 ms gives hour 1, minute 125,000/60,000 = 2 and second 5,000/1,000 = 5, so
		// 01:02:05.
		if (duration <= 0) {
			return "00:00:00";
		}
		long hour = duration / (3600 * 1000);
		long minute = (duration % (3600 * 1000)) / (60 * 1000);
		long second = (duration % (60 * 1000)) / (1000);
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 配置日志
	 */
	public static void configLogger(String reportUrl) {
		// A null or empty report URL leaves the logger unconfigured.
		if (TextUtils.isEmpty(reportUrl)) {
			return;
		}
		// Caps log files at 512 KB (1024*512 bytes), and zipped logs go into the logcat_cache_dir
		// disk cache.
		Logger.logFileMaxSize = 1024 * 512;
		Logger.reportUrl = reportUrl;
		Logger.logMode = 2;
		Logger.uploadMode = 1;
		String post = XulSystemUtil.getDiskCacheDir(App.getAppContext(), "logcat_cache_dir").getAbsolutePath();
		Logger.zipFileSaveDirectoryPath = post;
		Logger.initDevieLoggerParams(AppVersion.getVersion(), DeviceInfo.getDeviceId(), NetTools.getMacAddr(), "britenia");
		Logger.start(App.getAppContext());
		// The crash callback closes all pages and then calls exit, which shuts down the message
		// service and kills the process.
		LoggerCrashHandler.getInstance().init(App.getAppContext()).setHandleCallBack(new LoggerCrashHandler.LoggerCrashHandlerCallBack() {
			@Override
			public void handleCrash(Throwable throwable) {
				UiManager.finishAllPage();
				exit();
			}
		});
	}

	/**
	 * 获取系统属性
	 *
	 * @param prop 系统属性描述
	 * @return 系统属性
	 */
	public static String getSystemProp(String prop) {
		// Calls the hidden android.os.SystemProperties.get(key, default) by reflection, passing
		// the class as receiver because the method is static; a reflection failure leaves
		// "Unknown", which is also the default for an unset key.
		String retVal = "Unknown";
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class, String.class);
			retVal = (String) get.invoke(systemProperties, prop, "Unknown");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * 获取系统网络类型
	 *
	 * @return 系统网络类型
	 */
	public static String getNetType() {
		String nettype = "";
		ConnectivityManager connectivity = (ConnectivityManager) App.getAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = connectivity.getActiveNetworkInfo();

		// Labels the connection wifi; 2g, 3g or 4g by mobile subtype, where unlisted subtypes also
		// count as 4g; and cable for type 9, for any other type and when there is no connected
		// network.
		if (info != null && info.isConnected()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				nettype = "wifi";
				break;
			case 9:
				nettype = "cable";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				int subtype = info.getSubtype();
				switch (subtype) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					nettype = "2g";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					nettype = "3g";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					nettype = "4g";
					break;
				default:
					nettype = "4g";
				}
				break;
			default:
				nettype = "cable";
				break;
			}
		} else {
			nettype = "cable";
		}

		return nettype;
	}

	/**
	 * 是否横屏
	 *
	 * @return 是否横屏
	 */
	public static boolean isHorizontal() {
		// Only the first call measures the display; its size is stored in XulManager and reused by
		// every later call.
		if (!initPageSize) {
			WindowManager wm = (WindowManager) App.getAppInstance().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point displaySize = new Point();

			display.getSize(displaySize);
			int pageWidth = displaySize.x;
			int pageHeight = displaySize.y;
			// 将接近720/1080的高度修正为标准高度
			if (pageHeight > 665 && pageHeight < 720) {
				// Heights just under 720 (666-719) or 1080 (1001-1079) are rounded up. Example:
				// 1920x1032 is stored as 1920x1080 and reported horizontal.
				pageHeight = 720;
			} else if (pageHeight > 1000 && pageHeight < 1080) {
				pageHeight = 1080;
			}
			initPageSize = true;
			XulManager.setPageSize(pageWidth, pageHeight);

			// Equal width and height count as horizontal.
			return pageWidth >= pageHeight;
		} else {
			int pageWidth = XulManager.getPageWidth();
			int pageHeight = XulManager.getPageHeight();
			return pageWidth >= pageHeight;
		}
	}

	/**
	 * 获取系统启动时间
	 *
	 * @return 系统启动时间
	 */
	public static final long getBootTime() {
		// Boot time is the current time from XulTime minus elapsed real time since boot, which
		// includes deep sleep.
		long realtime = SystemClock.elapsedRealtime();
		return XulTime.currentTimeMillis() - realtime;
	}

	/**
	 * 获取系统RAM总量
	 *
	 * @return 系统RAM总量
	 */
	public static String getSystemTotalMemorySize() {
		// Both memory helpers read ActivityManager.MemoryInfo and turn the byte count into a
		// display string with Formatter.
		ActivityManager mActivityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(mi);
		long memSize = mi.totalMem;
		return Formatter.formatFileSize(App.getAppContext(), memSize);
	}

	/**
	 * 获取系统RAM可用量
	 *
	 * @return 系统RAM可用量
	 */
	public static String getSystemAvaialbeMemorySize() {
		ActivityManager mActivityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(mi);
		long memSize = mi.availMem;
		return Formatter.formatFileSize(App.getAppContext(), memSize);
	}

	/**
	 * 获取系统外存总量
	 *
	 * @return 系统外存总量
	 */
	public static String getSDTotalSize() {
		// Size is block size times block count of the external storage root; the available variant
		// below uses available blocks instead.
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return Formatter.formatFileSize(App.getAppContext(), blockSize * totalBlocks);
	}

	/**
	 * 获取系统外存可用量
	 *
	 * @return 系统外存可用量
	 */
	public static String getSDAvailableSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return Formatter.formatFileSize(App.getAppContext(), blockSize * availableBlocks);
	}

	/**
	 * 获取系统CPU使用情况
	 *
	 * @return 系统CPU使用情况
	 */
	public static String getCpuInfo() {
		// Captures one run of top as text, with a newline after each line and a trailing \r; on
		// failure it returns whatever was read so far.
		StringBuilder sb = new StringBuilder("");
		try {
			Process process = Runtime.getRuntime().exec("top -n 1");
			if (process != null) {
				InputStream inputStream = process.getInputStream();
				BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				while ((line = localBufferedReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				sb.append("\r");
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Same text format as getCpuInfo, applied to the contents of /proc/meminfo read through an 8
	 * KB buffer.
	 */
	public static String getMemoryInfo() {
		String path = "/proc/meminfo";
		StringBuilder sb = new StringBuilder("");
		FileReader fileReader;
		try {
			fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			sb.append("\r");
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
