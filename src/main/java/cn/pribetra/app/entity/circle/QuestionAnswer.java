/*
 * Models one answer in a circle question thread: content, author, counts, attached media, an int
 * best-answer flag and a reply target. It also holds a nested list of replies of the same type, so
 * one instance can carry a whole reply tree. An isLoadMore flag is kept on each entry. The
 * accessors check nothing and copy nothing.
 */
package cn.pribetra.app.entity.circle;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing an instance also writes medias and every nested reply in replys. Their element types
 * and list implementations must therefore be serializable too, and a deeper reply chain means
 * deeper recursion.
 */
public class QuestionAnswer implements Serializable {

    private int commentCount;

    private String content;

    private String createTime;

    private String id;

    /**
     * isBestAnswer is an int rather than a boolean, and this class gives its values no meaning.
     */
    private int isBestAnswer;

    private List<ThumbnailBean> medias;

    private String questionId;

    private String replyAnswerId;

    private String replyNickname;

    private String replyUserid;

    /**
     * Each reply is itself a QuestionAnswer. The list may be null when unset, so code that walks
     * the tree must test it before iterating.
     */
    private List<QuestionAnswer> replys;

    private int sort;

    private int state;

    private int upCount;

    private String userId;

    private String userNickname;

    private String userPhoto;
    /**
     * This is the only boolean field. Its getter is isLoadMore() and its setter is setLoadMore(),
     * unlike the get/set pairs used for the other fields.
     */
    private boolean isLoadMore;

    public int getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public int getIsBestAnswer() {
        return isBestAnswer;
    }

    public List<ThumbnailBean> getMedias() {
        return medias;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getReplyAnswerId() {
        return replyAnswerId;
    }

    /**
     * getReply_userId and getReply_userNickname read replyUserid and replyNickname, so accessor
     * and field names differ. A rename must find both spellings.
     */
    public String getReply_userId() {
        return replyUserid;
    }

    public String getReply_userNickname() {
        return replyNickname;
    }

    public List<QuestionAnswer> getReplys() {
        return replys;
    }

    public int getSort() {
        return sort;
    }

    public int getState() {
        return state;
    }

    public int getUpCount() {
        return upCount;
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

    public boolean isLoadMore() {
        return isLoadMore;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsBestAnswer(int isBestAnswer) {
        this.isBestAnswer = isBestAnswer;
    }

    public void setLoadMore(boolean loadMore) {
        isLoadMore = loadMore;
    }

    public void setMedias(List<ThumbnailBean> medias) {
        this.medias = medias;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setReplyAnswerId(String replyAnswerId) {
        this.replyAnswerId = replyAnswerId;
    }

    public void setReply_userId(String replyUserid) {
        this.replyUserid = replyUserid;
    }

    public void setReply_userNickname(String replyNickname) {
        this.replyNickname = replyNickname;
    }

    public void setReplys(List<QuestionAnswer> replys) {
        this.replys = replys;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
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
