package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class CourseInfo implements Serializable {
    private String courseModelId;
    private String courseName;
    private String detail;
    private String discount;
    private int displayType;
    private String imgUrl;
    private List<InfoTypesBean> infoTypes;
    private int isCollection;
    private int isUndercarriage;
    private int kgCount;
    private String preferentialTips;
    private String price;
    private int questionCount;
    private int sale;
    private String shareUrl;
    private int status;
    private int type;
    private int videoCount;
    private String videoUrl;

    public String getCourseModelId() {
        return courseModelId;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getDetail() {
        return detail;
    }

    public String getDiscount() {
        return discount;
    }

    public int getDisplayType() {
        return displayType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public List<InfoTypesBean> getInfoTypes() {
        return infoTypes;
    }

    public int getIsCollection() {
        return isCollection;
    }

    public int getIsUndercarriage() {
        return isUndercarriage;
    }

    public int getKgCount() {
        return kgCount;
    }

    public String getPreferentialTips() {
        return preferentialTips;
    }

    public String getPrice() {
        return price;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public int getSale() {
        return sale;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public static class InfoTypesBean implements Serializable {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
