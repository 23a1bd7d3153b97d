/*
 * Caches welcome images from a list of URLs in a private app directory, each file named by the MD5
 * of its URL. updateWelcomeImages stores the URL list as a global setting, then on one background
 * thread downloads each uncached image to a .temp file, renames it into place and deletes every
 * entry not named for a current URL. getWelcomeImages reads the list back through
 * EnvironmentsLoader and returns the cached files in list order. An empty list wipes the cache.
 */
package com.dalnorix.evs.utils;

import android.content.Context;

import com.dalnorix.evs.App;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WelcomeImageHelper {
	public static final String TAG = "WelcomeImageHelper";
	public static final String DESC_FILE_KEY = "file_welcome_images_key";
	public static final String TEMP_SUFFIX = ".temp";

	/**
	 * The directory named welcome is resolved once at class load; getDir creates it when absent.
	 */
	private static final File DIR = App.getAppContext().getDir("welcome", Context.MODE_PRIVATE);

	/**
	 * A single thread runs updates one after another, so two updates never download or delete at
	 * the same time.
	 */
	private static ExecutorService executors = Executors.newSingleThreadExecutor();

	private WelcomeImageHelper() {
		if (DIR == null) {
			return;
		}
		if (!DIR.exists()) {
			DIR.mkdirs();
		}
	}

	/**
	 * 下载启动图
	 * 
	 * @param imageUrls
	 */
	public static void updateWelcomeImages(final List<String> imageUrls) {
		executors.submit(new Runnable() {
			CountDownLatch latch;

			@SuppressWarnings("TryFinallyCanBeTryWithResources")
			@Override
			public void run() {
				// The list is stored before any download, so getWelcomeImages can see the new
				// order while files are still missing; it skips those files.
				EnvironmentsProvider.insertGlobalSetting(DESC_FILE_KEY, imageUrls);

				if (imageUrls == null || imageUrls.size() == 0) {
					clearOldWelcomeImages();
					return;
				}
				// 下载最新的启动图片
				for (String imageUrl : imageUrls) {
					// A URL whose MD5-named file already exists is not fetched again.
					if (checkCacheValid(imageUrl)) {
						continue;
					}
					InputStream inputStream = null;
					FileOutputStream outputStream = null;
					try {
						// Data goes to the .temp file and is renamed to the MD5 name only after
						// the copy loop ends; a failed download leaves only the .temp file, which
						// clearInvalidPic later deletes.
						File file = new File(getTempFile(imageUrl));
						if (file != null && !file.exists()) {
							file.createNewFile();
						}
						inputStream = XulWorker.loadData(imageUrl);
						// A null stream skips this URL, and the finally block still runs.
						if (inputStream == null) {
							continue;
						}
						outputStream = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, len);
						}

						if (file != null && file.exists()) {
							FileUtil.renameFile(file, getFile(imageUrl).getName());
						}
					} catch (Exception e) {
						XulLog.e(TAG, e.getLocalizedMessage());
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// 清除无效缓存
				downloadPicFinished(imageUrls);
			}
		});
	}

	private static void downloadPicFinished(List<String> imageUrls) {
		clearInvalidPic(imageUrls);
	}

	/**
	 * 清除无效的缓存
	 *
	 * @param imageUrls
	 */
	private static void clearInvalidPic(List<String> imageUrls) {
		// Deletes every entry in DIR whose name is not the MD5 of a current URL. Example: URLs a
		// and b with files md5(a), md5(c) and md5(b).temp leave only md5(a).
		List<String> paths = new ArrayList<String>();
		for (String url : imageUrls) {
			File file = getFile(url);
			paths.add(file.getName());
		}

		String[] listFiles = DIR.list();
		Set<String> all = new HashSet<String>();
		all.addAll(Arrays.asList(listFiles));
		Set<String> valids = new HashSet<String>();
		valids.addAll(paths);
		all.removeAll(valids);
		for (String file : all) {
			FileUtil.delete(new File(DIR, file));
		}
	}

	/**
	 * 获取欢迎页图片显示顺序
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<File> getWelcomeImages() {
		List<File> result = new ArrayList<>();
		// Files come back in the stored URL order, and URLs with no cached file are skipped; an
		// empty URL list or an empty directory gives an empty list.
		List<String> imageUrls = (List<String>) EnvironmentsLoader.getEnvironment(DESC_FILE_KEY);
		File[] files = DIR.listFiles();
		if (imageUrls == null || imageUrls.size() == 0 || files == null || files.length == 0) {
			return result;
		}

		for (String url : imageUrls) {
			File file = getFile(url);
			if (file == null || !file.exists()) {
				continue;
			}
			result.add(file);
		}
		return result;
	}

	/**
	 * 检查缓存有效性
	 * 
	 * @param imageUrl
	 * @return
	 */
	private static boolean checkCacheValid(String imageUrl) {
		File file = getFile(imageUrl);
		return file != null && file.exists();
	}

	private static File getFile(String imageUrl) {
		String md5 = XulUtils.calMD5(imageUrl);
		File file = new File(DIR, md5);
		return file;
	}

	/**
	 * 获取欢迎页图片临时文件路径
	 *
	 * @param imageUrl
	 * @return
	 */
	private static String getTempFile(String imageUrl) {
		String md5 = XulUtils.calMD5(imageUrl) + TEMP_SUFFIX;
		File file = new File(DIR, md5);
		return file.getAbsolutePath();
	}

	/**
	 * 清理缓存
	 */
	private static void clearOldWelcomeImages() {
		File[] files = DIR.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (File file : files) {
			FileUtil.delete(file);
		}
	}

	/**
	 * 禁止欢迎页显示。通过删除相关配置的方式
	 */
	public static void disableWelcomeImages() {
		// Only the stored setting is removed; the cached files are not deleted here.
		EnvironmentsProvider.removeGlobalConfig(DESC_FILE_KEY);
	}
}
