/*
 * Static helpers for device diagnostics: boot time, RAM and external storage totals, and raw text
 * dumps of top output and /proc/meminfo. Memory and storage figures come back as human-readable
 * strings from Formatter, not as numbers. The two dump methods return whatever text was read
 * before any failure, possibly an empty string.
 */
package com.dalnorix.plugin.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;

import com.dalnorix.evs.App;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemUtil {
    /**
     * 获取开机时间
     */
    public static final long getBootTime() {
        // Boot time is the wall clock minus the time elapsed since boot; with now at 1,000,000 ms
        // and 400,000 ms elapsed, the result is 600,000.
        long ut = SystemClock.elapsedRealtime();
        return (XulTime.currentTimeMillis() - ut);
    }

    /**
     * 获取系统总内存
     */
    public static String getSystemTotalMemorySize() {
        // Both memory methods query the app context's ActivityManager and differ only in whether
        // they read totalMem or availMem.
        ActivityManager mActivityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        long totalMemorySize = mi.totalMem;
        String avilMemoryRAM = Formatter.formatFileSize(App.getAppContext(), totalMemorySize);
        return avilMemoryRAM;
    }

    /**
     * 获取系统当前可用内存
     */
    public static String getSystemAvaialbeMemorySize() {
        ActivityManager mActivityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem;
        String avilMemoryRAM = Formatter.formatFileSize(App.getAppContext(), availableMegs);
        return avilMemoryRAM;
    }

    /***
     * 获得SD卡总大小
     */
    public static String getSDTotalSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both factors are long, so the product does not overflow; for example, 4096 × 1,000,000 =
        // 4,096,000,000 bytes exceeds int range.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        String avilROM = Formatter.formatFileSize(App.getAppContext(), blockSize * totalBlocks);
        return avilROM;
    }

    /***
     * 获得sd卡剩余容量，即可用大小
     */
    public static String getSDAvailableSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // Uses available blocks rather than free blocks, so the figure is what the app itself can
        // use.
        long availableBlocks = stat.getAvailableBlocks();
        String avilROM = Formatter.formatFileSize(App.getAppContext(), blockSize * availableBlocks);
        return avilROM;
    }

    /**
     * [获取CPU信息]
     *
     * @return String
     */
    public static String getCpuIno() {
        StringBuilder cpuInfo = new StringBuilder("");
        InputStream is = null;
        try {
            String cmd = "top -n 1 -d 1 -m 30 -t";

            // Runs top once as a child process and reads its standard output verbatim until end of
            // stream.
            Process ps = Runtime.getRuntime().exec(cmd);
            if (ps != null) {
                is = ps.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line gets its newline back, and a single carriage return marks the end
                    // of the dump.
                    cpuInfo.append(line).append("\n");
                }
                cpuInfo.append("\r");
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuInfo.toString();
    }

    /**
     * [获取内存信息]
     *
     * @return String
     */
    public static String getMemoryInfo() {
        StringBuilder memInfo = new StringBuilder("");
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            String Path = "/proc/meminfo";

            fileReader = new FileReader(Path);
            // Reads the kernel's meminfo file with an 8192-character buffer, one line at a time.
            bufferedReader = new BufferedReader(fileReader, 8192);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                memInfo.append(line).append("\n");
            }
            // Terminated the same way as the CPU dump, with a trailing carriage return after the
            // last newline.
            memInfo.append("\r");
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return memInfo.toString();
    }
}
