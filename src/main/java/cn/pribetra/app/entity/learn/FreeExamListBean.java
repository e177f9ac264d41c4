/*
 * Describes one exam entry in a list: its title, category, scene tags, question totals, coin cost
 * and whether it is free. It has plain getters and setters and no logic.
 */
package cn.pribetra.app.entity.learn;

public class FreeExamListBean {
    private String categoryName;
    /**
     * Plain int, so an unset cost reads as 0.
     */
    private int coinCost;
    /**
     * doneQuestion and questionNum are independent ints, and nothing keeps doneQuestion within
     * 0..questionNum. An int ratio of the two throws ArithmeticException when questionNum is 0.
     */
    private int doneQuestion;
    private String examId;
    /**
     * Boolean named isFree with accessors getIsFree and setIsFree. Being a primitive, it reads
     * false when never set.
     */
    private boolean isFree;
    private int questionNum;
    private String sceneTags;
    private String title;
    private String userExamId;

    public String getCategoryName() {
        return this.categoryName;
    }

    public int getCoinCost() {
        return this.coinCost;
    }

    public int getDoneQuestion() {
        return this.doneQuestion;
    }

    public String getExamId() {
        return this.examId;
    }

    public boolean getIsFree() {
        return this.isFree;
    }

    public int getQuestionNum() {
        return this.questionNum;
    }

    public String getSceneTags() {
        return this.sceneTags;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUserExamId() {
        return this.userExamId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setDoneQuestion(int doneQuestion) {
        this.doneQuestion = doneQuestion;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setQuestionNum(int questionNum) {
        this.questionNum = questionNum;
    }

    public void setSceneTags(String sceneTags) {
        this.sceneTags = sceneTags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserExamId(String userExamId) {
        this.userExamId = userExamId;
    }
}
