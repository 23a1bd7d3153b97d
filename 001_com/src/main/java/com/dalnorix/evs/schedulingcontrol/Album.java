package com.dalnorix.evs.schedulingcontrol;

import java.util.ArrayList;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * LitePal model: an album's sub-media, each a ScheduleResource JSON string, kept for offline
 * mode. Looked up by column albumid.
 */
public class Album extends DataSupport {
    @Column(unique = true)
    private String albumId;
    private List<String> videos = new ArrayList<>();

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void addContentId(String content) {
        videos.add(content);
    }

    public List<String> getVideos() {
        return videos;
    }
}
