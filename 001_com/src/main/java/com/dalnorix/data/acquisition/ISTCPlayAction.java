/*
 * Calls a player makes during one playback: start and end pairs bracket the API request,
 * preparing, pausing, buffering and dragging, and the rest are single calls.
 */
package com.dalnorix.data.acquisition;

/**
 * One reported playback, as STCBigData.playActionCreate hands it out.
 */
public interface ISTCPlayAction {
    void startApi();

    void endApi();

    void startPrepare();

    void endPrepare();

    void play();

    void startPause();

    void endPause();

    void startBuffer();

    void endBuffer();

    void startDrag();

    void endDrag();

    void error();

    void complete();

    void close();
}
