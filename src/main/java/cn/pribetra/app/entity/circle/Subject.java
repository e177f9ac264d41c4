/*
 * Models one circle subject: title, image, a comment string, followPeople and hasPeople counts,
 * hot, top and follow flags, and create, update and delete names and times, each behind a plain
 * accessor. It also implements CrossTarget, so the same object can be used where that interface is
 * expected. title serves as the text and image as the thumbnail, while the nickname and avatar
 * methods return null.
 */
package cn.pribetra.app.entity.circle;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so adding or removing fields changes the serial version and
 * breaks reading back instances stored earlier.
 */
public class Subject implements Serializable, CrossTarget {

    private String comment;
    private String createBy;
    private String createTime;
    private String deleteBy;
    private String deleteTime;
    /**
     * followPeople and hasPeople are primitive ints and read as 0 when unset.
     */
    private int followPeople;
    private int hasPeople;
    private String id;
    /**
     * image backs both getImage and getImageThum, so setImage changes both.
     */
    private String image;
    private int isFollow;
    private int isHot;
    private int isTop;
    private int source;
    private int state;
    /**
     * title backs both getTitle and getImageText.
     */
    private String title;
    private String updateBy;
    private String updateTime;

    public String getComment() {
        return comment;
    }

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

    public int getFollowPeople() {
        return followPeople;
    }

    public int getHasPeople() {
        return hasPeople;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String getImageHead() {
        // Returns null for every subject, so CrossTarget callers must handle a null avatar.
        return null;
    }

    @Override
    public String getImageText() {
        return title;
    }

    @Override
    public String getImageThum() {
        return image;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public int getIsHot() {
        return isHot;
    }

    public int getIsTop() {
        return isTop;
    }

    @Override
    public String getNickName() {
        // Also returns null for every subject, so code that shows a CrossTarget must not assume it
        // has a nickname.
        return null;
    }

    public int getSource() {
        return source;
    }

    public int getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public void setFollowPeople(int followPeople) {
        this.followPeople = followPeople;
    }

    public void setHasPeople(int hasPeople) {
        this.hasPeople = hasPeople;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public void setIsHot(int isHot) {
        this.isHot = isHot;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
