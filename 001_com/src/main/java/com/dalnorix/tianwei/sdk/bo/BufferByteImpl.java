/*
 * Keeps compressed log lines back to back in one fixed-capacity byte array, and bufferIndexList
 * holds each entry's length in insertion order, so running sums give the offsets. addAndZip
 * compresses a line and appends it, first calling tryRelease to drop the oldest entries and shift
 * the rest to the front when space is short. unzip walks the lengths to rebuild one
 * newline-separated stream and empties the list. copy returns a snapshot whose canChange stays
 * false, so addAndZip and reset do nothing on it.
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

public class BufferByteImpl extends BufferBase {
    private int currentBufferSize;//buffer的当前大小
    private List<Integer> bufferIndexList;//压缩数据的长度，当能确定每次插入时的压缩数据长度，标注到list中，方便解压
    private byte[] buffer;//全部的压缩数据
    private Object lockObject = new Object();
    private int deleteSize;//超过最大缓冲区后，每次删除大小

    private boolean canChange = false;


    public BufferByteImpl(int bufferSize) {
        super(bufferSize);
        // Integer division: a capacity of 1000 gives 100, while any capacity under 10 gives 0.
        deleteSize = (bufferSize / 10) * 1;//每次至少删除10%
        buffer = new byte[bufferSize];
        bufferIndexList = new ArrayList<>(1000);
        canChange = true;
    }

    /**
     * Snapshot constructor: canChange and currentBufferSize keep their defaults (false and 0), and
     * copy passes the array's length as the capacity.
     */
    public BufferByteImpl(int bufferSize, byte[] buffer, List<Integer> bufferIndexList) {
        super(bufferSize);
        this.buffer = buffer;
        this.bufferIndexList = bufferIndexList;
        this.bufferSize = bufferSize;
    }

    @Override
    public boolean addAndZip(String s) {
        synchronized (lockObject) {
            if (!canChange || TextUtils.isEmpty(s)) {
                return false;
            }

            byte[] arr = ZipTools.zip2Bytes(s);
            // An entry longer than the whole capacity can never fit and is refused, which also
            // means tryRelease can always free enough room.
            if (arr == null || arr.length > bufferSize) {
                return false;
            }
            // Must run before the copy, because it may drop entries and move the remaining bytes,
            // which lowers currentBufferSize.
            tryRelease(arr.length);
            System.arraycopy(arr, 0, buffer, currentBufferSize, arr.length);
            currentBufferSize += arr.length;

            //保存当前buffer的长度
            bufferIndexList.add(arr.length);
            return true;
        }
    }


    @Override
    public Pair<ByteArrayOutputStream, Boolean> unzip() {
        synchronized (lockObject) {
            boolean haveAnr = false;
            Pair<ByteArrayOutputStream, Boolean> retStreamPair = new Pair<>(null, false);
            // When nothing is stored, the stream in the pair is null, not an empty stream.
            if (bufferIndexList.size() == 0) {
                return retStreamPair;
            }

            int index = 0;
            Iterator<Integer> iterator = bufferIndexList.iterator();
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

            try {
                while (iterator.hasNext()) {
                    // Length of one entry; inside this loop it shadows the capacity field.
                    int bufferSize = iterator.next();
                    if (bufferSize > 0) {
                        byte[] buffTemp = new byte[bufferSize];//每条字符串压缩后的缓存
                        System.arraycopy(buffer, index, buffTemp, 0, buffTemp.length);
                        String data = ZipTools.unzip2String(buffTemp);

                        if (!TextUtils.isEmpty(data)) {
                            data = String.format(RETURN_STR, data);
                            resultStream.write(data.getBytes());
                            if (!haveAnr && checkAnr(data)) {
                                haveAnr = true;
                            }
                        }
                    }
                    // The offset advances and the length is removed even when an entry
                    // decompresses to nothing; if anything throws, the unread lengths stay in the
                    // list and the stream keeps the lines already written.
                    index += bufferSize;
                    iterator.remove();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    resultStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            retStreamPair = new Pair<>(resultStream, haveAnr);
            return retStreamPair;
        }
    }

    @Override
    public void reset() {
        synchronized (lockObject) {
            if (canChange) {
                currentBufferSize = 0;
                bufferIndexList.clear();
            }
        }
    }

    @Override
    public BufferBase copy() {
        synchronized (lockObject) {
            List<Integer> indexList = new ArrayList<>();
            indexList.addAll(bufferIndexList);

            byte[] bufferTemp = new byte[currentBufferSize];
            System.arraycopy(buffer, 0, bufferTemp, 0, currentBufferSize);

            return new BufferByteImpl(currentBufferSize, bufferTemp, indexList);
        }
    }

    /**
     * 插入前空间不足时，删除最早的日志
     */
    private void tryRelease(int addBufferLen) {
        synchronized (lockObject) {
            // Example: capacity 1000, deleteSize 100, 950 bytes used, oldest lengths 60 and 80,
            // adding 120. The loop removes 60 (60 < 100), then 80, and stops at 140 because 140 >=
            // 100 and 950 - 140 + 120 = 930 fits, leaving 810 bytes.
            if ((currentBufferSize + addBufferLen) > bufferSize) {
                int deleteCount = 0;
                Iterator<Integer> idxIt = bufferIndexList.iterator();
                while ((deleteCount < deleteSize
                        || (currentBufferSize - deleteCount + addBufferLen) > bufferSize)
                        && idxIt.hasNext()) {
                    deleteCount += idxIt.next();
                    idxIt.remove();
                }
                currentBufferSize -= deleteCount;

                byte[] oldBuffer = buffer;
                buffer = new byte[bufferSize];
                // The kept entries begin right after the deleted bytes, so they move to offset 0
                // of a fresh array.
                System.arraycopy(oldBuffer, deleteCount, buffer, 0, currentBufferSize);
            }
        }
    }

    @Override
    public boolean isOver(String preAddStr) {
        if (TextUtils.isEmpty(preAddStr)) {
            return false;
        } else {
            // Compares the uncompressed byte length in the default charset, not the compressed
            // size.
            if ((currentBufferSize + preAddStr.getBytes().length) > bufferSize) {
                return true;
            } else {
                return false;
            }
        }
    }
}
