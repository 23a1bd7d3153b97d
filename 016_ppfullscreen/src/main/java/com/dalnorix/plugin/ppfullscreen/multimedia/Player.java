/*
 * Base class for content players driven through one shared interface. Subclasses receive the
 * underlying player object through setPlayer and implement the playback controls. This class holds
 * the content id, URL and callback that every subclass uses.
 */
package com.dalnorix.plugin.ppfullscreen.multimedia;

public abstract class Player {
    protected String contentId;
    protected String url;

    protected MultiPlayerCallback callback;


    public Player(String contentId, String url) {
        this.contentId = contentId;
        this.url = url;
    }

    public abstract void setPlayer(Object player);

    public abstract String getType();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void release();

    public abstract void seekTo(long seek);

    public abstract void start();

    public String getContentId() {
        return contentId;
    }

    public String getUrl() {
        return url;
    }

    public void setCallback(MultiPlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * Empty here; a subclass may override it to use the duration.
     */
    public void setDuration(long duration) {

    }
}
