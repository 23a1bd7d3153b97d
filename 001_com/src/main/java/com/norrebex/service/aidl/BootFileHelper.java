/*
 * Passes a source path and a destination path for a boot animation to a file service reached over
 * AIDL through IFileService, then asks that service to write. This runs only on builds where
 * AppVersion.isHeBei() is true. When no service is bound, syncBootAnimation saves the paths as a
 * pending Task and starts a bind. The connection callback then replays that task and clears it. A
 * later disconnect sets mFileService back to null, so the next call binds again.
 */
package com.norrebex.service.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.List;

/**
 * 用于河北盒子替换LOGO 与动画
 */

public class BootFileHelper {
    public static final String TAG = "BootFileHelper";

    /**
     * Holds at most one pending request. A second call made before the connection arrives
     * overwrites the first request's paths.
     */
    private Task task;
    private Context context;

    public BootFileHelper() {
        this.context = App.getAppContext();
    }

    private IFileService mFileService;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XulLog.d(TAG, "onServiceConnected");
            mFileService = IFileService.Stub.asInterface(service);

            // The replay goes through the synchronized syncBootAnimation, which now finds
            // mFileService set and writes directly instead of binding again.
            if (task != null) {
                syncBootAnimation(task.getSrc(), task.getDst());
                task = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XulLog.d(TAG, "onServiceDisconnected");
            mFileService = null;
        }
    };


    /**
     * 连接服务
     *
     * @return 连接服务成功、失败
     */
    private boolean connect(Context context) {
        boolean result = false;
        // A null context is only logged. On HeBei builds the later calls on it throw
        // NullPointerException, which the catch below turns into a false result.
        if (context == null)
            XulLog.d(TAG, "context is null");

        if (!AppVersion.isHeBei()) {
            XulLog.d(TAG, "非河北版本，不作处理");
        } else {
            try {
                Intent intent = new Intent("com.android.norrebex.aidl.file");
                // When getExplicitIntent finds zero matching services or more than one,
                // bindService is handed a null intent. The exception or false result that follows
                // leaves the task pending.
                result = context.bindService(getExplicitIntent(context, intent),
                        connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
                XulLog.e(TAG, "连接服务出现异常");
            }
        }

        return result;
    }

    /**
     * 同步动画资源
     *
     * @param srcFile 要使用的动画
     * @param dstFile 要保存的路径
     */
    public synchronized void syncBootAnimation(String srcFile, String dstFile) {
        if (!AppVersion.isHeBei()) {
            XulLog.d(TAG, "非河北版本，不作处理");
            return;
        }

        if (mFileService != null) {
            try {
                // Empty or null paths are skipped without any log, and the call is consumed.
                if (!TextUtils.isEmpty(srcFile) && !TextUtils.isEmpty(dstFile)) {
                    mFileService.setPath(srcFile, dstFile);
                    mFileService.write();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // The task is stored before connect so that onServiceConnected can find it when the
            // bind completes.
            task = new Task(srcFile, dstFile);

            boolean connectResult = connect(context);//返回连接结果
            XulLog.d(TAG, "connect ---> " + connectResult);
        }
    }

    private class Task {
        private String src;
        private String dst;

        public Task(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        public String getSrc() {
            return src;
        }

        public String getDst() {
            return dst;
        }
    }

    /**
     * android L 以上版本要求显示使用Intent启动服务
     *
     * @param implicitIntent 目标服务的Intent
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        //Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        // Exactly one matching service is required. For example, two installed services that
        // answer this action make the method return null.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        //Make sure only one match was found
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        //Get component info  and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        //Create a new intent and use the new component to attach it
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
