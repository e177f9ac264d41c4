/*
 * One lesson of a video chapter, shown as a child row in a com.chad.library multi-item list, with
 * its ids, cost, trial, download and offline values, size, length, URL and watch time. Unlike most
 * beans here, many fields have setters, so an instance can be built or changed by hand as well as
 * filled reflectively.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class VideoChildBean implements MultiItemEntity, Serializable {
    private String chapterId;
    /**
     * Integer, so an absent cost is null, and unboxing it into an int throws NullPointerException.
     */
    private Integer coinCost;
    private String courseId;
    private String id;
    private String isDownload;
    private Integer isTry;
    private String offlineAllow;
    private String status;
    private String title;
    private String videoId;
    private long videoSize;
    private String videoTime;
    private String videoUrl;
    private int watchVideoTime;
    /**
     * check and lastOne are plain flags with both accessors; childIndex has only a setter here.
     */
    private boolean check;
    private boolean lastOne;
    private int childIndex;

    public String getChapterId() {
        return chapterId;
    }

    public Integer getCoinCost() {
        return coinCost;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getId() {
        return id;
    }

    public String getIsDownload() {
        return isDownload;
    }

    public Integer getIsTry() {
        return isTry;
    }

    public String getOfflineAllow() {
        return offlineAllow;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoId() {
        return videoId;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getWatchVideoTime() {
        return watchVideoTime;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setChildIndex(int childIndex) {
        this.childIndex = childIndex;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    public void setOfflineAllow(String offlineAllow) {
        this.offlineAllow = offlineAllow;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * The same view type, 1, for every lesson, unlike VideoChapterBean's 0.
     */
    @Override
    public int getItemType() {
        return 1;
    }
}
