/*
 * Wraps the list of free exam categories. Each entry carries ids, a name, an image url, a
 * listType, an int examCount and progress fields. doStatus, doneQuestion, questionCount and
 * rightQuestionRate are strings, so any arithmetic needs parsing first; for example, "12" done of
 * "40" gives 0.3.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class FreeCourseBean implements Serializable {
    /**
     * Null when the data lacks the list; the getter returns the held list directly.
     */
    private List<LstFreeExamCategoryBean> lstFreeExamCategory;

    public List<LstFreeExamCategoryBean> getLstFreeExamCategory() {
        return lstFreeExamCategory;
    }

    public static class LstFreeExamCategoryBean implements Serializable {
        private String courseId;
        private String courseTypeId;
        private String doStatus;
        private String doneQuestion;
        /**
         * The only numeric field in an entry; it reads 0 when absent.
         */
        private int examCount;
        private String id;
        private String imageUrl;
        private String listType;
        private String name;
        private String questionCount;
        private String rightQuestionRate;

        public String getCourseId() {
            return courseId;
        }

        public String getCourseTypeId() {
            return courseTypeId;
        }

        public String getDoStatus() {
            return doStatus;
        }

        public String getDoneQuestion() {
            return doneQuestion;
        }

        public int getExamCount() {
            return examCount;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getListType() {
            return listType;
        }

        public String getName() {
            return name;
        }

        public String getQuestionCount() {
            return questionCount;
        }

        public String getRightQuestionRate() {
            return rightQuestionRate;
        }
    }
}
