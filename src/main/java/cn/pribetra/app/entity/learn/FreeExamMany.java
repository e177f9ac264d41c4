/*
 * Models a two-level expandable list. FreeExamMany is a header of item type 0 and level 0, built
 * on the BaseRecyclerViewAdapterHelper expandable base class. UserExamsBean is a child row of item
 * type 1. The adapter tells the two kinds apart through getItemType, so the two constants must
 * stay distinct. The header carries aggregate counters and the userExams list, while each child
 * carries one attempt's counts and rate. Nothing in this class copies userExams into the sub-item
 * list the base class keeps.
 */
package cn.pribetra.app.entity.learn;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * The type argument fixes UserExamsBean as the child type held in the base class's sub-item list.
 */
public class FreeExamMany extends AbstractExpandableItem<FreeExamMany.UserExamsBean> implements MultiItemEntity {
    private int allCount;
    private int allQuestionNum;
    private String courseCategoryId;
    private String courseId;
    private int doneCount;
    private int doneQuestionNum;
    private String examId;
    private String id;
    private int incorrectQuestionCount;
    /**
     * A boolean here, exposed as isIsSpread and setIsSpread. FreeExamManyBean has its own int
     * isSpread, which is a separate value.
     */
    private boolean isSpread;
    private int isStudying;
    /**
     * Both the header and the child store rightRate as a double; nothing here fixes its unit or
     * range.
     */
    private double rightRate;
    private int status;
    private String title;
    /**
     * allCount, doneCount and undoCount are stored independently, and nothing here enforces
     * doneCount + undoCount == allCount.
     */
    private int undoCount;
    /**
     * Child list as supplied through the setter. It is null until set and is returned by
     * reference.
     */
    private List<UserExamsBean> userExams;
    private String userId;

    /**
     * A child row. It implements only MultiItemEntity, not the expandable type, so it is a leaf
     * with no sub-items of its own.
     */
    public static class UserExamsBean implements MultiItemEntity {
        private String courseId;
        private String createDate;
        private String deviceId;
        private String examId;
        private String id;
        /**
         * incorrectQuestionCount and rightQuestion are boxed so they can be null, but their
         * getters turn null into 0.
         */
        private Integer incorrectQuestionCount;
        private int isStudying;
        /**
         * Primitive boolean, so it reads false unless set.
         */
        private boolean over;
        private int questionNum;
        private Integer rightQuestion;
        private double rightRate;
        private int status;
        private String title;
        private String userId;

        public String getCourseId() {
            return this.courseId;
        }

        public String getCreateDate() {
            return this.createDate;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        public String getExamId() {
            return this.examId;
        }

        public String getId() {
            return this.id;
        }

        public Integer getIncorrectQuestionCount() {
            // Reads the field once into a local, then returns 0 for null. An unset field gives 0
            // and a stored 3 gives 3, so callers can unbox without a NullPointerException.
            Integer num = this.incorrectQuestionCount;
            return num == null ? Integer.valueOf(0) : num;
        }

        public int getIsStudying() {
            return this.isStudying;
        }

        /**
         * Child view type 1, kept distinct from the header's 0.
         */
        public int getItemType() {
            return 1;
        }

        public int getQuestionNum() {
            return this.questionNum;
        }

        /**
         * Follows the same null-to-zero rule as getIncorrectQuestionCount, so an attempt with no
         * stored value reports 0 correct.
         */
        public Integer getRightQuestion() {
            Integer num = this.rightQuestion;
            return num == null ? Integer.valueOf(0) : num;
        }

        public double getRightRate() {
            return this.rightRate;
        }

        public int getStatus() {
            return this.status;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUserId() {
            return this.userId;
        }

        public boolean isOver() {
            return this.over;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setExamId(String examId) {
            this.examId = examId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIncorrectQuestionCount(Integer incorrectQuestionCount) {
            this.incorrectQuestionCount = incorrectQuestionCount;
        }

        public void setIsStudying(int isStudying) {
            this.isStudying = isStudying;
        }

        public void setOver(boolean over) {
            this.over = over;
        }

        public void setQuestionNum(int questionNum) {
            this.questionNum = questionNum;
        }

        public void setRightQuestion(Integer rightQuestion) {
            this.rightQuestion = rightQuestion;
        }

        public void setRightRate(double rightRate) {
            this.rightRate = rightRate;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    public int getAllCount() {
        return this.allCount;
    }

    public int getAllQuestionNum() {
        return this.allQuestionNum;
    }

    public String getCourseCategoryId() {
        return this.courseCategoryId;
    }

    public String getCourseId() {
        return this.courseId;
    }

    public int getDoneCount() {
        return this.doneCount;
    }

    public int getDoneQuestionNum() {
        return this.doneQuestionNum;
    }

    public String getExamId() {
        return this.examId;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The header's count is a primitive int, so no null handling is needed, unlike the child's
     * boxed getter; it reads 0 when unset.
     */
    public int getIncorrectQuestionCount() {
        return this.incorrectQuestionCount;
    }

    public int getIsStudying() {
        return this.isStudying;
    }

    /**
     * Header view type 0; the adapter separates headers from UserExamsBean rows (type 1) by this
     * value.
     */
    public int getItemType() {
        return 0;
    }

    /**
     * Every header reports the fixed level 0 to the expandable base. Children report no level
     * because they are not expandable.
     */
    public int getLevel() {
        return 0;
    }

    public double getRightRate() {
        return this.rightRate;
    }

    public int getStatus() {
        return this.status;
    }

    public String getTitle() {
        return this.title;
    }

    public int getUndoCount() {
        return this.undoCount;
    }

    public List<UserExamsBean> getUserExams() {
        return this.userExams;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isIsSpread() {
        return this.isSpread;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public void setAllQuestionNum(int allQuestionNum) {
        this.allQuestionNum = allQuestionNum;
    }

    public void setCourseCategoryId(String courseCategoryId) {
        this.courseCategoryId = courseCategoryId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setDoneCount(int doneCount) {
        this.doneCount = doneCount;
    }

    public void setDoneQuestionNum(int doneQuestionNum) {
        this.doneQuestionNum = doneQuestionNum;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIncorrectQuestionCount(int incorrectQuestionCount) {
        this.incorrectQuestionCount = incorrectQuestionCount;
    }

    public void setIsSpread(boolean isSpread) {
        this.isSpread = isSpread;
    }

    public void setIsStudying(int isStudying) {
        this.isStudying = isStudying;
    }

    public void setRightRate(double rightRate) {
        this.rightRate = rightRate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUndoCount(int undoCount) {
        this.undoCount = undoCount;
    }

    public void setUserExams(List<UserExamsBean> userExams) {
        this.userExams = userExams;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
