/*
 * Holds one user-course record: identifiers, display strings and time strings kept as given, plus
 * boxed Integer progress counters. Getters for most counters turn an unset (null) field into 0, so
 * callers can unbox or do arithmetic without a null check. The questioned and right-questioned
 * counters instead offer two getters each: a primitive one that defaults to 0, and an OrNull one
 * that returns the raw field so callers can tell never set from an explicit zero. Setters store
 * whatever they receive, null included, and nothing checks one counter against another.
 */
package cn.pribetra.app.entity.learn;

public class UserCourseBean {
    private String courseId;
    private String courseModelId;
    private String courseType;
    /**
     * Time values are plain strings; nothing here parses, orders or compares them.
     */
    private String createTime;
    private String creatorBy;
    private String displayType;
    private String id;
    private String imageUrl;
    /**
     * Flag-like values are strings rather than booleans, and no allowed values are checked.
     */
    private String isAuto;
    private String isForever;
    /**
     * Counters are boxed so they can be null when absent; each getter below decides whether that
     * null reaches the caller.
     */
    private Integer kgCount;
    private Integer kgedCount;
    private String orderId;
    private Integer questionCount;
    private Integer questionedCount;
    private Integer rightQuestionedCount;
    private Integer saleed;
    private String title;
    private String userId;
    private String validityCloseTime;
    private String validityOpenTime;
    private Integer videoCount;
    private Integer videoedCount;

    public String getCourseId() {
        return this.courseId;
    }

    public String getCourseModelId() {
        return this.courseModelId;
    }

    public String getCourseType() {
        return this.courseType;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public String getCreatorBy() {
        return this.creatorBy;
    }
    public String getDisplayType() {
        return this.displayType;
    }

    public String getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getIsAuto() {
        return this.isAuto;
    }

    public String getIsForever() {
        return this.isForever;
    }

    /**
     * Returns a boxed 0 when unset, so the result is never null; an unset count and a count of 0
     * look the same through this getter.
     */
    public Integer getKgCount() {
        if (this.kgCount == null) {
            return  Integer.valueOf(0);
        }
        return this.kgCount;
    }

    public Integer getKgedCount() {
        if (this.kgedCount== null) {
            return  Integer.valueOf(0);
        }
        return this.kgedCount;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public Integer getQuestionCount() {
        if (this.questionCount== null) {
            return  Integer.valueOf(0);
        }
        return this.questionCount;
    }

    /**
     * Primitive return: null becomes 0 before any unboxing, so a field of null gives 0 and a field
     * of 7 gives 7, never a NullPointerException.
     */
    public int getQuestionedCount() {
        return this.questionedCount != null ? this.questionedCount : 0;
    }

    /**
     * Raw field, null when never set; use this where no data must be told apart from zero
     * questions.
     */
    public Integer getQuestionedCountOrNull() {
        return this.questionedCount;
    }

    /**
     * Same null-to-0 rule as getQuestionedCount; no check keeps this count at or below the
     * questioned count.
     */
    public int getRightQuestionedCount() {
        return this.rightQuestionedCount != null ? this.rightQuestionedCount : 0;
    }

    public Integer getRightQuestionedCountOrNull() {
        return this.rightQuestionedCount;
    }

    public Integer getSaleed() {
        if (this.saleed== null) {
            return  Integer.valueOf(0);
        }
        return this.saleed;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getValidityCloseTime() {
        return this.validityCloseTime;
    }

    public String getValidityOpenTime() {
        return this.validityOpenTime;
    }

    public Integer getVideoCount() {
        if (this.videoCount== null) {
            return  Integer.valueOf(0);
        }
        return this.videoCount;
    }

    public Integer getVideoedCount() {
        if (this.videoedCount== null) {
            return  Integer.valueOf(0);
        }
        return this.videoedCount;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setCourseModelId(String courseModelId) {
        this.courseModelId = courseModelId;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCreatorBy(String creatorBy) {
        this.creatorBy = creatorBy;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsAuto(String isAuto) {
        this.isAuto = isAuto;
    }

    public void setIsForever(String isForever) {
        this.isForever = isForever;
    }

    public void setKgCount(Integer kgCount) {
        this.kgCount = kgCount;
    }

    public void setKgedCount(Integer kgedCount) {
        this.kgedCount = kgedCount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setQuestionCount(Integer questionCount) {
        this.questionCount = questionCount;
    }

    /**
     * Passing null makes getQuestionedCount report 0 while getQuestionedCountOrNull reports null.
     */
    public void setQuestionedCount(Integer questionedCount) {
        this.questionedCount = questionedCount;
    }

    public void setRightQuestionedCount(Integer rightQuestionedCount) {
        this.rightQuestionedCount = rightQuestionedCount;
    }

    /**
     * Boxes the primitive. A call with an int argument binds to this overload; an Integer argument
     * or a null literal binds to the Integer one below.
     */
    public void setSaleed(int intValue) {
        this.saleed = Integer.valueOf(intValue);
    }

    /**
     * Only this overload can clear the field to null, after which getSaleed reports 0 again.
     */
    public void setSaleed(Integer saleed) {
        this.saleed = saleed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setValidityCloseTime(String validityCloseTime) {
        this.validityCloseTime = validityCloseTime;
    }

    public void setValidityOpenTime(String validityOpenTime) {
        this.validityOpenTime = validityOpenTime;
    }

    public void setVideoCount(Integer videoCount) {
        this.videoCount = videoCount;
    }

    public void setVideoedCount(Integer videoedCount) {
        this.videoedCount = videoedCount;
    }
}
