/*
 * Carries one chapter exam's summary for the UI: cost, completion state, question count, right
 * rate and title. rightRatePercent turns rightRate, which may arrive either as a 0–1 fraction or
 * as a 0–100 percentage, into a whole number clamped to the range 0..100.
 */
package cn.pribetra.app.entity.learn;

public class ChapterExamBean {

    /**
     * Boxed, so getAnsweredCount can return null when no value was set.
     */
    private Integer answeredCount;
    private int coinCost;
    private int done;
    private String examId;
    private Boolean isFree;
    private int questionNum;
    private double rightRate;
    private String title;

    public Integer getAnsweredCount() {
        return answeredCount;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public int getDone() {
        return done;
    }

    public String getExamId() {
        return examId;
    }

    /**
     * Can return null when isFree was never set; unboxing it without a check throws.
     */
    public Boolean getIsFree() {
        return isFree;
    }

    public int getQuestionNum() {
        return questionNum;
    }

    public double getRightRate() {
        return rightRate;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 正确率统一转成 0~100 的 int 给 UI 用。
     * @return 0~100 的整数百分比
     */
    public int rightRatePercent() {
        // 若 ≤1 视为比例，乘 100
        double v = rightRate;
        // Negative rates are floored to 0 before scaling, so -0.3 ends up as 0.
        if (v < 0) v = 0;
        // Values up to 1 are read as fractions, so 0.856 becomes 85.6 and rounds to 86, and
        // exactly 1 becomes 100.
        if (v <= 1) v = v * 100;
        int rr = (int) Math.round(v);
        // Anything that rounds above 100, such as 120.4 rounding to 120, is clamped to 100.
        if (rr > 100) rr = 100;
        return rr;
    }

    public void setAnsweredCount(Integer answeredCount) {
        this.answeredCount = answeredCount;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    /**
     * The primitive overload is autoboxed into the same Boolean field, so a value set this way
     * never reads back as null.
     */
    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setQuestionNum(int questionNum) {
        this.questionNum = questionNum;
    }

    public void setRightRate(double rightRate) {
        this.rightRate = rightRate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
