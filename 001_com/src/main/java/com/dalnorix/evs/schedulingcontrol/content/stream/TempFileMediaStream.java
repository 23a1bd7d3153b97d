/*
 * Streams a file that is still downloading, starting at byte offset range, by reading from the
 * FileCache registered for fileKey. The constructor fails unless the cache exists and already
 * holds enough data past range. Each read waits in 100 ms steps until the cache has data past the
 * requested position or reports completion. readCount moves the read position forward after each
 * read.
 */
package com.dalnorix.evs.schedulingcontrol.content.stream;

import com.dalnorix.evs.schedulingcontrol.content.helper.FileCache;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;

import java.io.IOException;
import java.io.InterruptedIOException;

@Deprecated
public class TempFileMediaStream extends MediaStream {
    public static final String TAG = "TempFileMediaStream";
    private FileCache fileCache;
    private long readCount;
    private long range;

    public TempFileMediaStream(String fileKey, long range) throws IOException {
        fileCache = VideoCacheHelper.INSTANCE.getDownloadingCache(fileKey);
        this.range = range;
        if (fileCache == null) {
            throw new IOException("不支持边下边播");
        }
        // Rejects a start offset within 20480 bytes of the readable end, e.g. 100000 available
        // allows range up to 79520.
        if (range > fileCache.availableOfReadFile() - 20480L) {
            throw new IOException("文件缓存的大小不够");
        }
    }


    @Override
    public long contentLength() {
        // Bytes left from the start offset: total 1000000 with range 200000 gives 800000.
        return fileCache == null ? 0 : fileCache.getContentLength() - range;
    }

    @Override
    public long rangeContentLength() {
        return fileCache == null ? 0 : fileCache.getContentLength();
    }

    @Override
    public int read() throws IOException {
        return 0;
    }

    @Override public int read(byte[] buffer) throws IOException {
        return 0;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (fileCache == null) throw new IOException();
        // Absolute file position is the start offset plus bytes already returned; -1 leaves
        // readCount unchanged.
        int len = read(readCount + range, buffer, byteOffset, byteCount);
        if (len != -1) {
            readCount += len;
        }
        return len;
    }

    @Override public long skip(long byteCount) throws IOException {
        return 0;
    }

    @Override public int available() throws IOException {
        return (int) fileCache.availableOfReadFile();
    }

    @Override
    public void close() throws IOException {
        if (fileCache != null) {
            fileCache.tryClose();
            // Nulling the cache makes later reads throw and a repeated close do nothing.
            fileCache = null;
        }
    }

    @Override public boolean markSupported() {
        return false;
    }

    @Override public void mark(int readLimit) {

    }

    /**
     * The range parameter hides the field and is the absolute position.
     */
    private int read(final long range, byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (fileCache == null) throw new IOException("内部错误");
        // Waits until the data up to position plus byteCount is readable, unless the download is
        // complete.
        while (!fileCache.isCompleted() && fileCache.availableOfReadFile() < byteCount + range) {
            // 数据不够
            waitForSourceData();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            if (fileCache.isCacheError()) {
                throw new IOException("缓存错误");
            }
        }
        return fileCache.read(range, buffer, byteOffset, byteCount);
    }

    private void waitForSourceData() {
        synchronized (this) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the read loop can see it and throw
                // InterruptedIOException.
                Thread.currentThread().interrupt();
            }
        }
    }
}
