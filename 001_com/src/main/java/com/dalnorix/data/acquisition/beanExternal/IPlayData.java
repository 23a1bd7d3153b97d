/*
 * Passed to the play manager's playActionCreate to describe one playback.
 */
package com.dalnorix.data.acquisition.beanExternal;

public interface IPlayData {
    PlayParams getPlayParams();
}
