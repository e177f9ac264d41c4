/*
 * Holds a scoring report: the user's score against a total, several rates, and a per-type list of
 * right rates. Both the report and its per-type entries implement Serializable, so a report can be
 * written out with its list attached when the list object itself is serializable.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;
import java.util.List;

public class UserReportBean implements Serializable {
    /**
     * Rates are doubles; nothing here fixes whether they are fractions or percentages, or bounds
     * them.
     */
    private double allRightRate;
    private double averageScore;
    private double beatUserRate;
    private double rightRate;
    /**
     * No check keeps score at or below totalScore.
     */
    private int score;
    private int totalScore;
    private List<TypeListBean> typeList;

    public double getAllRightRate() {
        return this.allRightRate;
    }

    public double getAverageScore() {
        return this.averageScore;
    }

    public double getBeatUserRate() {
        return this.beatUserRate;
    }

    public double getRightRate() {
        return this.rightRate;
    }

    public int getScore() {
        return this.score;
    }

    public int getTotalScore() {
        return this.totalScore;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it show in this report; null
     * until setTypeList is called.
     */
    public List<TypeListBean> getTypeList() {
        return this.typeList;
    }

    public void setAllRightRate(double allRightRate) {
        this.allRightRate = allRightRate;
    }

    public void setAverageScore(double averageScore) {
        this.averageScore = averageScore;
    }

    public void setBeatUserRate(double beatUserRate) {
        this.beatUserRate = beatUserRate;
    }

    public void setRightRate(double rightRate) {
        this.rightRate = rightRate;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public void setTypeList(List<TypeListBean> list) {
        this.typeList = list;
    }

    /**
     * A non-static inner class: outside UserReportBean an instance is made as report.new
     * TypeListBean(), and each entry holds a reference to its enclosing report.
     */
    public class TypeListBean implements Serializable {
        private double allTypeRightRate;
        private String typeName;
        private double typeRightRate;

        public double getAllTypeRightRate() {
            return this.allTypeRightRate;
        }

        /**
         * Returns an empty string in place of null so callers can show or join the name without a
         * null check; the field itself can still hold null.
         */
        public String getTypeName() {
            String typeName = this.typeName;
            return typeName == null ? "" : typeName;
        }

        public double getTypeRightRate() {
            return this.typeRightRate;
        }

        public void setAllTypeRightRate(double allTypeRightRate) {
            this.allTypeRightRate = allTypeRightRate;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public void setTypeRightRate(double typeRightRate) {
            this.typeRightRate = typeRightRate;
        }
    }
}
