package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;

/**
 * The values of a page. The fields stay public and are its only fields: each one that is set is
 * reported under its own name (DeviceUtils.reflectFields).
 */
public class PageEventValue implements Serializable {
    public String page_type;
    public String asset_id;
    public String category_id;
    public String video_id;
    public String video_name;
    public String episode_id;
    public String media_id;
    public String product_id;
    public String product_name;

    public PageEventValue(String pageType) {
        this.page_type = pageType;
    }

    public String getAsset_id() {
        return asset_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getVideo_id() {
        return video_id;
    }

    public String getVideo_name() {
        return video_name;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public String getMedia_id() {
        return media_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }
}
