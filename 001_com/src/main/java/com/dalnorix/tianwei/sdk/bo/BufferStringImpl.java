/*
 * Keeps each compressed log line as its own byte array in a list, and currentBufferSize holds the
 * sum of their lengths. addAndZip compresses a line after calling tryRelease, which drops the
 * oldest entries once the total would pass the capacity. unzip decompresses and removes every
 * entry, producing one newline-separated stream plus an ANR flag. copy returns an instance built
 * by the two-argument constructor, where canChange stays false, so addAndZip refuses new lines.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.utils.ZipTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BufferStringImpl extends BufferBase {
    private int currentBufferSize;//buffer的当前大小

    private List<byte[]> list;
    private Object lockObject = new Object();
    private int deleteSize;

    private boolean canChange = false;

    public BufferStringImpl(int bufferSize) {
        super(bufferSize);
        // Reserves room for 8000 entries up front, so the list rarely has to grow.
        list = new ArrayList<byte[]>(8000);//预分配容量,避免后期数据过多产生扩容
        deleteSize = (bufferSize / 10) * 1;//每次至少删除10%
        canChange = true;
    }

    public BufferStringImpl(int bufferSize, List<byte[]> list) {
        super(bufferSize);
        // canChange stays false and currentBufferSize stays 0 here, but reset still clears this
        // list because reset does not check canChange.
        this.list = list;
    }

    @Override
    public boolean addAndZip(String s) {
        synchronized (lockObject) {
            if (!canChange || TextUtils.isEmpty(s)) {
                return false;
            }
            byte[] arr = ZipTools.zip2Bytes(s);
            if (arr != null) {
                tryRelease(arr.length);
                list.add(arr);
                currentBufferSize += arr.length;
                return true;
            }
        }
        // Reached only when compression returned null, so nothing was stored.
        return false;
    }

    /**
     * 插入前空间不足时，删除最早的日志
     */
    private void tryRelease(int addBufferLen) {
        synchronized (lockObject) {
            // The new entry's length decides only whether release starts; the loop then stops once
            // at least deleteSize bytes are gone. For example, with capacity 1000, deleteSize 100
            // and entries 40, 50 and 30, all three are dropped, freeing 120 bytes.
            if ((currentBufferSize + addBufferLen) > bufferSize) {
                int deleteCount = 0;
                Iterator<byte[]> listIt = list.iterator();
                while (deleteCount < deleteSize && listIt.hasNext()) {
                    byte[] zipData = listIt.next();
                    // Null entries are removed but add nothing to the freed count.
                    if (zipData != null) {
                        deleteCount += zipData.length;
                    }
                    listIt.remove();
                }
                currentBufferSize -= deleteCount;
            }
        }
    }

    @Override
    public Pair<ByteArrayOutputStream, Boolean> unzip() {
        synchronized (lockObject) {
            // An empty buffer gives a null stream, not an empty one.
            if (list.size() == 0) {
                return new Pair<>(null, false);
            }

            boolean haveAnr = false;
            Iterator<byte[]> iterator = list.iterator();
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            String data = null;
            try {
                while (iterator.hasNext()) {
                    byte[] str = iterator.next();
                    if (str != null) {
                        data = ZipTools.unzip2String(str);
                        if (!TextUtils.isEmpty(data)) {
                            data = String.format(RETURN_STR, data);
                            if (!haveAnr && checkAnr(data)) {
                                haveAnr = true;
                            }

                            resultStream.write(data.getBytes());
                        }
                    }
                    // Each entry is removed after it is read, so a throw leaves only the unread
                    // entries in the list.
                    iterator.remove();
                }
                resultStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    resultStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return new Pair<>(resultStream, haveAnr);
        }
    }

    @Override
    public void reset() {
        synchronized (lockObject) {
            list.clear();
            currentBufferSize = 0;
        }
    }

    @Override
    public BufferBase copy() {
        synchronized (lockObject) {
            List<byte[]> tmpList = new ArrayList<>();
            // The new list shares the same byte arrays; nothing here writes into an entry after it
            // has been added.
            tmpList.addAll(list);
            return new BufferStringImpl(currentBufferSize, tmpList);
        }
    }

    @Override
    public boolean isOver(String preAddStr) {
        if (TextUtils.isEmpty(preAddStr)) {
            return false;
        } else {
            if ((currentBufferSize + preAddStr.getBytes().length) > bufferSize) {
                return true;
            } else {
                return false;
            }
        }
    }
}
