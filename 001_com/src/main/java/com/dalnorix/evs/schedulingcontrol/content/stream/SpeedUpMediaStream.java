/*
 * Wraps another MediaStream with a background reader that fills a fixed pool of 128 KB buffers
 * ahead of the consumer, so reads are served from memory while later chunks load. Buffers move
 * between two queues. The producer takes an empty buffer from writeBufferQueue, fills it from the
 * wrapped stream and appends it to readBufferQueue. read copies bytes out of the head buffer, and
 * once that buffer is drained it is reset and returned to the write queue. Each side wakes the
 * other through writeLock and readLock with 50 ms timed waits, and readToEnd and streamClosed tell
 * read that the producer has stopped.
 */
package com.dalnorix.evs.schedulingcontrol.content.stream;

import com.dalnorix.xul.Utils.XulCircleQueue;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SpeedUpMediaStream extends MediaStream {
    public static final boolean Debug_Write = false;
    public static final boolean Debug_Read = false;
    private static final String TAG = "SpeedUpMediaStream";
    /**
     * Four buffers of 128 KB cap the read-ahead at 512 KB.
     */
    private static final int BUFFER_SIZE = 4;

    private static final short BUFFER_STATE_EMPTY = 0;
    private static final short BUFFER_STATE_FILLED = 1;

    private List<Buffer> writeBufferQueue = new ArrayList<>(BUFFER_SIZE);
    private XulCircleQueue<Buffer> readBufferQueue = new XulCircleQueue<>();

    private volatile boolean readToEnd = false;

    private boolean exitFlag;
    private volatile boolean streamClosed = false;
    private Object writeLock = new Object();
    private Object readLock = new Object();

    public SpeedUpMediaStream(MediaStream stream) {
        this.stream = stream;
        startLoadInputStream();
    }

    private void startLoadInputStream() {
        for (int i = 0; i < BUFFER_SIZE; i++) {
            writeBufferQueue.add(new Buffer());
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Runs until close sets exitFlag, the wrapped stream reports end of data, or a
                // read throws.
                while (!exitFlag) {
                    final Buffer writeBuffer = getWriteBuffer();
                    if (writeBuffer == null) {
                        // No empty buffer came free within the wait, so the loop tries again.
                        continue;
                    }

                    try {
                        int readLen = writeBuffer.read(stream);

                        if (readLen >= 0) {
                            addToReadBufferQueue(writeBuffer);
                        } else {
                            XulLog.d("SpeedUpMediaStream:Read ", "read to end.");
                            // A -1 from the wrapped stream marks end of data; read returns -1 only
                            // after every filled buffer has been consumed.
                            readToEnd = true;
                            break;
                        }
                    } catch (IOException e) {
                        XulLog.d("SpeedUpMediaStream:Read ", e);
                        // The failure reaches the consumer as an IOException, but only once the
                        // filled buffers are used up.
                        streamClosed = true;
                        break;
                    }
                }
            }
        };

        Executors.newCachedThreadPool().execute(task);
    }

    @Override
    public long contentLength() {
        long length = ((MediaStream) stream).contentLength();
        return length;
    }

    @Override
    public long rangeContentLength() {
        long length = ((MediaStream) stream).rangeContentLength();
        return length;
    }

    @Override
    public void close() throws IOException {
        // Stops the producer loop at its next check before the base close runs.
        exitFlag = true;

        super.close();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int readLen = 0;

        // Loops on the 50 ms waits in getReadyBuffer until the head buffer yields bytes, or until
        // the producer has stopped and no filled buffer remains.
        while (true) {
            Buffer mBuffer = getReadyBuffer();

            if (mBuffer == null) {
                if (checkStreamClosed()) {
                    throw new IOException("stream closed.");
                }

                if (checkStreamEnd()) {
                    readLen = -1;
                    break;
                }

                continue;
            }

            readLen = mBuffer.get(buffer, byteOffset, byteCount);

            if (readLen > 0) {
                break;
            }
        }


        return readLen;
    }

    private boolean checkStreamEnd() {
        return readToEnd && readBufferQueue.isEmpty();
    }

    private boolean checkStreamClosed() {
        return streamClosed && readBufferQueue.isEmpty();
    }

    /**
     * Waits up to 50 ms when the pool is empty, and the notify in addWriteBuffer can end that wait
     * early. It returns null if the pool is still empty, and the producer takes that as a retry.
     */
    private Buffer getWriteBuffer() {
        if (writeBufferQueue.isEmpty()) {
            synchronized (writeLock) {
                try {
                    writeLock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (writeBufferQueue) {
            return writeBufferQueue.isEmpty() ? null : writeBufferQueue.remove(0);
        }
    }

    private void addWriteBuffer(Buffer buffer) {
        if (buffer == null) {
            return;
        }

        buffer.reset();

        synchronized (writeBufferQueue) {
            writeBufferQueue.add(buffer);
        }


        synchronized (writeLock) {
            try {
                writeLock.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addToReadBufferQueue(Buffer buffer) {
        synchronized (readBufferQueue) {
            readBufferQueue.add(buffer);
        }

        synchronized (readLock) {
            try {
                readLock.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Buffer getReadyBuffer() {

        if (readBufferQueue.isEmpty()) {
            synchronized (readLock) {
                try {
                    readLock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (readBufferQueue) {
            // peek leaves the buffer at the head, so later reads keep taking bytes from it until
            // onBufferReadFinished removes it.
            return readBufferQueue.peek();
        }

    }

    /**
     * Moves the fully consumed head buffer from the read queue back to the pool so that the
     * producer can fill it again.
     */
    private void onBufferReadFinished() {
        Buffer poll;
        synchronized (readBufferQueue) {
            poll = readBufferQueue.poll();
        }

        addWriteBuffer(poll);
    }

    private class Buffer {
        public static final int size = 128 * 1024;
        final byte[] buffer = new byte[size];
        short state = BUFFER_STATE_EMPTY;
        private int len = 0;
        private int offset = 0;

        public int read(InputStream ins) throws IOException {
            // A filled buffer has to be cleared through reset before it can be filled again.
            if (state == BUFFER_STATE_FILLED) {
                throw new IllegalStateException("buffer state error");
            }
            // A fill is a single read call, so len may be less than 128 KB, or -1 at end of data.
            len = ins.read(buffer, 0, size);

            state = BUFFER_STATE_FILLED;
            XulLog.d("SpeedUpMediaStream:Read ", "read full a buffer.");

            return len;
        }

        public int get(byte[] buffer, int byteOffset, int byteCount) {
            int readLen = 0;

            if (state == BUFFER_STATE_EMPTY) {
                return 0;
            }

            if (len <= 0) {
                state = BUFFER_STATE_EMPTY;
                return 0;
            }

            // Copies at most what remains; for example, with 131072 bytes loaded, a request for
            // 50000 copies 50000 and leaves offset 50000 and len 81072.
            readLen = Math.min(byteCount, len);
            System.arraycopy(this.buffer, offset, buffer, byteOffset, readLen);

            offset += readLen;
            len -= readLen;


            // Once the last byte is handed out, the buffer goes back to the write pool.
            if (len <= 0) {
                onBufferReadFinished();
            }

            return readLen;
        }

        public void reset() {
            state = BUFFER_STATE_EMPTY;
            len = 0;
            offset = 0;
        }
    }
}
