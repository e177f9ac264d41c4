/*
 * Collects one learning report: study days, daily and overall question, knowledge and video
 * figures, comparison rates, a weekly right-rate trend, a related hot course from HotCourseBean
 * and two chapter entries. Nested static classes model pieces of report data: ReportDataBean wraps
 * a coded response with an isOk check, WeakPointBean and AbilityRadarBean hold per-subject counts,
 * with the radar bean deriving a rounded percentage, and the trend and chapter classes each hold
 * one week or one chapter. The outer bean only stores and returns values; the only logic lives in
 * isOk and getRightRate.
 */
package cn.pribetra.app.entity.learn;

import cn.pribetra.app.entity.course.HotCourseBean;

import java.util.List;

public class LearnReportBean {
    /**
     * Held as a String while the other day counts are ints, so callers must convert it before
     * doing arithmetic.
     */
    private String allStudyDay;
    private String courseTypeName;
    private int dayMasterKnowledge;
    private int dayStudyQuestion;
    private int dayStudyVideoTime;
    /**
     * Reuses a nested record type from the course package, so changes to HotCourseBean.RecordsBean
     * reshape this report as well.
     */
    private HotCourseBean.RecordsBean hotsCourse;
    /**
     * jieInfo and zhangInfo share the ReportChapterEntity type, each holding a title and an
     * error-rate string.
     */
    private ReportChapterEntity jieInfo;
    private int masterKnowledge;
    private double studyCurrentRightRate;
    private double studyKnowledgeFaultUser;
    private int studyQuestion;
    private int studyQuestionDay;
    private double studyQuestionFaultUser;
    private int studyVideoDay;
    private double studyVideoFaultUser;
    private int studyVideoTime;
    /**
     * Entries keep whatever order they were set in; nothing here sorts them by weekTime.
     */
    private List<StudyWeekQuestionRightRateTrendBean> studyWeekQuestionRightRateTrend;
    private ReportChapterEntity zhangInfo;

    public String getAllStudyDay() {
        return this.allStudyDay;
    }

    public String getCourseTypeName() {
        return this.courseTypeName;
    }

    public int getDayMasterKnowledge() {
        return this.dayMasterKnowledge;
    }

    public int getDayStudyQuestion() {
        return this.dayStudyQuestion;
    }

    public int getDayStudyVideoTime() {
        return this.dayStudyVideoTime;
    }

    public HotCourseBean.RecordsBean getHotsCourse() {
        return this.hotsCourse;
    }

    public ReportChapterEntity getJieInfo() {
        return this.jieInfo;
    }

    public int getMasterKnowledge() {
        return this.masterKnowledge;
    }

    public double getStudyCurrentRightRate() {
        return this.studyCurrentRightRate;
    }

    public double getStudyKnowledgeFaultUser() {
        return this.studyKnowledgeFaultUser;
    }

    public int getStudyQuestion() {
        return this.studyQuestion;
    }

    public int getStudyQuestionDay() {
        return this.studyQuestionDay;
    }

    public double getStudyQuestionFaultUser() {
        return this.studyQuestionFaultUser;
    }

    public int getStudyVideoDay() {
        return this.studyVideoDay;
    }

    public double getStudyVideoFaultUser() {
        return this.studyVideoFaultUser;
    }

    public int getStudyVideoTime() {
        return this.studyVideoTime;
    }

    public List<StudyWeekQuestionRightRateTrendBean> getStudyWeekQuestionRightRateTrend() {
        return this.studyWeekQuestionRightRateTrend;
    }

    public ReportChapterEntity getZhangInfo() {
        return this.zhangInfo;
    }

    public void setAllStudyDay(String allStudyDay) {
        this.allStudyDay = allStudyDay;
    }

    public void setCourseTypeName(String courseTypeName) {
        this.courseTypeName = courseTypeName;
    }

    public void setDayMasterKnowledge(int dayMasterKnowledge) {
        this.dayMasterKnowledge = dayMasterKnowledge;
    }

    public void setDayStudyQuestion(int dayStudyQuestion) {
        this.dayStudyQuestion = dayStudyQuestion;
    }

    public void setDayStudyVideoTime(int dayStudyVideoTime) {
        this.dayStudyVideoTime = dayStudyVideoTime;
    }

    public void setHotsCourse(HotCourseBean.RecordsBean hotsCourse) {
        this.hotsCourse = hotsCourse;
    }

    public void setJieInfo(ReportChapterEntity jieInfo) {
        this.jieInfo = jieInfo;
    }

    public void setMasterKnowledge(int masterKnowledge) {
        this.masterKnowledge = masterKnowledge;
    }

    public void setStudyCurrentRightRate(double studyCurrentRightRate) {
        this.studyCurrentRightRate = studyCurrentRightRate;
    }

    public void setStudyKnowledgeFaultUser(double studyKnowledgeFaultUser) {
        this.studyKnowledgeFaultUser = studyKnowledgeFaultUser;
    }

    public void setStudyQuestion(int studyQuestion) {
        this.studyQuestion = studyQuestion;
    }

    public void setStudyQuestionDay(int studyQuestionDay) {
        this.studyQuestionDay = studyQuestionDay;
    }

    public void setStudyQuestionFaultUser(double studyQuestionFaultUser) {
        this.studyQuestionFaultUser = studyQuestionFaultUser;
    }

    public void setStudyVideoDay(int studyVideoDay) {
        this.studyVideoDay = studyVideoDay;
    }

    public void setStudyVideoFaultUser(double studyVideoFaultUser) {
        this.studyVideoFaultUser = studyVideoFaultUser;
    }

    public void setStudyVideoTime(int studyVideoTime) {
        this.studyVideoTime = studyVideoTime;
    }

    public void setStudyWeekQuestionRightRateTrend(List<StudyWeekQuestionRightRateTrendBean> studyWeekQuestionRightRateTrend) {
        this.studyWeekQuestionRightRateTrend = studyWeekQuestionRightRateTrend;
    }

    public void setZhangInfo(ReportChapterEntity zhangInfo) {
        this.zhangInfo = zhangInfo;
    }

    /**
     * Wraps a response with a String code, an untyped data payload, a type and a user id; callers
     * cast data themselves.
     */
    public static class ReportDataBean {
        private String code;
        /**
         * Declared as Object, so its runtime type depends on how it was filled; casting without a
         * check can throw ClassCastException.
         */
        private Object data;
        private String type;
        private String userId;

        public String getCode() {
            return this.code;
        }

        public Object getData() {
            return this.data;
        }

        public String getType() {
            return this.type;
        }

        public String getUserId() {
            return this.userId;
        }

        public boolean isOk() {
            // Putting the constant first makes a null code return false instead of throwing; the
            // match is case-sensitive, so "OK" or " ok" also return false.
            return "ok".equals(this.code);
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Per-subject wrong-answer count; no ordering or ranking by wrongCount happens in this class.
     */
    public static class WeakPointBean {
        private String subjectCode;
        private String subjectName;
        private int wrongCount;

        public String getSubjectCode() {
            return this.subjectCode;
        }

        public String getSubjectName() {
            return this.subjectName;
        }

        public int getWrongCount() {
            return this.wrongCount;
        }

        public void setSubjectCode(String subjectCode) {
            this.subjectCode = subjectCode;
        }

        public void setSubjectName(String subjectName) {
            this.subjectName = subjectName;
        }

        public void setWrongCount(int wrongCount) {
            this.wrongCount = wrongCount;
        }
    }

    /**
     * Per-subject right and total counts; only getRightRate turns them into a percentage, and no
     * field stores that value.
     */
    public static class AbilityRadarBean {
        private int rightCount;
        private String subjectCode;
        private String subjectName;
        private int total;

        public int getRightCount() {
            return this.rightCount;
        }

        /**
         * Computes the rounded whole-number percentage of right answers: for rightCount 7 and
         * total 9, 700.0 / 9 is about 77.78, which rounds to 78. A total of 0 or below returns 0,
         * so there is no division by zero.
         */
        public int getRightRate() {
            int total = this.total;
            if (total <= 0) {
                return 0;
            }
            // Multiplying by 100.0 first forces double arithmetic, so 7 of 9 does not truncate to
            // 0 as int division would. Math.round yields a long, cast back to int. Nothing clamps
            // the result, so a rightCount above total gives more than 100.
            return (int) Math.round((this.rightCount * 100.0) / ((double) total));
        }

        public String getSubjectCode() {
            return this.subjectCode;
        }

        public String getSubjectName() {
            return this.subjectName;
        }

        public int getTotal() {
            return this.total;
        }

        public void setRightCount(int rightCount) {
            this.rightCount = rightCount;
        }

        public void setSubjectCode(String subjectCode) {
            this.subjectCode = subjectCode;
        }

        public void setSubjectName(String subjectName) {
            this.subjectName = subjectName;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    public static class StudyWeekQuestionRightRateTrendBean {
        /**
         * Stored as float, unlike the double rates in the outer class; the week label stays a raw
         * string.
         */
        private float weekRightRate;
        private String weekTime;

        public float getWeekRightRate() {
            return this.weekRightRate;
        }

        public String getWeekTime() {
            return this.weekTime;
        }

        public void setWeekRightRate(float weekRightRate) {
            this.weekRightRate = weekRightRate;
        }

        public void setWeekTime(String weekTime) {
            this.weekTime = weekTime;
        }
    }

    public static class ReportChapterEntity {
        /**
         * The error rate is text, not a number, so callers parse it or display it as given.
         */
        private String errorRate;
        private String title;

        public String getErrorRate() {
            return this.errorRate;
        }

        public String getTitle() {
            return this.title;
        }

        public void setErrorRate(String errorRate) {
            this.errorRate = errorRate;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
