/*
 * Per-course summary with course id, title, incorrectQuestionCount and masteredCount. The class
 * does not tie the two counts to each other or check their ranges.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class ErrorExercisesBean implements Serializable {
    private String courseId;
    private int incorrectQuestionCount;
    private int masteredCount;
    private String title;

    public String getCourseId() {
        return courseId;
    }

    public int getIncorrectQuestionCount() {
        return incorrectQuestionCount;
    }

    public int getMasteredCount() {
        return masteredCount;
    }

    public String getTitle() {
        return title;
    }
}
