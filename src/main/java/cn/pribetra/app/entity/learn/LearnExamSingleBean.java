/*
 * Read-only holder for a user exam: its id, its title and a list of exam entries, each with an id,
 * title, question count, right count, right rate, status and studying flag. Both the outer type
 * and the nested type are Serializable, so the whole tree can be serialized together.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class LearnExamSingleBean implements Serializable {
    /**
     * Nothing in the class assigns these fields, so they stay null or 0 unless filled
     * reflectively, for example by deserialization. getLstExam returns the list itself, not a
     * copy.
     */
    private List<LearnExamSingleBean.SingleExamBean> lstExam;
    private String userExamId;
    private String userExamTitle;

    public List<LearnExamSingleBean.SingleExamBean> getLstExam() {
        return lstExam;
    }

    public String getUserExamId() {
        return userExamId;
    }

    public String getUserExamTitle() {
        return userExamTitle;
    }

    public static class SingleExamBean implements Serializable {
        private String id;
        private int isStudying;
        private int questionNum;
        /**
         * The right count and the right rate are held as text, so any arithmetic on them needs
         * parsing first.
         */
        private String rightQuestion;
        private String rightRate;
        private int status;
        private String title;

        public String getId() {
            return id;
        }

        public int getIsStudying() {
            return isStudying;
        }

        public int getQuestionNum() {
            return questionNum;
        }

        public String getRightQuestion() {
            return rightQuestion;
        }

        public String getRightRate() {
            return rightRate;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }
    }
}
