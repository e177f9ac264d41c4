/*
 * Read-only share figures for a course: a cutoff price held as text, plus question and video
 * counts.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class ShareCourseBean implements Serializable {
    private String cutoffPrice;
    private int questionCount;
    private int videoCount;

    public String getCutoffPrice() {
        return cutoffPrice;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public int getVideoCount() {
        return videoCount;
    }
}
