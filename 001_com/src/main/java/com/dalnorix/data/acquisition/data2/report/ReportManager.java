/*
 * Queues report requests and sends them from a background worker thread. report and enqueueList
 * wrap payloads into a RequestData and offer it to a bounded LinkedBlockingQueue. ReportThread
 * takes requests one at a time and hands each to the engine's reporter while
 * STCBigDataConfig.isREPORT() holds. The manager listens to EventDispatcher, starting on event 513
 * and stopping on 514. started and reportInfo are shared between caller threads and the worker, so
 * both are volatile.
 */
package com.dalnorix.data.acquisition.data2.report;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.manager2.event.EventDispatcher;
import com.dalnorix.data.acquisition.manager2.event.EventListener;
import com.dalnorix.data.acquisition.manager2.request.RequestData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ReportManager implements ReportSink, EventListener {
    /**
     * The current worker. The thread loop compares itself with this field and exits once it is
     * replaced or cleared.
     */
    private volatile ReportThread reportInfo;
    /**
     * Set by startReporting and cleared by stopReporting; the worker keeps looping only while it
     * is true.
     */
    private volatile boolean started = false;

    private static volatile ReportManager instance;

    /**
     * Bounded by the configured length. offer does not wait when the queue is full; it drops the
     * new request and returns false.
     */
    private LinkedBlockingQueue<RequestData> eventQueue = new LinkedBlockingQueue<RequestData>(STCBigDataConfig.getDefaultQueenLength());

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each constructed instance registers itself with the event dispatcher, so start and stop
     * events reach it.
     */
    public ReportManager() {
        EventDispatcher.getInstance().addListener(this);
    }

    @Override
    public synchronized void report(Object objects, Class clazz, boolean isStoreFailedInfo) {
        // A List argument is queued as the same list object. Anything else is wrapped in a
        // one-element list, so a single event becomes [event].
        List objectList;
        if (objects instanceof List) {
            objectList = (List) objects;
        } else {
            objectList = new ArrayList();
            objectList.add(objects);
        }
        enqueueList(objectList, clazz, isStoreFailedInfo);
    }

    public synchronized void enqueueList(List list, Class clazz, boolean isStoreFailedInfo) {
        try {
            eventQueue.offer(new RequestData(list, clazz, isStoreFailedInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReporting() {
        // Starts a worker when none is marked running, none exists, or the existing one was
        // interrupted; otherwise the call does nothing.
        if (!started || reportInfo == null || reportInfo.isInterrupted()) {
            // An interrupted worker is discarded so that a fresh thread is built and started.
            if (reportInfo != null && reportInfo.isInterrupted()) {
                reportInfo = null;
            }
            if (reportInfo == null) {
                reportInfo = new ReportThread();
            }
            reportInfo.start();
            started = true;
        }
    }

    public void stopReporting() {
        // Clearing started and nulling reportInfo both make the worker's loop condition false;
        // interrupt wakes it if it is blocked in take or sleep.
        started = false;
        if (reportInfo != null) {
            reportInfo.interrupt();
            reportInfo = null;
        }
    }

    /**
     * Worker that drains eventQueue one request at a time.
     */
    class ReportThread extends Thread {

        @Override
        public void run() {
            //线程启动后先延时1秒再开始取队列
            try {
                // An interrupt during this pause is only logged; the loop check right after it
                // decides whether to keep going.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Exits when reporting is stopped or another worker has replaced this one, so an old
            // thread stops taking from the queue.
            while (started && reportInfo == this) {
                try {
                    // This blocks until a request arrives. An interrupt lands in the catch below,
                    // and the loop then exits only if started was cleared or this worker was replaced.
                    RequestData request = eventQueue.take();
                    // When reporting is turned off in the config, the request just taken is not
                    // sent and the whole manager stops, so a later start event is needed to
                    // resume.
                    if(STCBigDataConfig.isREPORT()) {
                        AcquisitionEngine.getInstance().getReporter().send(request);
                    } else {
                        stopReporting();
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onEvent(int type, Object info) {
        // Event type 513 starts the worker and 514 stops it; other types are ignored.
        switch (type) {
            case 513:
                startReporting();
                break;
            case 514:
                stopReporting();
                break;
        }
    }
}
