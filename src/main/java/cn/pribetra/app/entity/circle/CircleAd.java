/*
 * Holds one circle ad entry in private fields. These cover ids, creator, updater and deleter names
 * with their time strings, a media source, a link, a seq, a source and a state. Each field has a
 * plain getter and setter that does no checks and no conversion.
 */
package cn.pribetra.app.entity.circle;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serial version is derived from the class shape. Adding
 * or removing fields changes it, and instances stored under the older shape can no longer be read
 * back.
 */
public class CircleAd implements Serializable {

    private String createBy;
    /**
     * Times are plain strings and are never parsed here, so any format checks are up to the
     * caller.
     */
    private String createTime;
    private String deleteBy;
    private String deleteTime;
    private String id;
    private String mediaSrc;
    /**
     * seq is a primitive int, so an unset value reads as 0. The class does no ordering of its own.
     */
    private int seq;
    private int source;
    private String state;
    private String updateBy;
    private String updateTime;
    private String url;

    public String getCreateBy() {
        return createBy;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDeleteBy() {
        return deleteBy;
    }

    public String getDeleteTime() {
        return deleteTime;
    }

    public String getId() {
        return id;
    }

    public String getMediaSrc() {
        return mediaSrc;
    }

    public int getSeq() {
        return seq;
    }

    public int getSource() {
        return source;
    }

    public String getState() {
        return state;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUrl() {
        return url;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDeleteBy(String deleteBy) {
        this.deleteBy = deleteBy;
    }

    public void setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMediaSrc(String mediaSrc) {
        this.mediaSrc = mediaSrc;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
