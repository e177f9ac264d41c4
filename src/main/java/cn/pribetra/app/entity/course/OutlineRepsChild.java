/*
 * Leaf row of an outline in a multi-type list. getItemType always returns 1, so the adapter
 * renders it as a child row. lastOne is the only field with a setter; callers use it to flag the
 * final child of a group.
 */
package cn.pribetra.app.entity.course;

import java.io.Serializable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class OutlineRepsChild implements MultiItemEntity, Serializable {
    private String id;
    private int isTry;
    private int num;
    private String title;
    private String type;
    private String videoUrl;
    private boolean lastOne;

    public String getId() {
        return id;
    }

    public int getIsTry() {
        return isTry;
    }

    public int getNum() {
        return num;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
