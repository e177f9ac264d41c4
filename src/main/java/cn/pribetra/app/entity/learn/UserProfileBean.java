/*
 * Carries a user's profile: numeric scores and codes held as primitive ints and text fields held
 * as strings, each read and written through plain accessors. Setters store values unchanged, with
 * no range or format checks.
 */
package cn.pribetra.app.entity.learn;

public class UserProfileBean {
    /**
     * Int fields start at 0 and can never be null, so a value that was never set reads the same as
     * an explicit 0.
     */
    private int activity;
    private String avatar;
    /**
     * Kept as a string exactly as set; not parsed into a date here.
     */
    private String birthday;
    private int churnRisk;
    private String courseTypeId;
    private int examStage;
    private int learnAbility;
    /**
     * Stored as given; this class does not split or interpret it.
     */
    private String needPrefer;
    private String nickname;
    private int payWill;
    /**
     * An int code whose meaning is not defined in this class; any value is accepted.
     */
    private int sex;
    private String userId;

    public int getActivity() {
        return this.activity;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public int getChurnRisk() {
        return this.churnRisk;
    }

    public String getCourseTypeId() {
        return this.courseTypeId;
    }

    public int getExamStage() {
        return this.examStage;
    }

    public int getLearnAbility() {
        return this.learnAbility;
    }

    public String getNeedPrefer() {
        return this.needPrefer;
    }

    public String getNickname() {
        return this.nickname;
    }

    public int getPayWill() {
        return this.payWill;
    }

    public int getSex() {
        return this.sex;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setChurnRisk(int churnRisk) {
        this.churnRisk = churnRisk;
    }

    public void setCourseTypeId(String courseTypeId) {
        this.courseTypeId = courseTypeId;
    }

    public void setExamStage(int examStage) {
        this.examStage = examStage;
    }

    public void setLearnAbility(int learnAbility) {
        this.learnAbility = learnAbility;
    }

    public void setNeedPrefer(String needPrefer) {
        this.needPrefer = needPrefer;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPayWill(int payWill) {
        this.payWill = payWill;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
