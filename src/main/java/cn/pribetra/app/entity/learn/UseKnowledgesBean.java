/*
 * One knowledge item of a course, with its ids, title, watch state and watch count, usable in a
 * com.chad.library multi-item list. The server fields are read-only; only lastOne can be changed
 * afterwards.
 */
package cn.pribetra.app.entity.learn;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

public class UseKnowledgesBean implements MultiItemEntity, Serializable {
    private String courseId;
    private String id;
    private String isWatch;
    private String knowledgeId;
    private String status;
    private String title;
    private int watchCount;
    private boolean lastOne;

    public String getCourseId() {
        return courseId;
    }

    public String getId() {
        return id;
    }

    public String getIsWatch() {
        return isWatch;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getWatchCount() {
        return watchCount;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    /**
     * Always 1, so every item of this type gets the same view type in the multi-item adapter.
     */
    @Override
    public int getItemType() {
        return 1;
    }
}
