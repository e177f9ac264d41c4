/*
 * Holds one day's report for a user and guardian: answer and right counts, right rate, sign
 * streak, weakest title and its rate, text content and push status. The fields are public and also
 * have getters and setters, so code can change them directly without going through a setter.
 */
package cn.pribetra.app.entity.learn;

public class GuardianDailyReportBean {
    /**
     * Boxed numbers stay null when absent. Unboxing one, as in int n = getAnswerCount(), then
     * throws NullPointerException, so check for null first.
     */
    public Integer answerCount;
    public String content;
    /**
     * Primitive boolean, false unless set, unlike the boxed fields around it.
     */
    public boolean guardianBound;
    public Integer pushStatus;

    /**
     * The date is kept as text, and its format is not checked here.
     */
    public String reportDate;

    /**
     * rightRate and weakRate are Doubles with no range enforced in this class.
     */
    public Double rightRate;
    public Integer rightCount;
    public Integer signStreak;
    public String weakTitle;
    public Double weakRate;
    public Integer getAnswerCount() {
        return this.answerCount;
    }

    public String getContent() {
        return this.content;
    }

    public Integer getPushStatus() {
        return this.pushStatus;
    }
    public String getReportDate() {
        return this.reportDate;
    }

    public Integer getRightCount() {
        return this.rightCount;
    }

    public Double getRightRate() {
        return this.rightRate;
    }

    public Integer getSignStreak() {
        return this.signStreak;
    }

    public Double getWeakRate() {
        return this.weakRate;
    }

    public String getWeakTitle() {
        return this.weakTitle;
    }

    public boolean isGuardianBound() {
        return this.guardianBound;
    }

    public void setAnswerCount(Integer answerCount) {
        this.answerCount = answerCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setGuardianBound(boolean guardianBound) {
        this.guardianBound = guardianBound;
    }

    public void setPushStatus(Integer pushStatus) {
        this.pushStatus = pushStatus;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public void setRightCount(Integer rightCount) {
        this.rightCount = rightCount;
    }

    public void setRightRate(Double rightRate) {
        this.rightRate = rightRate;
    }

    public void setSignStreak(Integer signStreak) {
        this.signStreak = signStreak;
    }

    public void setWeakRate(Double weakRate) {
        this.weakRate = weakRate;
    }

    public void setWeakTitle(String weakTitle) {
        this.weakTitle = weakTitle;
    }
}
