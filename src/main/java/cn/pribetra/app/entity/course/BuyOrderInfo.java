package cn.pribetra.app.entity.course;

import java.io.Serializable;

public class BuyOrderInfo implements Serializable {
    private String courseId;
    private String courseName;
    private String specId;
    private String specName;

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setSpecId(String specId) {
        this.specId = specId;
    }

    public void setSpecName(String specName) {
        this.specName = specName;
    }
}
