/*
 * Declares the upgrade screen's two sides. The view shows upgrade info, the download modes and the
 * progress; the presenter starts and stops downloads and installs an APK.
 */
package com.dalnorix.plugin.upgrade;

import com.dalnorix.evs.mvp.BasePresenter;
import com.dalnorix.evs.mvp.BaseView;
import com.dalnorix.xul.XulDataNode;

/**
 * The upgrade dialog (View) and the logic behind it (Presenter).
 */
public interface UpgradeContract {
    interface View extends BaseView<Presenter> {
        void refreshUpgradeInfo(XulDataNode data);

        void setForceUpdate();

        void setDownLoadMode();

        void setDownLoadErrorMode();

        void setProgressPos(int pos);

        void setDownLoadFinish();
    }

    interface Presenter extends BasePresenter {
        boolean installApk(String apkPath);

        boolean forceMode();

        void startDownLoad();

        void stopDownLoad();
    }
}
