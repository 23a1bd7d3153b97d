/*
 * Picks a concrete media source for a proxied URL, keeps it as this stream and hands both length
 * queries to it. The video id is parsed from the URL and tried in turn against the local cache,
 * then a downloading source, then a remote HTTP fetch. The first source that returns a stream is
 * used, and a failure at any step is logged and treated as no source. The constructor throws if
 * nothing opens.
 */
package com.dalnorix.evs.schedulingcontrol.content.stream;

import android.text.TextUtils;

import com.dalnorix.evs.schedulingcontrol.content.PlayerProxy;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;

import java.io.IOException;

public class MediaProxyMediaStream extends MediaStream {
    public static final String TAG = "MediaProxyMediaStream";
    private String url;

    public MediaProxyMediaStream(String url, long range) throws IOException {
        this.url = url;
        stream = getInputStream(range);
        // createMediaStream returns null for an empty URL or when every source failed, so
        // construction reports that as an IOException.
        if (stream == null) {
            throw new IOException("No media source could be opened for " + url);
        }
    }

    @Override
    public long contentLength() {
        // The cast holds because the constructor only keeps a MediaStream returned by
        // getInputStream.
        return ((MediaStream) stream).contentLength();
    }

    @Override
    public long rangeContentLength() {
        return ((MediaStream) stream).rangeContentLength();
    }

    public MediaStream getInputStream(long range) throws IOException {
        final MediaStream mediaStream = createMediaStream(url, range);
        if (mediaStream != null) {
            return mediaStream;
        }

        return null;
    }

    private MediaStream createMediaStream(String url, long range) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        final String videoId = PlayerProxy.parseVideoIdByUrl(url);

        MediaStream mediaStream = getMediaStreamFromLocalFile(videoId, range);

        if (mediaStream == null) {
            mediaStream = getDownloadingStream(videoId, range);
        }

        if (mediaStream == null) {
            mediaStream = getMediaStreamFromRemote(videoId, range);
        }

        return mediaStream;
    }

    private MediaStream getMediaStreamFromRemote(String videoId, long range) {
        MediaStream mediaStream = null;

        try {
            mediaStream = new HttpMediaStream(videoId, range);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaStream;
    }

    private MediaStream getDownloadingStream(String videoId, long range) {
        return null;
    }

    private MediaStream getMediaStreamFromLocalFile(String videoId, long range) {
        // A file is opened from disk only if VideoCacheHelper reports its cache entry valid; if
        // opening fails, the remote source is tried next.
        final boolean valid = VideoCacheHelper.INSTANCE.checkValidById(videoId);

        if (valid) {
            try {
                return new FileMediaStream(videoId, range);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


}
