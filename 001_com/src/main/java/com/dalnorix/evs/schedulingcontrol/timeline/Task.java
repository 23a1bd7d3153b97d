/*
 * Wraps one schedule node with an id taken from its udid, plus the flags BaseMode uses while
 * posting and merging tasks.
 */
package com.dalnorix.evs.schedulingcontrol.timeline;

import com.dalnorix.xul.XulDataNode;

public class Task {
    public XulDataNode dataNode;
    /**
     * Set true by the delayed runnable once the task's start has been announced, and copied onto
     * the replacing task during a merge.
     */
    public boolean send;
    public int taskId;//根据返回的数据的 udid来算
    public boolean exist;//用于task的比较 不参与equals

    public Task(XulDataNode dataNode) {
        this.dataNode = dataNode;
    }

    public Task(XulDataNode dataNode, int taskId) {
        this.dataNode = dataNode;
        this.taskId = taskId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        // Identity is taskId alone, so nodes sharing a udid count as the same task, including
        // every node whose udid fell back to -1.
        return taskId == task.taskId;

    }

    @Override
    public int hashCode() {
        return taskId;
    }

    @Override
    public String toString() {
        return "Task{" +
                "dataNode=" + dataNode +
                ", send=" + send +
                ", taskId=" + taskId +
                ", exist=" + exist +
                '}';
    }
}
