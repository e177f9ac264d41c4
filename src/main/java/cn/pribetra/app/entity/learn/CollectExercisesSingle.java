/*
 * One exam-level row: course and exam ids, a title, and an int incorrectQuestionCount that
 * defaults to 0 when the field is missing.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class CollectExercisesSingle implements Serializable {
    private String courseId;
    private String examId;
    private int incorrectQuestionCount;
    private String title;

    public String getCourseId() {
        return courseId;
    }

    public String getExamId() {
        return examId;
    }

    public int getIncorrectQuestionCount() {
        return incorrectQuestionCount;
    }

    public String getTitle() {
        return title;
    }
}
