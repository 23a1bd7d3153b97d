/*
 * A LitePal-backed row pairing a tag with a cache key. save inserts only when no stored row has
 * the same tag, so tags stay unique among rows saved through it.
 */
package com.dalnorix.evs.schedulingcontrol;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ScheduleList extends DataSupport implements Comparable{
    private String tag;
    private String cacheKey;

    /**
     * The check and the insert run under a lock on the class object, so concurrent saves in this
     * process cannot both find the tag absent. A duplicate tag returns false and leaves the stored
     * cacheKey unchanged.
     */
    @Override
    public boolean save() {
        synchronized (ScheduleList.class) {
            List<ScheduleList> list = DataSupport.where("tag = ?", tag).find(ScheduleList.class);
            if (null == list || list.isEmpty()) {
                return super.save();
            } else {
                return false;
            }
        }
    }

    public ScheduleList(String tag, String cacheKey) {
        this.tag = tag;
        this.cacheKey = cacheKey;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public String toString() {
        return "ScheduleList{" +
                "tag='" + tag + '\'' +
                ", cacheKey='" + cacheKey + '\'' +
                '}';
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
