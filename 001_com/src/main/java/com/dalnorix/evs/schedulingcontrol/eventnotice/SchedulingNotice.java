/*
 * Builds a notice that carries a status code and the text that NoticeConst.code2Word gives for it
 * when the notice is created.
 */
package com.dalnorix.evs.schedulingcontrol.eventnotice;

/**
 * 排片模块其它页面的事件通知
 */
public class SchedulingNotice {
    public int type;
    public String content;
    public static SchedulingNotice obtainNotice(int type){
        SchedulingNotice notice = new SchedulingNotice();
        notice.type = type;
        notice.content = NoticeConst.code2Word(type);
        return notice;
    }

}
