package cn.pribetra.app.entity;

import java.io.Serializable;

import java.util.List;

public class CourseTypeClass implements Serializable {
    private List<CourseTypesBean> courseTwoTypes;
    private String courseTypeName;
    private List<CourseTypesBean> courseTypes;
    private String parentCourseTypeName;

    public List<CourseTypesBean> getCourseTwoTypes() {
        return courseTwoTypes;
    }

    public String getCourseTypeName() {
        return courseTypeName;
    }

    public List<CourseTypesBean> getCourseTypes() {
        return courseTypes;
    }

    public String getParentCourseTypeName() {
        return parentCourseTypeName;
    }

    public static class CourseTypesBean implements Serializable {
        private String id;
        private String level;
        private String name;

        public String getId() {
            return id;
        }

        public String getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }
    }
}
