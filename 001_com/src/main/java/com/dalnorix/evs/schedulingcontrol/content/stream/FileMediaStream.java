/*
 * Serves a cached video file as a media stream: it opens the file through VideoCacheHelper by id
 * and skips ahead to the requested byte offset. The constructor and reset both run createStream,
 * which reopens the file and recomputes the total file size, so reset goes back to the original
 * offset rather than to byte zero.
 */
package com.dalnorix.evs.schedulingcontrol.content.stream;

import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileMediaStream extends MediaStream {

    private final String id;
    private long range = 0;
    private long rangeContentLength;

    public FileMediaStream(String id, long range) throws IOException {
        this.id = id;
        this.range = range;

        createStream();
    }

    @Override
    public long contentLength() {
        // Gives the bytes left from the offset to the end; for example, a 1000-byte file opened at
        // range 200 reports 800.
        return rangeContentLength - range;
    }

    @Override
    public long rangeContentLength() {
        return rangeContentLength;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        createStream();
    }

    private void createStream() throws IOException {
        final File file = VideoCacheHelper.INSTANCE.getFile(id);
        final FileInputStream inputStream = new FileInputStream(file);

        if (range > 0) {
            inputStream.skip(range);
        }

        setInputStream(inputStream);

        rangeContentLength = VideoCacheHelper.INSTANCE.getFileSize(file);
    }
}
