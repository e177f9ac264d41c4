/*
 * Holds a list of collected-course records. Each record carries display fields, an isBuy flag, its
 * own userCollectCourseId and a local check flag. check is the only field with a setter, so a
 * selection screen can toggle it per row while every other value stays as read.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class CollectCourseBean implements Serializable {
    private List<CollectCourseList> records;

    public List<CollectCourseList> getRecords() {
        return records;
    }

    public static class CollectCourseList implements Serializable {
        private String courseName;
        private String discount;
        /**
         * A String here, while HotCourseBean.RecordsBean keeps displayType as an int, so code
         * shared by the two record types must handle both forms.
         */
        private String displayType;
        private String id;
        private String imgUrl;
        private int isBuy;
        private int kgCount;
        private String price;
        private int questionCount;
        private String sale;
        private int type;
        private String userCollectCourseId;
        private int videoCount;
        /**
         * Starts false for every record read in, so clearing a selection means resetting each
         * record in turn.
         */
        private boolean check;

        public String getCourseName() {
            return courseName;
        }

        public String getDiscount() {
            return discount;
        }

        public String getDisplayType() {
            return displayType;
        }

        public String getId() {
            return id;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getIsBuy() {
            return isBuy;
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

        public String getUserCollectCourseId() {
            return userCollectCourseId;
        }

        public int getVideoCount() {
            return videoCount;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
