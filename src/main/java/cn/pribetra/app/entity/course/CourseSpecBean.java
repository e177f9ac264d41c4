package cn.pribetra.app.entity.course;

import java.io.Serializable;

public class CourseSpecBean implements Serializable {
    private String courseId;
    private String cutoffPrice;
    private int displayType;
    private String id;
    private String img;
    private int isDelivery;
    private String name;
    private String price;
    private int stock;

    public String getCourseId() {
        return courseId;
    }

    public String getCutoffPrice() {
        return cutoffPrice;
    }

    public int getDisplayType() {
        return displayType;
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public int getIsDelivery() {
        return isDelivery;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public int getStock() {
        return stock;
    }
}
