/*
 * Carries the daily spaced-review question pack: a due count, a total and a list of Question
 * entries, each with its own Option list. Every field has a plain getter and setter, so the bean
 * can be built by hand or filled field by field. Nothing checks that total equals the size of the
 * list or that dueCount stays within total; the three values are stored independently.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

/**
 * 每日检测（SRS）题包。
 */
public class SrsDailyBean {
    /**
     * The two counts default to 0, but questions defaults to null rather than an empty list, so
     * code that iterates getQuestions must handle null.
     */
    private int dueCount;
    private int total;
    private List<Question> questions;

    /** 今天到期的题数 */
    public int getDueCount() {
        return dueCount;
    }

    /** 下发的题数 */
    public int getTotal() {
        return total;
    }

    public List<Question> getQuestions() {
        return questions;
    }


    public void setDueCount(int dueCount) {
        this.dueCount = dueCount;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * One review question with its text, optional material, last wrong time, new flag, answer,
     * analysis and options; every field has its own setter and getter.
     */
    public static class Question {
        private String questionId;
        private String type;
        private String content;
        /**
         * isMaterial is an int, not a boolean, and no method ties it to materialContent, so the
         * two are read separately.
         */
        private int isMaterial;
        private String materialContent;
        /**
         * lastWrongAt is kept as text and is never parsed here, so any date format passes through
         * unchanged.
         */
        private String lastWrongAt;
        /**
         * The accessors for this field are isNew() and setNew(boolean), without a second "is" in
         * the method names.
         */
        private boolean isNew;
        private String answer;
        private String analysis;
        /**
         * options stays null until setOptions is called; the setter stores the list reference it
         * receives.
         */
        private List<Option> options;

        public String getQuestionId() {
            return questionId;
        }

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public int getIsMaterial() {
            return isMaterial;
        }

        public String getMaterialContent() {
            return materialContent;
        }

        public String getLastWrongAt() {
            return lastWrongAt;
        }

        public boolean isNew() {
            return isNew;
        }

        public String getAnswer() {
            return answer;
        }

        public String getAnalysis() {
            return analysis;
        }

        public List<Option> getOptions() {
            return options;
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

        public void setIsMaterial(int isMaterial) {
            this.isMaterial = isMaterial;
        }

        public void setLastWrongAt(String lastWrongAt) {
            this.lastWrongAt = lastWrongAt;
        }

        public void setMaterialContent(String materialContent) {
            this.materialContent = materialContent;
        }

        public void setNew(boolean aNew) {
            isNew = aNew;
        }

        public void setOptions(List<Option> options) {
            this.options = options;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * A single answer choice made of a label and its text; the order of choices is the order of
     * the list passed to setOptions.
     */
    public static class Option {
        private String label;
        private String content;

        public String getLabel() {
            return label;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
