package com.dalnorix.plugins.app.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * A file download for FileDownloader. The transfer itself is evs.download.DownloadTask's (resume,
 * retries, length check); this reports it to a DownloadListener: onStart, onProgress in whole
 * percents (0-100), then one of onSuccess, onStop (after stop()) or onError with the last
 * evs.download.DownloadListener error code.
 */
public class DownloadTask implements Runnable {
    private static final int START = 0, PROGRESS = 1, SUCCESS = 2, STOP = 3, ERROR = 4;

    private final com.dalnorix.evs.download.DownloadTask transfer = new com.dalnorix.evs.download.DownloadTask();
    private DownloadListener listener;
    private boolean callbackAtMainThread;
    private boolean finished;
    private boolean canceled;
    private int errorCode;
    private int lastProgress = -1;

    private DownloadTask() {
        transfer.setListener(new com.dalnorix.evs.download.DownloadListener() {
            @Override
            public void onStart(com.dalnorix.evs.download.DownloadTask task) {
                notifyListener(START, 0);
            }

            @Override
            public void onProgress(com.dalnorix.evs.download.DownloadTask task) {
                int progress = task.getProgress();
                if (progress != lastProgress) {
                    lastProgress = progress;
                    notifyListener(PROGRESS, progress);
                }
            }

            @Override
            public void onError(com.dalnorix.evs.download.DownloadTask task, int code, String errMsg) {
                // Failed attempts may be retried; only the outcome of the whole run is reported.
                errorCode = code;
            }

            @Override
            public void onFinished(com.dalnorix.evs.download.DownloadTask task, File outputFile) {
                finished = true;
            }

            @Override
            public void onCanceled(com.dalnorix.evs.download.DownloadTask task) {
                canceled = true;
            }
        });
    }

    @Override
    public void run() {
        transfer.run();
        if (finished) {
            notifyListener(SUCCESS, 0);
        } else if (canceled) {
            notifyListener(STOP, 0);
        } else {
            notifyListener(ERROR, errorCode);
        }
    }

    /**
     * The download ends with onStop at its next check; a task not yet run stops at once when run.
     */
    public void stop() {
        transfer.cancel();
    }

    private void notifyListener(final int event, final float value) {
        if (listener == null) {
            return;
        }
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case START:
                        listener.onStart(DownloadTask.this);
                        break;
                    case PROGRESS:
                        listener.onProgress(DownloadTask.this, value);
                        break;
                    case SUCCESS:
                        listener.onSuccess(DownloadTask.this);
                        break;
                    case STOP:
                        listener.onStop(DownloadTask.this);
                        break;
                    default:
                        listener.onError(DownloadTask.this, (int) value);
                }
            }
        };
        if (callbackAtMainThread) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            callback.run();
        }
    }

    @Override
    public String toString() {
        return transfer.toString();
    }

    public static class Builder {
        private final DownloadTask task = new DownloadTask();

        public Builder setUrl(String url) {
            task.transfer.setUrl(url);
            return this;
        }

        public Builder setStorePath(String storePath) {
            task.transfer.setFilePath(storePath);
            return this;
        }

        public Builder setDownloadListener(DownloadListener listener) {
            task.listener = listener;
            return this;
        }

        /**
         * True: callbacks run on the main thread; false (the default): on the download thread.
         */
        public Builder postCallbackAtMainThread(boolean post) {
            task.callbackAtMainThread = post;
            return this;
        }

        public DownloadTask build() {
            return task;
        }
    }
}
