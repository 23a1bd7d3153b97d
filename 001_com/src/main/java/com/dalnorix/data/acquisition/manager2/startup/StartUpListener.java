package com.dalnorix.data.acquisition.manager2.startup;

/**
 * 开机启动时间采集监听
 */
public interface StartUpListener {
  /**
   * Durations must be non-negative, with adDuration strictly below totalDuration.
   */
  public void onStartUp(long totalDuration, long adDuration);
}
