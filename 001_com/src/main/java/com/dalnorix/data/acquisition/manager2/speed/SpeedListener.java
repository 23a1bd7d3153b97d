/*
 * The callback through which speed data is handed to the SDK for reporting.
 */
package com.dalnorix.data.acquisition.manager2.speed;

import com.dalnorix.data.acquisition.beanExternal.SpeedBean;

public interface SpeedListener {
  public void onSpeed(SpeedBean speedBean);
}
