package cn.pribetra.app.entity.circle;

import java.io.Serializable;

/**
 * One media entry of a circle post; url is the picture shown as its thumbnail.
 */
public class ThumbnailBean implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
