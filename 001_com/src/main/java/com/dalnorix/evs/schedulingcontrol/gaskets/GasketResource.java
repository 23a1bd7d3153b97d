package com.dalnorix.evs.schedulingcontrol.gaskets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One gasket (filler) item: an image, a video or an album whose videos are its contents. Kept in
 * the settings cache, hence Serializable.
 */
public class GasketResource implements Serializable {
    private int type;
    private String cId;
    private String duration;
    private float seq;
    private final List<GasketResource> contents = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public float getSeq() {
        return seq;
    }

    public void setSeq(float seq) {
        this.seq = seq;
    }

    /**
     * Never null; empty for anything but a preloaded album.
     */
    public List<GasketResource> getContents() {
        return contents;
    }

    public void addContents(List<GasketResource> list) {
        contents.addAll(list);
    }
}
