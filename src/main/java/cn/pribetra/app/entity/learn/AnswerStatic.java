/*
 * Places overall figures (allCount, allRightRate) beside user figures (userCount, userRightRate).
 * The class does not fix whether the rates are fractions or percentages.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class AnswerStatic implements Serializable {
    private int allCount;
    private double allRightRate;
    private int userCount;
    private double userRightRate;

    public int getAllCount() {
        return allCount;
    }

    public double getAllRightRate() {
        return allRightRate;
    }

    public int getUserCount() {
        return userCount;
    }

    public double getUserRightRate() {
        return userRightRate;
    }
}
