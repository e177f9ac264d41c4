/*
 * Holds the result of one finished exam attempt for a user: ids, the incorrect-answer text,
 * counts, score and a flag, plus a list of per-class records in the nested
 * LstUserExamClassRecodeBean. Every member is a plain getter or setter with no checks. Any
 * reference field reads null until it is set, and qeustionClass reads false. The list is stored
 * and handed back as the same reference.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class ExamCollectAnswerCommit {
    private String examId;
    /**
     * The incorrect answers are kept as one String, and nothing here parses or checks its format.
     */
    private String incorrectAnswers;
    private List<LstUserExamClassRecodeBean> lstUserExamClassRecode;
    /**
     * Boolean with an "is" getter; the accessor names follow the field's spelling as it stands.
     */
    private boolean qeustionClass;
    /**
     * questionCount, rightQuestion and score are Strings, not numbers, so any arithmetic needs
     * parsing first; for example, Integer.parseInt(null) throws NumberFormatException.
     */
    private String questionCount;
    private String rightQuestion;
    private String score;
    private String userExamId;
    private String userId;

    public String getExamId() {
        return this.examId;
    }

    public String getIncorrectAnswers() {
        return this.incorrectAnswers;
    }

    public List<LstUserExamClassRecodeBean> getLstUserExamClassRecode() {
        return this.lstUserExamClassRecode;
    }

    public String getQuestionCount() {
        return this.questionCount;
    }

    public String getRightQuestion() {
        return this.rightQuestion;
    }

    public String getScore() {
        return this.score;
    }

    public String getUserExamId() {
        return this.userExamId;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isQeustionClass() {
        return this.qeustionClass;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setIncorrectAnswers(String incorrectAnswers) {
        this.incorrectAnswers = incorrectAnswers;
    }

    public void setLstUserExamClassRecode(List<LstUserExamClassRecodeBean> lstUserExamClassRecode) {
        this.lstUserExamClassRecode = lstUserExamClassRecode;
    }

    public void setQeustionClass(boolean qeustionClass) {
        this.qeustionClass = qeustionClass;
    }

    public void setQuestionCount(String questionCount) {
        this.questionCount = questionCount;
    }

    public void setRightQuestion(String rightQuestion) {
        this.rightQuestion = rightQuestion;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setUserExamId(String userExamId) {
        this.userExamId = userExamId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A per-class record nested in the commit. Unlike the outer counts, its rightRate is an int,
     * so it cannot hold a fractional rate.
     */
    public static class LstUserExamClassRecodeBean {
        private String createTime;
        private String examClassId;
        private String examLogId;
        private String id;
        /**
         * Defaults to 0 when never set, which cannot be told apart from a real zero rate.
         */
        private int rightRate;

        public String getCreateTime() {
            return this.createTime;
        }

        public String getExamClassId() {
            return this.examClassId;
        }

        public String getExamLogId() {
            return this.examLogId;
        }

        public String getId() {
            return this.id;
        }

        public int getRightRate() {
            return this.rightRate;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setExamClassId(String examClassId) {
            this.examClassId = examClassId;
        }

        public void setExamLogId(String examLogId) {
            this.examLogId = examLogId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setRightRate(int rightRate) {
            this.rightRate = rightRate;
        }
    }
}
