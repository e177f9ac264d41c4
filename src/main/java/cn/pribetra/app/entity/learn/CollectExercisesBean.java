/*
 * One summary row: a course id, a title and an int count of collected questions, which reads 0
 * when absent.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class CollectExercisesBean implements Serializable {
    private int collectQuestionCount;
    private String courseId;
    private String title;

    public int getCollectQuestionCount() {
        return collectQuestionCount;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }
}
