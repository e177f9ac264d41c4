/*
 * Holds question-progress figures: done and total question counts as ints, and a rank rate and
 * right rate as doubles. Values pass through setters unchanged, so nothing keeps doneQuestCount at
 * or below questCount or the rates in any range.
 */
package cn.pribetra.app.entity.learn;

public class LearnExamSpeed {
    private int doneQuestCount;
    private int questCount;
    private double rankRate;
    private double rightRate;

    public int getDoneQuestCount() {
        return doneQuestCount;
    }

    public int getQuestCount() {
        return questCount;
    }

    public double getRankRate() {
        return rankRate;
    }

    public double getRightRate() {
        return rightRate;
    }

    public void setDoneQuestCount(int doneQuestCount) {
        this.doneQuestCount = doneQuestCount;
    }

    public void setQuestCount(int questCount) {
        this.questCount = questCount;
    }

    public void setRankRate(double rankRate) {
        this.rankRate = rankRate;
    }

    public void setRightRate(double rightRate) {
        this.rightRate = rightRate;
    }

}
