/*
 * Represents one chapter row in an expandable list built with BaseRecyclerViewAdapterHelper: it
 * extends the library's AbstractExpandableItem with LearnExamManyChild as the child type and
 * implements MultiItemEntity so an adapter can ask its view type. Besides question counts, ids and
 * a right rate, it keeps a boolean spread flag and its own userExams list of children. The adapter
 * reads getItemType and getLevel, both fixed at 0, while the expansion state and sub-items held by
 * the base class are separate from the userExams field.
 */
package cn.pribetra.app.entity.learn;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class LearnExamManyChapter extends AbstractExpandableItem<LearnExamManyChild> implements MultiItemEntity {
    private int allCount;
    private int allQuestionNum;
    private String courseCategoryId;
    private String courseId;
    private String deviceId;
    private int doneCount;
    private int doneQuestionNum;
    private String examId;
    private String id;
    private int incorrectQuestionCount;
    /**
     * Boolean with accessors isSpread and setSpread, so JavaBeans-style tools see a property named
     * spread, while field-based mapping uses the name isSpread.
     */
    private boolean isSpread;
    private int isStudying;

    /**
     * Passed through unchanged; nothing here fixes whether it is a fraction or a percent.
     */
    private double rightRate;
    private int status;
    private String title;
    private int undoCount;
    /**
     * Kept apart from the base class's sub-item list; nothing in this class copies these entries
     * there, so expanding the row through the base class does not show them unless they are added
     * there too.
     */
    private List<LearnExamManyChild> userExams;

    private String userId;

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

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    public double getRightRate() {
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

    public List<LearnExamManyChild> getUserExams() {
        return userExams;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isSpread() {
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

    public void setIsStudying(int isStudying) {
        this.isStudying = isStudying;
    }

    public void setRightRate(double rightRate) {
        this.rightRate = rightRate;
    }

    public void setSpread(boolean spread) {
        isSpread = spread;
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

    public void setUserExams(List<LearnExamManyChild> userExams) {
        this.userExams = userExams;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
