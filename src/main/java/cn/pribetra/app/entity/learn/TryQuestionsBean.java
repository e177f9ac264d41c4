/*
 * Holds a trial flag, a trial count and a list of ExamJsonBean questions, each with a plain getter
 * and setter. The accessors for isTry are isTry() and setTry, and questions stays null until it is
 * set.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class TryQuestionsBean {
    private boolean isTry;
    private int tryNum;
    private List<ExamJsonBean> questions;

    public List<ExamJsonBean> getQuestions() {
        return questions;
    }

    public int getTryNum() {
        return tryNum;
    }

    public boolean isTry() {
        return isTry;
    }

    public void setQuestions(List<ExamJsonBean> questions) {
        this.questions = questions;
    }

    public void setTry(boolean aTry) {
        isTry = aTry;
    }

    public void setTryNum(int tryNum) {
        this.tryNum = tryNum;
    }
}
