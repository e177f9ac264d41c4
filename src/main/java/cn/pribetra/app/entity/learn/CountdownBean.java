/*
 * Pairs an exam name with an int daysLeft, which reads 0 when absent.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class CountdownBean implements Serializable {
    private int daysLeft;
    private String examName;

    public int getDaysLeft() {
        return daysLeft;
    }

    public String getExamName() {
        return examName;
    }
}
