/*
 * A video chapter as an expandable row: AbstractExpandableItem supplies the expanded state and the
 * child list of VideoChildBean, while the chapter's own userVideos list is kept as parsed.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.util.List;

public class VideoChapterBean extends AbstractExpandableItem<VideoChildBean> implements MultiItemEntity, Serializable {
    private String id;
    private String status;
    private String title;
    private List<VideoChildBean> userVideos;
    private String videoTime;
    private int watchVideoTime;
    private int chapterIndex;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public List<VideoChildBean> getUserVideos() {
        return userVideos;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public int getWatchVideoTime() {
        return watchVideoTime;
    }

    /**
     * chapterIndex has only this setter in the class.
     */
    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    /**
     * Chapters use view type 0 at level 0, and their VideoChildBean lessons use type 1, so the
     * adapter can lay the two out differently.
     */
    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
