package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.beanExternal.IPlayData;

/**
 * What the SDK reads of a playback.
 */
public interface ISTCPlayActionInternal {
    IPlayData getData();

    int getState();

    String getPlaySid();

    String getPageSid();

    String getPageId();
}
