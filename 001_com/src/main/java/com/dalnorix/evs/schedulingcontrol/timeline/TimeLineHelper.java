/*
 * Static helpers that filter and measure task queues by each node's start_time and end_time,
 * parsed as milliseconds with -1 when unparseable. A task is valid when its start is before its
 * end and its end is after the current XulTime clock. The two cleaning methods remove tasks in
 * place through the queue's iterator, while acquireSpecificTimeTask builds a new queue and leaves
 * the input unchanged.
 */
package com.dalnorix.evs.schedulingcontrol.timeline;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;

public class TimeLineHelper {
    private static final String TAG = "TimeLineHelper";
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * 清理过期的任务，当任务的时间已不正确就清除
     */
    public static void cleanUpExpiredTask(Deque<Task> task) {
        if (task.isEmpty()) {
            return;
        }
        Iterator<Task> tempIterator = task.iterator();
        while (tempIterator.hasNext()) {
            Task next = tempIterator.next();
            if (!checkTaskAvailability(next.dataNode)) {
                tempIterator.remove();
            }
        }
    }

    /**
     * 清理掉开始时间早于基准节点开始时间的数据
     */
    public static void cleanUpTaskByTime(XulDataNode baseNode, Deque<Task> task) {
        if (task.isEmpty()) {
            return;
        }
        // An unparseable base start becomes -1, so in that case no task with a non-negative start
        // is removed.
        long baseStartTime = XulUtils.tryParseLong(baseNode.getAttributeValue("start_time"), -1);

        Iterator<Task> tempIterator = task.iterator();
        while (tempIterator.hasNext()) {
            Task next = tempIterator.next();
            long nextStartTime = XulUtils.tryParseLong(next.dataNode.getAttributeValue("start_time"), -1);
            if (nextStartTime < baseStartTime) {
                tempIterator.remove();
            }
        }
    }

    /**
     * 检查任务是否有效：开始时间需早于结束时间，且结束时间需晚于当前时间
     */
    public static boolean checkTaskAvailability(XulDataNode dataNode) {
        boolean per = true;
        long startTime = XulUtils.tryParseLong(dataNode.getAttributeValue("start_time"), -1);
        long endTime = XulUtils.tryParseLong(dataNode.getAttributeValue("end_time"), -1);
        long currentTimeMillis = XulTime.currentTimeMillis();
        // Missing values fall out through the -1 default: with no end_time, endTime is -1, which
        // is never after now, so the task is invalid. A missing start_time alone still passes when
        // the end lies ahead.
        if (!(startTime < endTime && endTime > currentTimeMillis)) {
            per = false;
            XulLog.e(TAG, "task invalid");
        }
        return per;
    }

    /**
     * 按顺序获取Timeline中有效的任务，直到累计时长达到指定时间
     *
     * @param peekTime 指定时间
     */
    public static Deque<Task> acquireSpecificTimeTask(long peekTime, Deque<Task> timeLine) {
        // The zone is reset on every call so the debug timestamps below follow XulTime's zone; the
        // formatter is used only for that log line.
        format.setTimeZone(XulTime.getTimeZone());
        long amountTime = 0;
        Deque<Task> tasks = new ArrayDeque<>();
        for (Task task : timeLine) {
            long startTime = XulUtils.tryParseLong(task.dataNode.getAttributeValue("start_time"), -1);
            long endTime = XulUtils.tryParseLong(task.dataNode.getAttributeValue("end_time"), -1);
            long currentTimeMillis = XulTime.currentTimeMillis();
            XulLog.d(TAG, "startTime = " + format.format(new Date(startTime)) + " endTime = " + format.format(new Date(endTime)) + " currentTimeMillis = " + format.format(new Date(currentTimeMillis)));
            if (!checkTaskAvailability(task.dataNode)) {
                continue;
            }
            long mid;
            // Only the first counted task is clipped to the present. A task running from 09:30 to
            // 10:30, checked at 10:00, adds 30 minutes; later tasks add their full length, and
            // gaps between tasks are not counted.
            if (amountTime == 0) {
                if (startTime < currentTimeMillis) {
                    mid = endTime - currentTimeMillis;
                } else {
                    mid = endTime - startTime;
                }
            } else {
                mid = endTime - startTime;
            }
            amountTime += mid;
            tasks.offer(task);
            // The task that reaches the target is still included. With a two-hour target, 30
            // minutes plus a following 90-minute task makes 120 minutes, so both tasks are
            // returned.
            if (amountTime >= peekTime) {
                break;
            }
        }
        return tasks;
    }
}
