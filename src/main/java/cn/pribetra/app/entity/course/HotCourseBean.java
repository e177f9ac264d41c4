/*
 * Holds one page of course records together with a separate total count. Each nested record
 * carries a single course's display fields. No code here assigns a field, so each one keeps its
 * Java default (null or 0) unless it is filled reflectively, for example by a JSON mapper.
 */
package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class HotCourseBean implements Serializable {
    private List<RecordsBean> records;
    /**
     * Kept apart from records.size() and never checked against it, so total can be larger than the
     * number of records held.
     */
    private int total;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public int getTotal() {
        return total;
    }

    public static class RecordsBean implements Serializable {
        private String courseName;
        private String discount;
        private int displayType;
        private String id;
        private String imgUrl;
        private int kgCount;
        private String price;
        private int questionCount;
        private String sale;
        private int type;
        private int videoCount;

        public String getCourseName() {
            return courseName;
        }

        public String getDiscount() {
            return discount;
        }

        public int getDisplayType() {
            return displayType;
        }

        public String getId() {
            return id;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getKgCount() {
            return kgCount;
        }

        public String getPrice() {
            return price;
        }

        public int getQuestionCount() {
            return questionCount;
        }

        public String getSale() {
            return sale;
        }

        public int getType() {
            return type;
        }

        public int getVideoCount() {
            return videoCount;
        }
    }
}
