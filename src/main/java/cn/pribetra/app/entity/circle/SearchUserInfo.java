/*
 * Holds one user found by search: id, nickname, avatar, city, level, status, an int follow flag, a
 * check-in notify flag and three more int fields, qq, sina and wechat. Each field sits behind a
 * plain get/set pair that does no checks.
 */
package cn.pribetra.app.entity.circle;

public class SearchUserInfo {

    private String avatar;
    private int checkinNotify;
    private String city;
    private String id;
    /**
     * isFollow is an int that starts at 0, so callers compare it to a number rather than test it
     * as a boolean.
     */
    private int isFollow;
    private int level;
    private String nickName;
    /**
     * qq, sina and wechat are ints, not strings, and this class gives their values no meaning.
     */
    private int qq;
    private int sina;
    private int status;
    private int wechat;

    public String getAvatar() {
        return avatar;
    }

    public int getCheckinNotify() {
        return checkinNotify;
    }

    public String getCity() {
        return city;
    }

    public String getId() {
        return id;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public int getLevel() {
        return level;
    }

    public String getNickName() {
        return nickName;
    }

    public int getQq() {
        return qq;
    }

    public int getSina() {
        return sina;
    }

    public int getStatus() {
        return status;
    }

    public int getWechat() {
        return wechat;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCheckinNotify(int checkinNotify) {
        this.checkinNotify = checkinNotify;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setQq(int qq) {
        this.qq = qq;
    }

    public void setSina(int sina) {
        this.sina = sina;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWechat(int wechat) {
        this.wechat = wechat;
    }
}
