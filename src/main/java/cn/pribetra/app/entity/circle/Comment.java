/*
 * Models one circle comment as a list entry for a multi-type adapter. It stores the content,
 * author, reply target, counts and flags, and it reports its view type through getItemType. The
 * view type depends only on textType, which the sole constructor sets and setTextType can change
 * later, so changing it also changes the row type chosen. Every other member is a plain accessor
 * with no checks.
 */
package cn.pribetra.app.entity.circle;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Implements MultiItemEntity so that an adapter can ask each entry for its view type.
 */
public class  Comment implements MultiItemEntity {
    /**
     * getItemType returns one of these two codes, so they must stay distinct to tell the two row
     * types apart.
     */
    public final static int TYPE_0 = 654;
    public final static int TYPE_1 = 653;
    /**
     * commentCount is a String while upCount is an int, so the two counts need different handling.
     */
    private String commentCount;//评论数
    private String content;//评论内容
    private String createBy;
    private String createTime;
    private String deleteBy;
    private String deleteTime;
    private String id;
    private int isRead;
    /**
     * isUp and is_up are separate fields with their own getters and setters. Setting one does not
     * change the other.
     */
    private int isUp;
    int is_up;
    private String replayCommentId;
    private String replayId;
    private String replayNickname;
    private int sort;
    private int source;
    private int state;
    private String topicId;//文章id
    private int upCount;//点赞数
    private String updateBy;
    private String updateTime;
    private String userId;//评论人id
    private String userNickname;//评论人昵称
    private String userPhoto;//评论人头像
    /**
     * textType and loadMore are package-private, so code in this package can also change them
     * without going through the accessors.
     */
    String textType;
    boolean loadMore;//是否加载更多子评论

    /**
     * This is the only constructor, so every instance needs a textType. Passing null or an empty
     * string selects TYPE_1.
     */
    public Comment(String textType) {
        this.textType = textType;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content;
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

    public String getId() {
        return id;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getIsUp() {
        return isUp;
    }

    public int getIs_up() {
        return is_up;
    }

    @Override
    public int getItemType() {
        // TextUtils.isEmpty is true for null and for length 0. So "reply" gives TYPE_0 (654),
        // while null or "" gives TYPE_1 (653). A single space has length 1 and still gives TYPE_0.
        if (!TextUtils.isEmpty(textType))
            return TYPE_0;
        else {
            return TYPE_1;
        }
    }

    public String getReplayCommentId() {
        return replayCommentId;
    }

    public String getReplayId() {
        return replayId;
    }

    public String getReplayNickname() {
        return replayNickname;
    }

    public int getSort() {
        return sort;
    }

    public int getSource() {
        return source;
    }

    public int getState() {
        return state;
    }

    public String getTextType() {
        return textType;
    }

    public String getTopicId() {
        return topicId;
    }

    public int getUpCount() {
        return upCount;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    /**
     * loadMore starts false and only setLoadMore changes it.
     */
    public boolean isLoadMore() {
        return loadMore;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public void setContent(String content) {
        this.content = content;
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

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIsUp(int isUp) {
        this.isUp = isUp;
    }

    public void setIs_up(int is_up) {
        this.is_up = is_up;
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setReplayCommentId(String replayCommentId) {
        this.replayCommentId = replayCommentId;
    }

    public void setReplayId(String replayId) {
        this.replayId = replayId;
    }

    public void setReplayNickname(String replayNickname) {
        this.replayNickname = replayNickname;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }
}
