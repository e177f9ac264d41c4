/*
 * Read-only multi-chapter video course: title, URL, status, counters and a list of
 * VideoChapterBean chapters, which LayerPageActivity searches for a chapter's first playable
 * lesson.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class LearnVideoMany implements Serializable {
    private int chapterCount;
    private int isTop;
    /**
     * Returned as held, so callers see null when nothing filled it; LayerPageActivity checks for
     * that before looping.
     */
    private List<VideoChapterBean> lstVideoChapter;
    private int status;
    private String title;
    private String userVideoId;
    private String videoUrl;
    private int watchVideoTime;

    public int getChapterCount() {
        return chapterCount;
    }

    public int getIsTop() {
        return isTop;
    }

    public List<VideoChapterBean> getLstVideoChapter() {
        return lstVideoChapter;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUserVideoId() {
        return userVideoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getWatchVideoTime() {
        return watchVideoTime;
    }
}
