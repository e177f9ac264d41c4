/*
 * Holds one mock exam paper: its identifiers, a countdown value and the list of questions, each
 * behind a getter and setter with no checks.
 */
package cn.pribetra.app.entity.learn;

import java.util.ArrayList;

public class MockPaperBean {
    //模拟卷
    private String                 examId;
    //答题倒计时
    private Integer                examTime;
    /**
     * getQuestions returns this same list, so a caller that adds or removes items changes the
     * bean's own contents.
     */
    private ArrayList<ExamJsonBean> questions;
    private String                 userExamId;

    public String getExamId() {
        return examId;
    }

    /**
     * examTime is a boxed Integer, so it is null until set, and unboxing it to int without a check
     * throws NullPointerException.
     */
    public Integer getExamTime() {
        return examTime;
    }

    public ArrayList<ExamJsonBean> getQuestions() {
        return questions;
    }

    public String getUserExamId() {
        return userExamId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setExamTime(Integer examTime) {
        this.examTime = examTime;
    }

    public void setQuestions(ArrayList<ExamJsonBean> questions) {
        this.questions = questions;
    }

    public void setUserExamId(String userExamId) {
        this.userExamId = userExamId;
    }
}
