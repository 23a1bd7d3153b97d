/*
 * A singleton queue drained by one background worker thread, which hands each UploadInfo to the
 * strategy chosen by start(mode). add enqueues an item and wakes the worker through waitObject;
 * getUploadInfo pops the queue or, when Logger.uploadMode is 1, falls back to the newest locally
 * saved zip. The worker waits when nothing is available. A success whose item has a file path
 * deletes that zip, and a failure is saved locally again until Logger.retryMaxCount is reached.
 * end() stops the loop, interrupts the worker and discards the queued items.
 */
package com.dalnorix.tianwei.sdk.upload;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.AppUtils;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import java.util.LinkedList;

public class UploadService {

    private static UploadService instance;
    /**
     * Guarded by its own monitor; add callers and the worker thread both touch it.
     */
    private final LinkedList<UploadInfo> uploadList = new LinkedList<UploadInfo>();
    /**
     * A separate monitor used only for the worker's wait and add's notify.
     */
    private final Object waitObject = new Object();
    private UploadThread mUploadThread;
    /**
     * When false, add discards new items and the worker loop exits at its next check.
     */
    private Boolean isRunning = false;

    /**
     * Stays null for modes other than 1 and 2, or keeps the earlier strategy after a restart; a
     * non-forced item then throws NullPointerException at doUpload, which the worker catches and
     * treats as STATUS_UPLOAD_FAIL.
     */
    private BaseUploadImpl uploadClient;

    private UploadService(){
    }
    public static synchronized UploadService getInstance(){
        if(instance == null){
            instance = new UploadService();
        }
        return instance;
    }

    /**
     * Has no effect while already running; mode 1 uploads over HTTP and mode 2 saves locally, and
     * a worker is created only if none exists.
     */
    public synchronized void start(int mode){
        if(!isRunning){
            isRunning = true;
            if(mode == 2){
                uploadClient = new LocalPostUploadImpl();
            } else if (mode == 1) {
                uploadClient = new HttpPostUploadImpl();
            }
            if(mUploadThread == null) {
                mUploadThread = new UploadThread();
                mUploadThread.start();
            }
        }
    }

    /**
     * Dropping the thread reference lets the next start create a new worker; items still in the
     * queue are discarded, not saved.
     */
    public void end(){
        isRunning = false;
        if(mUploadThread != null){
            mUploadThread.interrupt();
            mUploadThread = null;
        }
        synchronized (uploadList){
            uploadList.clear();
        }
    }

    /**
     * Items added while the service is stopped are silently dropped.
     */
    public void add(UploadInfo logger){
        if(isRunning){
            synchronized (uploadList){
                uploadList.add(logger);
            }
            notifyThread();
        }
    }

    /**
     * The fallback depends on Logger.uploadMode, not on the mode passed to start, and it removes
     * the saved zip as it reads it.
     */
    private UploadInfo getUploadInfo(){
        synchronized (uploadList){
            if(uploadList.size() > 0){
                return uploadList.pop();
            }else if(Logger.uploadMode == 1){//队列为空时读取本地保存的日志
                UploadInfo info = ZipFlieTools.readLatestLogZipFileAndRemove();
                if(info != null){
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The queue is checked while waitObject is held, and wait releases it, so an add that lands
     * after the check cannot send its notify before the worker is waiting. The wait has no
     * timeout, so saved zips are picked up only after the worker is woken.
     */
    private void waitThread(){
        synchronized (waitObject){
            try {
                // The interrupt flag is restored, so after end() the loop exits even if start()
                // has already run again.
                synchronized (uploadList){
                    if(uploadList.size() > 0){
                        return;
                    }
                }
                waitObject.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    private void notifyThread(){
        synchronized (waitObject){
            try {
                // Wakes at most one waiter; only the worker thread ever waits on this object.
                waitObject.notify();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private class UploadThread extends Thread{
        /**
         * The item being processed; it is kept across loop passes while the worker waits for the
         * network, so the same item is tried again.
         */
        private UploadInfo mUploadInfo;

        /**
         * 线程处理
         */
        @Override
        public void run() {
            try {
            while(isRunning && !isInterrupted()){
                if(mUploadInfo == null) {
                    mUploadInfo = getUploadInfo();
                }
                if(mUploadInfo == null){ //队列为空，等待唤醒
                    waitThread();
                }else {
                    //需要联网上报但无网络时等待
                    if ((Logger.uploadMode != 1 && !mUploadInfo.info.isTriggerUploadToService()) || AppUtils.isConnected()) {
                        int result;
                        try {
                        if (mUploadInfo.info.isTriggerUploadToService()) {
                            // 标记为强制上报时，发往远端地址
                            if (uploadClient == null || !(uploadClient instanceof HttpPostUploadImpl)) {
                                result = new HttpPostUploadImpl().doUpload(mUploadInfo);
                            } else {
                                result = uploadClient.doUpload(mUploadInfo);
                            }
                        } else {
                            result = uploadClient.doUpload(mUploadInfo);
                        }
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            result = BaseUploadImpl.STATUS_UPLOAD_FAIL;
                        }

                        // Only items loaded from a saved zip have a path to delete; a success with
                        // no path falls through to the final branch and is simply dropped.
                        if(result == BaseUploadImpl.STATUS_UPLOAD_SUCCESS && !TextUtils.isEmpty(mUploadInfo.filePath)){
                            ZipFlieTools.deleteLogZipFileByPath(mUploadInfo.filePath);
                            mUploadInfo = null;
                        }else if(result == BaseUploadImpl.STATUS_UPLOAD_FAIL){
                            int failCount = mUploadInfo.info.getUploadFailCount();
                            // With retryMaxCount 3, an item is saved with counts 1 and 2; at count
                            // 2, failCount + 1 equals 3, so it is dropped.
                            if(failCount + 1 < Logger.retryMaxCount) {
                                mUploadInfo.info.setUploadFailCount(failCount+1);
                                ZipFlieTools.saveZipFile(mUploadInfo);
                                Log.e("Logger_UploadService", "upload failed, save zip file to local");
                            }
                            mUploadInfo = null;
                        }else{
                            // Abandoned, unneeded or crashed results, and successes with no file
                            // path, are dropped without saving.
                            mUploadInfo = null;
                        }
                    } else {
                        // If end() interrupts the worker here, sleep throws and the outer catch
                        // ends the thread.
                        sleep(1000);
                    }
                }
            }
            }catch (Exception ex){
                // Any exception that escapes the loop ends the worker thread.
                ex.printStackTrace();
            }
        }
    }
}
