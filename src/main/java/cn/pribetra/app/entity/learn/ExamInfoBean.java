package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class ExamInfoBean implements Serializable {
    private String courseId;
    private int examTime;
    private String id;
    private int index;
    private int isDisplay;
    private String json;
    private String title;

    public String getCourseId() {
        return courseId;
    }

    public int getExamTime() {
        return examTime;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    public String getJson() {
        return json;
    }

    public String getTitle() {
        return title;
    }
}
