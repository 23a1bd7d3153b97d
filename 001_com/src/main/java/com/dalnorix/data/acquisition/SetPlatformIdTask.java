/*
 * Runnable that replaces the platform ID in the engine's init data when TaskExecutor runs it. The
 * change happens only when a context exists and the init data is a BaseInitData. Otherwise the
 * task logs one of two errors and the new ID is lost.
 */
package com.dalnorix.data.acquisition;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.base.BaseInitData;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.util.AppContext;
import com.dalnorix.data.acquisition.util.DebugLog;

final class SetPlatformIdTask implements Runnable {
    final String platformId;

    SetPlatformIdTask(String platformId) {
        this.platformId = platformId;
    }

    @Override
    public void run() {
        if (AppContext.getContext() != null) {
            IInitData initData = AcquisitionEngine.getInstance().getInitData();
            // Any other IInitData implementation keeps its old platform ID; only the error log
            // records the attempt.
            if (initData instanceof BaseInitData) {
                ((BaseInitData) initData).setPlatformId(platformId);
            } else {
                DebugLog.logError("-BASEINFO", "please call IInitData to change platformId!");
            }
        } else {
            DebugLog.logError("-BASEINFO", "please call init before update platformId!");
        }
    }
}
