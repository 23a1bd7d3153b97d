/*
 * Shared scheduling behaviour for the mode string set by each subclass. All state lives in the
 * TimeLine singleton, so the short-lived mode objects can be thrown away after each call. Incoming
 * children become Tasks that are merged into the first priority timeline. Each task's start is
 * then posted as a delayed main-thread callback that marks the task sent and notifies the
 * listener. ControllerCenter's running node decides which task is skipped and which stop notices
 * are sent.
 */
package com.dalnorix.evs.schedulingcontrol.timeline.mode;

import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.evs.schedulingcontrol.timeline.DealEvent;
import com.dalnorix.evs.schedulingcontrol.timeline.PriorityTimeline;
import com.dalnorix.evs.schedulingcontrol.timeline.Task;
import com.dalnorix.evs.schedulingcontrol.timeline.TimeLine;
import com.dalnorix.evs.schedulingcontrol.timeline.TimeLineHelper;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseMode implements DealEvent {
    protected static final String TAG = "NormalMode";

    protected String mode;

    @Override
    public void arrangeEvent(XulDataNode eventNode) {
        XulDataNode child = eventNode.getFirstChild();
        Deque<Task> tempTask = new ArrayDeque<>();
        while (child != null) {
            int udid = XulUtils.tryParseInt(child.getAttributeValue("udid"), -1);
            // From here on each child carries its mode attribute, including the nodes later passed
            // to listeners and content management.
            child.setAttribute("arrange_film_mode", mode);
            tempTask.offer(new Task(child, udid));
            child = child.getNext();
        }
        TimeLineHelper.cleanUpExpiredTask(tempTask);
        // When every incoming task has already expired, the mode's current schedule is stopped and
        // cleared through purge instead of being merged.
        if (tempTask.isEmpty()) {
            XulLog.e(TAG, "get server arrange film data is empty");
            purge();
            return;
        }
        List<PriorityTimeline> timeLines = TimeLine.INSTANCE.getTimeLine(mode);
        if (timeLines == null) {
            timeLines = new ArrayList<>();
        }
        // Covers the first schedule for this mode, or a stored list that is empty: a new
        // priority-0 timeline takes all the tasks and the list is registered.
        if (timeLines.isEmpty()) {
            PriorityTimeline wrapper = new PriorityTimeline();
            wrapper.tasks.addAll(tempTask);
            timeLines.add(wrapper);
            TimeLine.INSTANCE.addTimeLine(mode, timeLines);
        } else {
            Deque<Task> tasks = timeLines.get(0).tasks;
            TimeLineHelper.cleanUpExpiredTask(tasks);
            if (tasks.isEmpty()) {
                tasks.addAll(tempTask);
            } else {
                // Matching uses taskId only. A matched old task is flagged exist and its send flag
                // is copied to the new task, so an already announced task stays marked sent.
                for (Task task : tasks) {
                    for (Task temp : tempTask) {
                        if (task.equals(temp)) {
                            task.exist = true;
                            temp.send = task.send;
                            XulLog.d(TAG, "在新数据中存在" + task.taskId);
                        }
                    }
                }
                // Old tasks missing from the new data are dropped. If such a task was already
                // announced and is the node now running for its type, the listener is told to stop
                // it.
                Iterator<Task> tempIterator = tasks.iterator();
                while (tempIterator.hasNext()) {
                    Task next = tempIterator.next();
                    if (!next.exist) {
                        XulLog.d(TAG, "新数据中不存在，需要删除的" + next.taskId);
                        tempIterator.remove();
                        if (next.send) {
                            XulLog.d(TAG, "新数据中不存在，且已经发送的数据需要停止" + next.taskId);
                            TimeLine.TimeEvent timeEvent = TimeLine.INSTANCE.getTimeEvent();
                            XulDataNode runningNode = ControllerCenter.INSTANCE.getRunningNodeByType(next.dataNode);
                            //正在显示的数据不在新数据中时，回调停止播放
                            if (timeEvent != null && isSameData(runningNode, next.dataNode)) {
                                timeEvent.failureNotice(next.dataNode);
                            }
                        }
                    }
                }
                Task tempHeadTask = tempTask.peek();
                // All remaining old tasks are removed as well, and the queue is rebuilt from the
                // new data only, so the exist flags set above are not read again.
                tasks.clear();
                XulDataNode runningNode = ControllerCenter.INSTANCE.getRunningNodeByType(tempHeadTask.dataNode);
                // When something is already running, new tasks that start before it are discarded;
                // the head task decides which type's running node is used.
                if (runningNode != null) {
                    TimeLineHelper.cleanUpTaskByTime(runningNode, tempTask);
                }
                tasks.addAll(tempTask);
                // Pending callbacks still point at the old tasks, so they are cancelled here;
                // receiveEvent reposts them for the new queue right after this.
                clearDelayMessage();
            }
        }
    }

    /**
     * True for the same object, or for two non-null nodes whose udid attributes are equal; exactly
     * one null means different.
     */
    private boolean isSameData(XulDataNode left, XulDataNode right) {
        if (left == right) {
            return true;
        } else if (left == null || right == null) {
            return false;
        } else {
            String udidLeft = left.getAttributeValue("udid");
            String udidRight = right.getAttributeValue("udid");
            return StringUtils.equals(udidLeft, udidRight);
        }
    }

    @Override
    public void sentDelayEvent() {
        List<PriorityTimeline> timeLines = TimeLine.INSTANCE.getTimeLine(mode);
        if (!isTimeLineEmpty()) {
            Map<String, Set<Runnable>> eventMap = TimeLine.INSTANCE.getEventMap();
            Set<Runnable> runnables = eventMap.get(mode);
            if (runnables == null) {
                runnables = new HashSet<>();
            }
            Deque<Task> tasks = timeLines.get(0).tasks;
            Task peek = tasks.peek();
            // The head task's node selects the running node, and the task with that udid is not
            // reposted. With nothing running the id is -1, which also skips tasks whose udid
            // failed to parse.
            XulDataNode runningNode = ControllerCenter.INSTANCE.getRunningNodeByType(peek.dataNode);
            int udid;
            if (runningNode == null) {
                udid = -1;
            } else {
                String id = runningNode.getAttributeValue("udid");
                udid = XulUtils.tryParseInt(id, -1);
            }
            for (Task task : tasks) {
                if (task.taskId == udid) {
                    XulLog.d(TAG, "task 为当前正在执行的，跳过");
                    continue;
                }
                long startTime = XulUtils.tryParseLong(task.dataNode.getAttributeValue("start_time"), -1);
                long currentTimeMillis = XulTime.currentTimeMillis();
                // A start of 10:05 checked at 10:00 gives a delay of 300000 ms. A task that has
                // already started gets a negative delay, so the Handler runs it as soon as
                // possible.
                long delayTime = startTime - currentTimeMillis;
                XulLog.d(TAG, "delayPost task ,delayTime" + delayTime);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper; send is set before the notice so that a later
                        // merge knows this task was announced.
                        task.send = true;
                        TimeLine.TimeEvent timeEvent = TimeLine.INSTANCE.getTimeEvent();
                        if (timeEvent != null) {
                            timeEvent.eventNotice(task.dataNode);
                        }
                    }
                };
                // Each runnable is kept so that clearDelayMessage and TimeLine.clearAll can cancel
                // it later.
                runnables.add(r);
                TimeLine.INSTANCE.getHandler().postDelayed(r, delayTime);
            }
            eventMap.put(mode, runnables);
        }
    }

    @Override
    public void clearDelayMessage() {
        Map<String, Set<Runnable>> eventMap = TimeLine.INSTANCE.getEventMap();
        Set<Runnable> runnables = eventMap.get(mode);
        if (runnables != null) {
            for (Runnable runnable : runnables) {
                TimeLine.INSTANCE.getHandler().removeCallbacks(runnable);
            }
            eventMap.remove(mode);
        }
    }

    @Override
    public void checkTimeLine() {
        // Push tasks are announced only through the delayed callbacks and are never handed to
        // content management.
        if (PushMode.MODE.equals(mode)) {
            return;
        }
        List<PriorityTimeline> timeLines = TimeLine.INSTANCE.getTimeLine(mode);
        if (isTimeLineEmpty()) {
            XulLog.e(TAG, "Time line is empty");
        } else {
            // The target is two hours in milliseconds (7,200,000); acquireSpecificTimeTask shows
            // how the covered time is summed.
            Deque<Task> tasks = TimeLineHelper.acquireSpecificTimeTask(2 * 60 * 60 * 1000, timeLines.get(0).tasks);
            for (Task task : tasks) {
                XulDataNode dataNode = task.dataNode;
                if (dataNode != null) {
                    ScheduleContentManager.INSTANCE.add(dataNode.makeClone());
                }
            }
        }
    }

    @Override
    public void purge() {
        List<PriorityTimeline> timeLines = TimeLine.INSTANCE.getTimeLine(mode);
        if (isTimeLineEmpty()) {
            XulLog.e(TAG, "purge timeline is empty");
        } else {
            Deque<Task> normal = timeLines.get(0).tasks;
            TimeLineHelper.cleanUpExpiredTask(normal);
            if (!normal.isEmpty()) {
                // The head task only picks the node type; the stop notice goes to whatever node is
                // running for that type.
                Task peek = normal.peek();
                TimeLine.TimeEvent timeEvent = TimeLine.INSTANCE.getTimeEvent();
                XulDataNode runningNode = ControllerCenter.INSTANCE.getRunningNodeByType(peek.dataNode);
                if (runningNode != null && timeEvent != null) {
                    timeEvent.failureNotice(runningNode);
                }
            }
            // Tasks are cleared and callbacks cancelled only when the timeline held tasks; for an
            // empty timeline, purge just logs and returns.
            normal.clear();
            clearDelayMessage();
        }
    }

    private boolean isTimeLineEmpty() {
        List<PriorityTimeline> timeLines = TimeLine.INSTANCE.getTimeLine(mode);
        return timeLines == null || timeLines.isEmpty() || timeLines.get(0) == null || timeLines.get(0).tasks.isEmpty();
    }
}
