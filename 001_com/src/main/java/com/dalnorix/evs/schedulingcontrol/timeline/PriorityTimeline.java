/*
 * Holds one queue of scheduled tasks together with a priority and a tag. BaseMode keeps these in a
 * per-mode list inside TimeLine and reads only the one at index 0.
 */
package com.dalnorix.evs.schedulingcontrol.timeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class PriorityTimeline {
    public Deque<Task> tasks;
    public int priority;
    public String tag;

    public PriorityTimeline() {
        tasks = new ArrayDeque<>();
    }

    /**
     * 生产一个优先级比列表中最后一个高一级的 timeline
     * @return TimeLine
     */
    public static PriorityTimeline obtainIncreaseTimeLine(List<PriorityTimeline> timelineList){
        PriorityTimeline timeline=new PriorityTimeline();
        // Priority comes from the list's last element, not its highest. A last priority of 3 gives
        // 4, an empty list gives 0, and the new timeline is not added to the list.
        if (timelineList.isEmpty()){
            timeline.priority=0;
        }else {
            PriorityTimeline lastTimeLine=timelineList.get(timelineList.size()-1);
            timeline.priority=lastTimeLine.priority+1;
        }
        return timeline;
    }

    /**
     * 生产一个优先级比列表中最后一个低一级的 timeline
     * @return TimeLine
     */
    public static PriorityTimeline obtainDecreaseTimeLine(List<PriorityTimeline> timelineList){
        PriorityTimeline timeline=new PriorityTimeline();
        // Mirrors the increase case: a last priority of 3 gives 2, and the result can go negative.
        if (timelineList.isEmpty()){
            timeline.priority=0;
        }else {
            PriorityTimeline lastTimeLine=timelineList.get(timelineList.size()-1);
            timeline.priority=lastTimeLine.priority-1;
        }
        return timeline;
    }
}
