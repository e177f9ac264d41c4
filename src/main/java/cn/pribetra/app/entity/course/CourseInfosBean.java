package cn.pribetra.app.entity.course;

import java.io.Serializable;

public class CourseInfosBean implements Serializable {
    private String courseId;
    private String courseName;
    private String imgUrl;
    private String price;
    private String specName;
    private String validEndTime;
    private String validStartTime;

    public String getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getSpecName() {
        return specName;
    }

    public String getValidEndTime() {
        return validEndTime;
    }

    public String getValidStartTime() {
        return validStartTime;
    }
}
