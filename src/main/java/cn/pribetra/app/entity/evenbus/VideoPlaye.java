/*
 * Event carrying one url, fixed at construction; a null argument is stored as given.
 */
package cn.pribetra.app.entity.evenbus;

import java.io.Serializable;

public class VideoPlaye implements Serializable {
    private String url;

    public VideoPlaye(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
