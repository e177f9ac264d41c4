/*
 * Data bean for a free exam listing: an isSpread int flag plus a list of LstExamBean entries. Each
 * entry describes one exam with ids, title, question count, score and status fields. All members
 * are plain getters and setters with no checks, so values pass through exactly as set. Several
 * fields are typed Object and hold whatever the deserializer or caller puts there.
 */
package cn.pribetra.app.entity.course;

import java.util.List;

public class FreeExamSingle {

    /**
     * An int flag with no range enforced here; an unset value reads 0.
     */
    private int isSpread;
    /**
     * Null until set; getLstExam returns the stored list itself.
     */
    private List<LstExamBean> lstExam;

    public int getIsSpread() {
        return isSpread;
    }

    public void setIsSpread(int isSpread) {
        this.isSpread = isSpread;
    }

    public List<LstExamBean> getLstExam() {
        return lstExam;
    }

    public void setLstExam(List<LstExamBean> lstExam) {
        this.lstExam = lstExam;
    }

    /**
     * A static nested class, so entries can be created without a FreeExamSingle instance.
     */
    public static class LstExamBean {

        private String courseId;
        /**
         * createDate, deviceId, incorrectQuestionCount and rightQuestion are typed Object, so
         * callers must check the runtime type before casting; a wrong cast fails with
         * ClassCastException.
         */
        private Object createDate;
        private Object deviceId;
        /**
         * doStatus is a String kept apart from the int status field, and the two are set and read
         * independently.
         */
        private String doStatus;
        private String examId;
        private String id;
        private Object incorrectQuestionCount;
        private int isStudying;
        private int questionNum;
        private Object rightQuestion;
        /**
         * rightRate is a double with no range enforced; nothing here ties it to questionNum or
         * rightQuestion.
         */
        private double rightRate;
        private int status;
        private String title;
        private String userId;

        public String getCourseId() {
            return courseId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public Object getCreateDate() {
            return createDate;
        }

        public void setCreateDate(Object createDate) {
            this.createDate = createDate;
        }

        public Object getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(Object deviceId) {
            this.deviceId = deviceId;
        }

        public String getDoStatus() {
            return doStatus;
        }

        public void setDoStatus(String doStatus) {
            this.doStatus = doStatus;
        }

        public String getExamId() {
            return examId;
        }

        public void setExamId(String examId) {
            this.examId = examId;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Object getIncorrectQuestionCount() {
            return incorrectQuestionCount;
        }

        public void setIncorrectQuestionCount(Object incorrectQuestionCount) {
            this.incorrectQuestionCount = incorrectQuestionCount;
        }

        public int getIsStudying() {
            return isStudying;
        }

        public void setIsStudying(int isStudying) {
            this.isStudying = isStudying;
        }

        public int getQuestionNum() {
            return questionNum;
        }

        public void setQuestionNum(int questionNum) {
            this.questionNum = questionNum;
        }

        public Object getRightQuestion() {
            return rightQuestion;
        }

        public void setRightQuestion(Object rightQuestion) {
            this.rightQuestion = rightQuestion;
        }

        public double getRightRate() {
            return rightRate;
        }

        public void setRightRate(double rightRate) {
            this.rightRate = rightRate;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
