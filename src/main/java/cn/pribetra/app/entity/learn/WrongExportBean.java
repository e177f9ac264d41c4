/*
 * Wraps a list of items for export, each carrying a question's content, answer, analysis, subject
 * name and the time it was answered wrongly, all as strings.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class WrongExportBean {
    private List<WrongExportItem> list;

    /**
     * Static nested so items can be built on their own; every field is a string stored unchanged
     * and null until set.
     */
    public static class WrongExportItem {
        private String analysis;
        private String answer;
        private String content;
        private String questionId;
        private String subjectName;
        /**
         * A time string kept as given, not parsed here.
         */
        private String wrongTime;

        public String getAnalysis() {
            return this.analysis;
        }

        public String getAnswer() {
            return this.answer;
        }

        public String getContent() {
            return this.content;
        }

        public String getQuestionId() {
            return this.questionId;
        }

        public String getSubjectName() {
            return this.subjectName;
        }

        public String getWrongTime() {
            return this.wrongTime;
        }

        public void setAnalysis(String analysis) {
            this.analysis = analysis;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public void setSubjectName(String subjectName) {
            this.subjectName = subjectName;
        }

        public void setWrongTime(String wrongTime) {
            this.wrongTime = wrongTime;
        }
    }

    /**
     * Returns the stored list itself, so edits through it change this bean; null until setList is
     * called.
     */
    public List<WrongExportItem> getList() {
        return this.list;
    }

    public void setList(List<WrongExportItem> list) {
        this.list = list;
    }
}
