package com.dalnorix.evs.schedulingcontrol.content.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A media source for the local media server: reads go to the wrapped stream; subclasses give
 * the lengths.
 */
public abstract class MediaStream extends InputStream {
    protected InputStream stream;

    public void setInputStream(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Bytes this stream delivers.
     */
    public abstract long contentLength();

    /**
     * Length of the whole media, of which this stream may deliver only a range.
     */
    public abstract long rangeContentLength();

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return stream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return stream.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }
}
