/*
 * Models a two-level expandable list on BaseRecyclerViewAdapterHelper. The outer class is a parent
 * row, with item type 0 and level 0, that holds exam and progress totals. UserExamsBean is a child
 * row, with item type 1, for one exam record. The parent extends AbstractExpandableItem typed on
 * UserExamsBean and also keeps its own userExams list. setUserExams only stores that list and does
 * not register the entries as sub-items. All counts and rates are stored ints, and none is derived
 * from another.
 */
package cn.pribetra.app.entity.learn;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * The type parameter ties this parent to UserExamsBean children, but the library's inherited
 * sub-item list is separate from the userExams field.
 */
public class CollectExercisesMany extends AbstractExpandableItem<CollectExercisesMany.UserExamsBean> implements MultiItemEntity {

    private int allCount;
    private int allQuestionNum;
    private String courseCategoryId;
    private String courseId;
    private String deviceId;
    /**
     * doneCount and undoCount are stored separately from allCount; nothing keeps their sum equal
     * to allCount.
     */
    private int doneCount;
    private int doneQuestionNum;
    private String examId;
    private String id;
    private int incorrectQuestionCount;
    /**
     * A primitive boolean that defaults to false; its accessors are isIsSpread and setIsSpread
     * because the field itself is already named isSpread.
     */
    private boolean isSpread;
    /**
     * An int flag rather than a boolean; its values are not checked here.
     */
    private int isStudying;
    /**
     * An int here, unlike the double in ChapterExamBean, so no fraction-to-percent conversion is
     * applied.
     */
    private int rightRate;
    private int status;
    private String title;
    private int undoCount;
    private String userId;
    /**
     * Null until setUserExams is called; getUserExams returns the stored reference without copying
     * it.
     */
    private List<UserExamsBean> userExams;

    public int getAllCount() {
        return allCount;
    }

    public int getAllQuestionNum() {
        return allQuestionNum;
    }

    public String getCourseCategoryId() {
        return courseCategoryId;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public int getDoneQuestionNum() {
        return doneQuestionNum;
    }

    public String getExamId() {
        return examId;
    }

    public String getId() {
        return id;
    }

    public int getIncorrectQuestionCount() {
        return incorrectQuestionCount;
    }

    public int getIsStudying() {
        return isStudying;
    }

    public int getRightRate() {
        return rightRate;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getUndoCount() {
        return undoCount;
    }

    public String getUserId() {
        return userId;
    }

    public List<UserExamsBean> getUserExams() {
        return userExams;
    }

    public boolean isIsSpread() {
        return isSpread;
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

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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

    public void setRightRate(int rightRate) {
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserExams(List<UserExamsBean> userExams) {
        this.userExams = userExams;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    /**
     * A child row that implements only MultiItemEntity, not an expandable type, so it cannot hold
     * sub-items of its own.
     */
    public static class UserExamsBean implements MultiItemEntity {

        /**
         * The field and its accessors all use the spelling completenNum; keep them matching if any
         * one of them is renamed.
         */
        private int completenNum;
        private String courseId;
        private String createDate;
        private String deviceId;
        private String examId;
        /**
         * The field and its accessors all use the spelling examRecodeId.
         */
        private String examRecodeId;
        private String id;
        private int incorrectQuestionCount;
        private int isStudying;
        /**
         * questionNum, rightQuestion and rightRate are independent stored ints; rightRate is not
         * recomputed from the other two, so setting 8 right of 10 does not make it 80.
         */
        private int questionNum;
        private int rightQuestion;
        private int rightRate;
        private int score;
        private int status;
        private String title;
        private String userId;
        /**
         * Defaults to false and changes only through setLastOne; it is never computed from the
         * child's position in userExams.
         */
        private boolean lastOne;

        public int getCompletenNum() {
            return completenNum;
        }

        public String getCourseId() {
            return courseId;
        }

        public String getCreateDate() {
            return createDate;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getExamId() {
            return examId;
        }

        public String getExamRecodeId() {
            return examRecodeId;
        }

        public String getId() {
            return id;
        }

        public int getIncorrectQuestionCount() {
            return incorrectQuestionCount;
        }

        public int getIsStudying() {
            return isStudying;
        }

        public int getQuestionNum() {
            return questionNum;
        }

        public int getRightQuestion() {
            return rightQuestion;
        }

        public int getRightRate() {
            return rightRate;
        }

        public int getScore() {
            return score;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getUserId() {
            return userId;
        }

        public void setCompletenNum(int completenNum) {
            this.completenNum = completenNum;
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

        public void setExamRecodeId(String examRecodeId) {
            this.examRecodeId = examRecodeId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIncorrectQuestionCount(int incorrectQuestionCount) {
            this.incorrectQuestionCount = incorrectQuestionCount;
        }

        public void setIsStudying(int isStudying) {
            this.isStudying = isStudying;
        }

        public void setQuestionNum(int questionNum) {
            this.questionNum = questionNum;
        }

        public void setRightQuestion(int rightQuestion) {
            this.rightQuestion = rightQuestion;
        }

        public void setRightRate(int rightRate) {
            this.rightRate = rightRate;
        }

        public void setScore(int score) {
            this.score = score;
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

        public boolean isLastOne() {
            return lastOne;
        }

        public void setLastOne(boolean lastOne) {
            this.lastOne = lastOne;
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }
}
