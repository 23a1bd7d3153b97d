/*
 * Contract for a capped store of compressed log lines. Lines go in one at a time and come out
 * together as one stream with a flag telling whether any line mentions an ANR. The store can also
 * be cleared, copied, or asked whether a line would overflow it.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayOutputStream;

public abstract class BufferBase {
    protected int bufferSize;
    /**
     * Both implementations format each restored line with this pattern, so every line ends with a
     * newline.
     */
    protected static final String RETURN_STR = "%s\n";

    public BufferBase(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * 把一条字符串存入buffer中
     *
     * @param s
     * @return
     */
    public abstract boolean addAndZip(String s);

    /**
     * 把buffer中的数据还原字符串
     *
     * @return
     */
    public abstract Pair<ByteArrayOutputStream, Boolean> unzip();


    /**
     * 清空buffer
     */
    public abstract void reset();

    /**
     * 拷贝
     */
    public abstract BufferBase copy();

    /**
     * 判断字符串添加进去buffer是否会超过最大缓存空间
     *
     * @param preAddStr
     * @return
     */
    public abstract boolean isOver(String preAddStr);

    /**
     * 检查Anr
     *
     * @return
     */
    public boolean checkAnr(String dataStr) {
        if (TextUtils.isEmpty(dataStr)) {
            return false;
        }
        // Lowercasing makes the match ignore case, and a hit at any position counts, so longer
        // words containing these letters also count.
        dataStr = dataStr.toLowerCase();
        int pos = dataStr.indexOf("anr");
        boolean isContain = pos > -1;
        return isContain;
    }
}
