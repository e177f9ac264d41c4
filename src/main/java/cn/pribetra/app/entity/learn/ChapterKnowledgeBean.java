/*
 * Builds a chapter-level parent row for an expandable list from the BaseRecyclerViewAdapterHelper
 * library. It extends AbstractExpandableItem typed on UseKnowledgesBean, and every instance
 * reports item type 0 and level 0. It stores mastery counts and string flags. getStatus
 * substitutes "1" whenever status is null or empty.
 */
package cn.pribetra.app.entity.learn;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class ChapterKnowledgeBean extends AbstractExpandableItem<UseKnowledgesBean> implements MultiItemEntity
{

    private int allCount;
    private String courseId;
    private String id;
    private String isSpread;
    private String isWatch;
    private String knowledgeId;
    private int masterCount;
    private int notMasterCount;
    private String status;
    private String title;
    /**
     * setUseKnowledges only assigns this field; it does not add the entries as sub-items of the
     * expandable parent.
     */
    private List<UseKnowledgesBean> useKnowledges;
    private String userId;


    public int getAllCount() {
        return allCount;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getId() {
        return id;
    }

    public String getIsSpread() {
        return isSpread;
    }

    public String getIsWatch() {
        return isWatch;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public int getMasterCount() {
        return masterCount;
    }

    public int getNotMasterCount() {
        return notMasterCount;
    }


    public String getStatus() {
        // A null or empty status reads back as "1", so callers never see an empty status; any
        // other value, including whitespace, is returned unchanged.
        if (status == null || status.equals(""))
            return "1";
        return status;
    }

    public String getTitle() {
        return title;
    }

    public List<UseKnowledgesBean> getUseKnowledges() {
        return useKnowledges;
    }

    public String getUserId() {
        return userId;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsSpread(String isSpread) {
        this.isSpread = isSpread;
    }

    public void setIsWatch(String isWatch) {
        this.isWatch = isWatch;
    }

    public void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public void setMasterCount(int masterCount) {
        this.masterCount = masterCount;
    }

    public void setNotMasterCount(int notMasterCount) {
        this.notMasterCount = notMasterCount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUseKnowledges(List<UseKnowledgesBean> useKnowledges) {
        this.useKnowledges = useKnowledges;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int getItemType() {return 0;}

    @Override
    public int getLevel() {
        return 0;
    }
}
