/*
 * Declares a callback type that combines MediaPlayer's prepared, error and completion listeners.
 */
package com.dalnorix.plugin.ppfullscreen;

import android.media.MediaPlayer;

public interface PlayerCallback extends MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {


}
