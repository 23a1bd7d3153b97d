/*
 * Contract a BaseReporterBehavior subclass implements to turn on page reporting.
 */
package com.dalnorix.statistics;

public interface StcBigDataPageReportObj {
    String getPageType();   // 获取页面类型
    String getEventSource();// 获取当前事件来源
    String getPageId();     // 获取当前页面ID
}
