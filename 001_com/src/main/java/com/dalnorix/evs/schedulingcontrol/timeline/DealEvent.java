/*
 * Contract for one scheduling mode: TimeLine.receiveEvent calls arrangeEvent, then sentDelayEvent,
 * then checkTimeLine for each incoming schedule.
 */
package com.dalnorix.evs.schedulingcontrol.timeline;

import com.dalnorix.xul.XulDataNode;

public interface DealEvent {
    /**
     * 整理收到的排片数据，更新对应模式的时间线
     * @param eventNode 收到的排片数据
     */
    void arrangeEvent(XulDataNode eventNode);

    /**
     * 取出时间线中设定时长内的任务，加入内容管理
     */
    void checkTimeLine();

    /**
     * 延时发送调起信息
     */
    void sentDelayEvent();

    /**
     * 清除延时发送的消息
     */
    void clearDelayMessage();
    
    /**
     * 停止推流，清除队列数据
     */
    void purge();
}
