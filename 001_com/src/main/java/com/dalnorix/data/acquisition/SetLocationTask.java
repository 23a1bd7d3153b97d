/*
 * Runnable that writes province and city into the engine's init data when TaskExecutor runs it.
 * The data is changed only when a context has been set and the engine's init data is a
 * BaseInitData. In either other case the task logs an error and the values are discarded.
 */
package com.dalnorix.data.acquisition;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.base.BaseInitData;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.util.AppContext;
import com.dalnorix.data.acquisition.util.DebugLog;

final class SetLocationTask implements Runnable {

    final String province;
    final String city;

    SetLocationTask(String province, String city) {
        this.province = province;
        this.city = city;
    }

    @Override
    public void run() {
        if (AppContext.getContext() != null) {
            IInitData initData = AcquisitionEngine.getInstance().getInitData();
            // An init-data object supplied by the caller that is not a BaseInitData is left
            // unmodified, so the caller must update it directly.
            if (initData instanceof BaseInitData) {
                ((BaseInitData) initData).setProvince(province);
                ((BaseInitData) initData).setCity(city);
            } else {
                DebugLog.logError("-BASEINFO", "please call IInitData to change Location!");
            }
        } else {
            DebugLog.logError("-BASEINFO", "please call init before update Location");
        }
    }
}
