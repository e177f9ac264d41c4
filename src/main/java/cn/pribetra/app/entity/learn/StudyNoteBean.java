/*
 * Describes one note entry: its identity and title, highlight text, cover, page count, lock state
 * with a coin price, creation time and the list of page image URLs. It has only plain getters and
 * setters, and no method checks that pageCount matches the size of imgUrls.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

/**
 * 笔记条目。
 */
public class StudyNoteBean {
    private long id;
    private String title;
    private String highlight;
    private String coverUrl;
    private int pageCount;
    /** 解锁状态 */
    private int unlocked;
    /** 解锁币价 */
    private int coinCost;
    /**
     * Creation time is kept as text and never parsed here.
     */
    private String createdAt;
    /** 多页正文图片 URL 列表 */
    private List<String> imgUrls;


    public String getCoverUrl() {
        return coverUrl;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getHighlight() {
        return highlight;
    }

    public long getId() {
        return id;
    }

    public List<String> getImgUrls() {
        return imgUrls;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getTitle() {
        return title;
    }

    public int getUnlocked() {
        return unlocked;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImgUrls(List<String> imgUrls) {
        this.imgUrls = imgUrls;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnlocked(int unlocked) {
        this.unlocked = unlocked;
    }
}
