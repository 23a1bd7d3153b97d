/*
 * Holds one video's cache file, shared by a download thread and readers. If VideoCacheHelper
 * already has a valid file for the id, that file is used and no writer is opened. Otherwise a temp
 * file is opened read-write and filled through append(). complete(true) finishes the download,
 * closes both handles and switches file to the final file, while complete(false) closes the writer
 * and deletes the file. Readers open a read handle lazily and release it with tryClose().
 * Handle-touching methods synchronize on the instance.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import com.dalnorix.evs.schedulingcontrol.content.debug.MediaProxyAndDownloadMonitor;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileCache {
    /**
     * This is reassigned after a successful completion. It becomes null if the final file cannot
     * be found, and reads then fail or report 0.
     */
    public File file;
    private final String videoId;
    private RandomAccessFile readFile;
    private RandomAccessFile writeFile;
    /**
     * The expected total size, set by the downloader after its size checks. It stays 0 until then,
     * and valid() treats 0 as invalid.
     */
    private long fileLength;
    private static final String TAG = "FileCache";
    private boolean cacheError = false;

    /**
     * When the id is already valid, writeFile stays null, so isCompleted() is true from the start
     * and append() throws.
     */
    public FileCache(String videoId) throws IOException {
        this.videoId = videoId;
        boolean checkValidById = VideoCacheHelper.INSTANCE.checkValidById(this.videoId);
        file = checkValidById ? VideoCacheHelper.INSTANCE.getFile(videoId) : VideoCacheHelper.INSTANCE.getVideoTempFile(videoId);
        writeFile = checkValidById ? null : new RandomAccessFile(file, "rw");
    }

    public void setFileLength(long length) {
        this.fileLength = length;
    }

    public synchronized long availableOfWriteFile() throws IOException {
        return writeFile != null ? writeFile.length() : 0;
    }

    /**
     * Seeking to the current length keeps every write at the end, even after the file was
     * truncated through another handle, as the downloader's clearFile does.
     */
    public synchronized void append(byte[] buffer, int length) throws IOException {
        if (isCompleted()) {
            throw new IOException("Error append cache: cache file " + file + " is completed!");
        }
        writeFile.seek(availableOfWriteFile());
        writeFile.write(buffer, 0, length);
    }

    /**
     * A second call, or a call on an already valid cache, does nothing. A failed rename throws
     * before any handle is closed.
     */
    public synchronized void complete(boolean success) throws IOException {
        if (!isCompleted()) {
            if (success) {
                boolean success1 = VideoCacheHelper.INSTANCE.onDownloadFinished(file);
                if (!success1) {
                    throw new IOException("Error renaming file " + file);
                }
                onWriteFileFinished();
            } else {
                onWriteError();
            }
        }
    }

    /**
     * The read handle is closed too, so the next read() reopens it on the final file.
     */
    private void onWriteFileFinished() {
        if (writeFile != null) {
            try {
                writeFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeFile = null;
        }
        if (readFile != null) {
            try {
                readFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            readFile = null;
        }
        file = VideoCacheHelper.INSTANCE.getFile(videoId);
        if (file == null) {
            onCacheError();
        }
    }

    /**
     * Only the write handle is closed here. A read handle that is still open is left to
     * tryClose().
     */
    private void onWriteError() {
        if (writeFile != null) {
            try {
                writeFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeFile = null;
        }
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Example: a cache built for an id that was already valid points at a non-temp file, so this
     * returns true.
     */
    public synchronized boolean isCompleted() {
        return !VideoCacheHelper.isTempFile(file) || writeFile == null;
    }

    /**
     * getContentLength() reports 0 unless a nonzero length was set and no error was flagged.
     */
    public synchronized boolean valid() {
        return fileLength != 0 && !isCacheError();
    }

    public String getVideoId() {
        return videoId;
    }

    public long getContentLength() {
        return valid() ? fileLength : 0;
    }

    public void onCacheError() {
        cacheError = true;
    }

    public boolean isCacheError() {
        return cacheError;
    }

    public synchronized long availableOfReadFile() throws IOException {
        if (file == null) {
            return 0;
        }
        if (readFile == null) {
            readFile = new RandomAccessFile(file, "r");
        }
        return readFile.length();
    }

    /**
     * The first call after open or tryClose() creates the handle and reports a read start. Every
     * call reports its offset. The return may be shorter than count, or -1 at end of file.
     */
    public synchronized int read(long offset, byte[] buffer, int offsetInBuffer, int count) throws IOException {
        if (file == null) {
            throw new IOException("内部错误");
        }
        if (readFile == null) {
            readFile = new RandomAccessFile(file, "r");
            MediaProxyAndDownloadMonitor.onReadStart(videoId, offset);
        }
        MediaProxyAndDownloadMonitor.onReadCacheFile(videoId, offset);
        readFile.seek(offset);
        return readFile.read(buffer, offsetInBuffer, count);
    }

    /**
     * The read end is reported even when no handle is open. A later read() reopens the handle and
     * reports a new start.
     */
    public synchronized void tryClose() throws IOException {
        XulLog.d(TAG, "close read file");
        MediaProxyAndDownloadMonitor.onReadEnd(videoId);
        if (readFile != null) {
            readFile.close();
            readFile = null;
        }
    }
}
