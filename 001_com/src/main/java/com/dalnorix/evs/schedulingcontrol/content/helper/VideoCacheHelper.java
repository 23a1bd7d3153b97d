/*
 * Keeps downloaded videos in a disk cache directory. Each file is named by its upper-cased
 * resource id, and a download writes to a `.temp` sibling that `onDownloadFinished` renames into
 * place. Before a download, `checkFileSpaceBlocking` deletes files with the oldest access time,
 * taken from `ResourceAccessWatcher`, until both `DIR_SIZE_LIMIT` and free space allow the new
 * size. A daemon thread, started by the static initializer, also deletes files unused for over a
 * day once the directory reaches its limit. `setSizeControlPara` resets the limits from a share of
 * total storage.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Video 片源缓存助手
 */
public enum VideoCacheHelper {
	INSTANCE;

	public static final String TAG = "VideoCacheHelper";
	public static final boolean Debug = true;
	public static final int KB = 1024;
	public static final int MB = KB * KB;
	/**
	 * 1024³ = 1,073,741,824, which still fits in an int.
	 */
	public static final int GB = MB * KB;

	/**
	 * Used only by the collector thread's log line.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	private static final String VIDEO_CACHE_NAME = "video_cache";
	private static final String TEMP_SUFFIX = ".temp";
	public static final File VIDEO_CACHE = XulSystemUtil.getDiskCacheDir(App.getAppContext(), VIDEO_CACHE_NAME);

	/**
	 * Defaults to 1 GB. It is replaced by `setSizeControlPara` and read by the collector thread
	 * and by `checkFileSpaceBlocking`.
	 */
	public static long DIR_SIZE_LIMIT = GB;

	/**
	 * Defaults to 1 GB and is replaced together with the directory limit.
	 */
	public static long SINGLE_FILE_MAX_SIZE = GB;

	private static final long OUT_OF_DATE_MILLIS = TimeUnit.DAYS.toMillis(7);

	VideoCacheHelper() {
	}

	static {
		XulLog.d(TAG, VIDEO_CACHE_NAME + ": " + VIDEO_CACHE.getAbsolutePath());
		// Runs on the first use of the class, so there is one collector per process.
		INSTANCE.startVideoGc();
	}

	// 开启一个守护线程，扫描是否有超过1天未被使用的片源，且当前占用磁盘空间大于最大限制的，若有，则删除这些片源

	private void startVideoGc(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				XulLog.d(TAG, "start run video gc.");
				// The thread sleeps before each scan, so the first scan comes 30 minutes after
				// start. An interrupt is only printed and the loop goes on.
				for (;;) {
					try {
						// 30分钟间隔 循环遍历
						Thread.sleep(30*60*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					List<File> videoFiles = getSortedVideoFiles();
					List<File> outOfDataFile = filterOutOfDateFile(videoFiles);
					if (outOfDataFile.isEmpty()) {
						XulLog.d(TAG, "out of date file(s) not found.");
						continue;
					}
					// Deletion needs both stale files and a directory at or over the limit. Then
					// every stale file goes, not just enough to get under. With a 1 GB limit, a
					// 1.2 GB directory and three stale files, all three are deleted.
					if (getVideoCacheDirSize() < DIR_SIZE_LIMIT) {
						XulLog.d(TAG, "剩余空间充足  不予删除文件。");
						continue;
					}
					for (File file : outOfDataFile) {
						XulLog.d(TAG, "delete file " + file.getAbsolutePath());
						FileUtil.delete(file);
					}
				}
			}

			// 筛选超过一天没有被使用的文件
			private List<File> filterOutOfDateFile(List<File> files) {
				List<File> out = new ArrayList<File>();
				long currentTimeMillis = XulTime.currentTimeMillis();
				for(File file : files){
					String fileName = file.getName();
					long videoLastAccessTime = ResourceAccessWatcher.INSTANCE
							.getVideoLastAccessTime(fileName.toLowerCase());
					// A file with no recorded access reads as time 0, so it always counts as
					// stale.
					if (currentTimeMillis - videoLastAccessTime > TimeUnit.DAYS.toMillis(1)) {
						XulLog.d(TAG, "最后访问时间：" + formatter.format(new Date(videoLastAccessTime)) +
							"\n" + file.getAbsolutePath());
						out.add(file);
					}
				}
				return out;
			}
		}, "Evs Video File collector");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Upper-casing maps ids that differ only in case to one file. A null or empty id gives "",
	 * which `checkValidByFileName` rejects.
	 */
	private String convert2FileName(String resourceId) {
		if (StringUtils.isNotEmpty(resourceId)) {
			return resourceId.toUpperCase();
		}
		return "";
	}

	/**
	 * 检查当前视频文件是否存在并且可用
	 * @param resourceId 资源id
	 * @return true -> 片源文件可用 false -> 片源文件不存在或不可用
	 */
	public boolean checkValidById(String resourceId) {
		String resourceFileName = convert2FileName(resourceId);
		return checkValidByFileName(resourceFileName);
	}

	/**
	 * 检查当前视频文件是否存在并且可用
	 * @param fileName 资源文件名
	 * @return true -> 片源文件可用 false -> 片源文件不存在或不可用
	 */
	public boolean checkValidByFileName(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			File file = new File(VIDEO_CACHE, fileName);
			if (!file.exists()) {
				return false;
			}
			try {
				RandomAccessFile accessFile = new RandomAccessFile(file, "r");
				try {
					// Files under 512 bytes count as unusable, for example a 300-byte leftover. An
					// exception while opening or measuring is printed and the file is still
					// reported valid.
					if(accessFile.length() < 512){
						return false;
					}
				} finally {
					accessFile.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public File getFile(String resourceId) {
		if (checkValidById(resourceId)) {
			String resourceFileName = convert2FileName(resourceId);
			if (StringUtils.isNotEmpty(resourceFileName)) {
				File file = new File(VIDEO_CACHE, resourceFileName);
				// Touching the file marks it as recently used on disk. `getFileWithoutMarkTime`
				// skips this step.
				updateFileLastModifiedTime(file);
				return file;
			}
		}
		return null;
	}

	//  调用此方法得到的文件，不更新时间戳
	public File getFileWithoutMarkTime(String videoId) {
		if (checkValidById(videoId)) {
			String resourceFileName = convert2FileName(videoId);
			if (StringUtils.isNotEmpty(resourceFileName)) {
				File file = new File(VIDEO_CACHE, resourceFileName);
				return file;
			}
		}
		return null;
	}

	/**
	 * 下载完成， 对文件命名
	 * @param tempVideoFile 下载过程中的暂存文件，后缀是temp
	 * @return true -> 文件命名成功或同名文件已存在 false -> 文件不存在或命名失败
	 */
	public boolean onDownloadFinished(File tempVideoFile) {
		// The loop body runs at most once, because every path ends in `break`. The result is true
		// when the temp file is null or gone, when a same-named file already exists (the temp file
		// is deleted), or when the rename succeeds. It is false only when the rename fails.
		boolean ret = true;
		while (tempVideoFile != null && tempVideoFile.exists()) {
			// `replace` strips every `.temp` occurrence, so "ABC.temp" becomes "ABC".
			String videoFileName = tempVideoFile.getName().replace(TEMP_SUFFIX, "");
			File videoFile = new File(VIDEO_CACHE, videoFileName);
			if (videoFile.exists()) {
				XulLog.d(TAG, "同名文件已经存在，不需要再次拷贝，返回成功");
				FileUtil.delete(tempVideoFile);
				break;
			} else {
				if (tempVideoFile.renameTo(videoFile) && videoFile.exists()) {
					XulLog.d(TAG, "文件命名成功 --->" + videoFile.getAbsolutePath());
					updateFileLastModifiedTime(videoFile);
					break;
				}
			}
			ret = false;
			break;
		}
		if (tempVideoFile == null || !tempVideoFile.exists() && ret && !new File(VIDEO_CACHE,
				tempVideoFile.getName().replace(TEMP_SUFFIX, "")).exists()) {
			// 暂存文件不存在
		}
		return ret;
	}

	/**
	 * 获取下载指定资源的临时文件, 不存在则创建
	 *
	 * @param resourceId 资源id
	 * @return 临时文件
	 */
	public File getVideoTempFile(String resourceId) {
		// Creates an empty temp file when none exists, so a download can write into it. It returns
		// null for an empty id or when creation throws.
		if (TextUtils.isEmpty(resourceId)) {
			return null;
		}
		String name = getVideoTempFileName(resourceId);
		File file = new File(VIDEO_CACHE, name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return file;
	}

	private String getVideoTempFileName(String resourceId) {
		String videoFileName = convert2FileName(resourceId);
		return videoFileName + TEMP_SUFFIX;
	}

	/**
	 * Sums regular file lengths, descending into directories recursively. A null file gives 0.
	 */
	public long getFileSize(File file) {
		long length = 0;
		if (file == null) {
			return length;
		}
		if (file.isDirectory()) {
			for (File singleFile : file.listFiles()) {
				length += getFileSize(singleFile);
			}
		} else if (file.isFile()) {
			length = file.length();
		}
		return length;
	}

	public long getVideoCacheDirSize() {
		return getFileSize(VIDEO_CACHE);
	}

	public static void preloadVideo(String id) {
		if (!TextUtils.isEmpty(id)) {
			// Empty ids are ignored.
			ScheduleContentDownloader.INSTANCE.addTask(id);
		}
	}

	/**
	 * 当前视频磁盘占用 + 指定大小 > 最大限制 或剩余空间不足时 删除历史文件。
	 * @param size 需要的 磁盘空间的大小
	 * @return true -> 空间充足 false -> 空间不足
	 */
	public boolean checkFileSpaceBlocking(long size) {
		// The list is sorted once, oldest access first, and each `deleteLruFile` call takes its
		// head. Phase one deletes while directory size plus `size` exceeds the limit. Phase two
		// then deletes until free space reaches `size`. Either phase returns false as soon as a
		// deletion is refused or the list runs out. Example: limit 1000 MB, directory 900 MB, size
		// 200 MB gives 1100 > 1000, so the oldest file (150 MB) is deleted; 950 fits, and free
		// space is checked next.
		List<File> allVideoFile = getSortedVideoFiles();
		do {
			// 目录占用超过限制时删除最久未使用的文件
			if (!(getVideoCacheDirSize() + size <= DIR_SIZE_LIMIT)) {
				if(!deleteLruFile(allVideoFile)){
					break;
				}
			} else {
				// 剩余空间不足时删除最久未使用的文件
				do {
					if (getAvailableSize() >= size) {
						return true;
					}
				} while (deleteLruFile(allVideoFile));
				return false;
			}
		} while (true);
		return false;
	}

	/**
	 * 删除 最久未使用的一个文件
	 * @param allVideoFile 片源文件
	 * @return 删除操作执行结果
	 */
	private boolean deleteLruFile(List<File> allVideoFile) {
		boolean ret = false;
		if (!allVideoFile.isEmpty()) {
			// The head leaves the list even when it is not deleted, so a refused file is not
			// retried.
			File file = allVideoFile.remove(0);
			String fileName = file.getName();
			long videoLastAccessTime =
					ResourceAccessWatcher.INSTANCE.getVideoLastAccessTime(fileName.toLowerCase());
			// 访问时间晚于当前时间说明文件正在被使用，不能删除
			if (videoLastAccessTime <= XulTime.currentTimeMillis()) {
				XulLog.w(TAG, "删除一个文件：" + file.getAbsolutePath());
				ret = FileUtil.delete(file);
			}
		}
		return ret;
	}

	// video目录下的所有非临时文件
	public List<File> getAllVideoFile() {
		// Lists everything in the directory except `.temp` files, so downloads in progress are
		// never counted or evicted here.
		File[] files = VIDEO_CACHE.listFiles();
		List<File> good = new ArrayList<File>();
		for (File file1 : files) {
			if (!file1.getAbsolutePath().endsWith(TEMP_SUFFIX)) {
				good.add(file1);
			}
		}
		return good;
	}

	// 获得按最后一次使用时间排序过的视频文件列表 递增
	private List<File> getSortedVideoFiles() {
		final List<File> allVideoFile = getAllVideoFile();
		if (allVideoFile.size() > 1) {
			Collections.sort(allVideoFile, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					String lName = lhs.getName();
					String rName = rhs.getName();
					long lAccess = ResourceAccessWatcher.INSTANCE
							.getVideoLastAccessTime(lName.toLowerCase());
					long rAccess = ResourceAccessWatcher.INSTANCE
							.getVideoLastAccessTime(rName.toLowerCase());
					// An explicit three-way compare, because subtracting two longs and casting to
					// int could overflow. Each comparison reads both timestamps from the cache.
					return lAccess < rAccess ? -1 : (rAccess == lAccess ? 0 : 1);
				}
			});
		}
		return allVideoFile;
	}

	public static long getAvailableSize() {
		StatFs stat = new StatFs(VIDEO_CACHE.getPath());
		// The long block getters exist from API 18. The older branch casts to long before
		// multiplying: 3,000,000 blocks × 4096 bytes = 12,288,000,000, which would overflow an
		// int.
		if (Build.VERSION.SDK_INT >= 18) {
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			return ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
		}
	}

	/**
	 * Grows the file by one byte and then truncates it back, so the file system records a write
	 * while content and length end unchanged. `synchronized` keeps two touches from interleaving.
	 */
	private synchronized void updateFileLastModifiedTime(File file) {
		try {
			RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
			long length = accessFile.length();
			accessFile.setLength(length + 1);
			accessFile.setLength(length);
			accessFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isTempFile(File file) {
		return file.getAbsolutePath().endsWith(TEMP_SUFFIX);
	}

	public void clearAllFiles() {
		// Temp files are skipped, so a download in progress keeps its file.
		List<File> allFiles = getAllVideoFile();
		for (File file : allFiles) {
			FileUtil.delete(file);
		}
	}

	public void deleteFile(String resourceId) {
		boolean valid = checkValidById(resourceId);
		if (valid) {
			File file = getFile(resourceId);
			if (file != null) {
				FileUtil.delete(file);
			}
		}
	}

	/**
	 * A cached video that fails to play is taken as broken: its file is deleted, so it is fetched
	 * again rather than played from the cache.
	 */
	public void onVideoPlayError(String resourceId) {
		// The timestamp is not touched, since the file is deleted right after.
		File file = getFileWithoutMarkTime(resourceId);
		if (file != null) {
			FileUtil.delete(file);
		}
	}

	/**
	 * The cache of the video being downloaded right now, for reading while it downloads; null when
	 * another video, or none, is downloading.
	 */
	public FileCache getDownloadingCache(String resourceId) {
		FileCache cache = StreamFileDownloader.INSTANCE.getRunningFileCache();
		// `resourceId` must equal the running cache's id exactly; it is not upper-cased here.
		return cache != null && cache.getVideoId().equals(resourceId) ? cache : null;
	}

	private void updateSizeLimit(long dirSizeLimit, long singleFileSizeLimit) {
		XulLog.d(TAG, "文件夹显示大小：" +  XulSystemUtil.formatSize(dirSizeLimit));
		XulLog.d(TAG, "单文件下载大小限制：" + XulSystemUtil.formatSize(singleFileSizeLimit));
		DIR_SIZE_LIMIT = dirSizeLimit;
		SINGLE_FILE_MAX_SIZE = singleFileSizeLimit;
	}

	/**
	 * `rate` must lie in 0–1 and the per-file limit must be at least 500 MB (524,288,000 bytes);
	 * invalid input keeps the old limits. The directory limit becomes total storage × rate, so 8
	 * GB at rate 0.25 gives 2 GB.
	 */
	public void setSizeControlPara(float rate, long singleFileSizeLimit) {
		XulLog.d(TAG, "rate = " + rate + "   singleFileSizeLimit = " + singleFileSizeLimit);
		// 目录占用空间的比例 必须是0 - 1之间
		if (rate < 0 || rate > 1) {
			return;
		}
		if (singleFileSizeLimit < 500 * MB) {
			XulLog.e(TAG, "单个文件大小限制小于500 MB" + "    取消设置。。。。");
			return;
		}
		long totalSize = FileUtil.getTotalSize(VIDEO_CACHE);
		XulLog.d(TAG, "total size is " + XulSystemUtil.formatSize(totalSize));
		long size = (long) (totalSize * rate);
		updateSizeLimit(size, singleFileSizeLimit);
	}
}
