/*
 * Models one question in a circle list: content, author, media, counts, top and follow flags, a
 * reward score and whether a best answer was chosen. Apart from the plain accessors, isBest
 * combines score and isChooseBestAnswer into one three-way status code.
 */
package cn.pribetra.app.entity.circle;

import java.io.Serializable;
import java.util.List;

/**
 * The medias list and its elements are serialized along with the instance, so they must be
 * serializable as well.
 */
public class QuestionListCircle implements Serializable {

    private int commentCount;

    private String content;

    private String createTime;

    private String id;

    /**
     * isChooseBestAnswer matters only when score is nonzero; isBest ignores it otherwise.
     */
    private int isChooseBestAnswer;

    private int isFollow;

    private int isTop;

    private List<ThumbnailBean> medias;

    private int relayCount;

    /**
     * score is checked first by isBest. A value of 0 means no reward, whatever the other fields
     * hold.
     */
    private int score;

    private int shareCount;

    private int state;

    private String type;

    private int upCount;

    private String updateTime;

    private String userId;

    private String userNickname;

    private String userPhoto;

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

    public int getIsChooseBestAnswer() {
        return isChooseBestAnswer;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public int getIsTop() {
        return isTop;
    }

    public List<ThumbnailBean> getMedias() {
        return medias;
    }

    public int getRelayCount() {
        return relayCount;
    }

    public int getScore() {
        return score;
    }

    public int getShareCount() {
        return shareCount;
    }

    public int getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public int getUpCount() {
        return upCount;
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
     * Checks score before the answer flag, so score 0 returns 0 even when isChooseBestAnswer is 1.
     */
    public int isBest() {
        //0 无悬赏，1 悬赏未采纳，2 已采纳最佳答案
        if (score == 0) return 0;
        // Example with score 50: isChooseBestAnswer 0 gives 1, and any other value, such as 1,
        // gives 2. Any nonzero score, including a negative one, counts as a reward here.
        if (isChooseBestAnswer == 0) {
            return 1;
        }
        return 2;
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

    public void setIsChooseBestAnswer(int isChooseBestAnswer) {
        this.isChooseBestAnswer = isChooseBestAnswer;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public void setMedias(List<ThumbnailBean> medias) {
        this.medias = medias;
    }

    public void setRelayCount(int relayCount) {
        this.relayCount = relayCount;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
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
