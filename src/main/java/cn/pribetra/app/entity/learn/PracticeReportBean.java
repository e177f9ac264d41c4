/*
 * Practice report made of three lists: per-question items, per-type statistics and wrong-answer
 * entries, each a nested static class with getters and setters. The lists start as empty
 * ArrayLists, so a newly built report can be iterated without a null check unless a setter later
 * stores null. Nothing here links the lists, so a question's state and a type's right count are
 * kept independently and are never reconciled.
 */
package cn.pribetra.app.entity.learn;

import java.util.ArrayList;

// ===== 实体 =====
public class PracticeReportBean {
    /**
     * Tally for one question type. total and right are stored separately and nothing keeps right
     * at or below total. A caller deriving a ratio must handle total 0 and integer division: right
     * 3 over total 4 in int arithmetic gives 0, not 0.75.
     */
    public static class TypeStat {
        private String typeName;
        /**
         * The type code is an int here, while QuestionItem keeps type as a String; this class
         * converts between neither.
         */
        private int type;
        private int total;
        private int right;

        public void setRight(int right) {
            this.right = right;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public int getRight() {
            return right;
        }

        public int getTotal() {
            return total;
        }

        public int getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * Just two strings; it records no question id, so the entry cannot be matched back to a
     * QuestionItem through this class.
     */
    public static class WrongItem {
        private String answer;
        private String content;

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAnswer() {
            return answer;
        }

        public String getContent() {
            return content;
        }
    }
    //题目
    public static class QuestionItem {
        /**
         * All text fields default to null, including userAnswer for a question that was never
         * answered.
         */
        private String content,correctAnswer,questionId,type,typeName,userAnswer;
        /**
         * index and state are plain ints with no range check, so any value set is kept, and both
         * read 0 when unset.
         */
        private int index,state;

        public void setContent(String content) {
            this.content = content;
        }

        public void setCorrectAnswer(String correctAnswer) {
            this.correctAnswer = correctAnswer;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public void setUserAnswer(String userAnswer) {
            this.userAnswer = userAnswer;
        }

        public String getContent() {
            return content;
        }

        public String getCorrectAnswer() {
            return correctAnswer;
        }

        public int getIndex() {
            return index;
        }

        public String getQuestionId() {
            return questionId;
        }

        public int getState() {
            return state;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getUserAnswer() {
            return userAnswer;
        }
    }

    /**
     * The getters return these lists themselves, so adding to a returned list changes the report
     * directly.
     */
    private ArrayList<QuestionItem> questions = new ArrayList<>();
    private ArrayList<TypeStat> typeStats = new ArrayList<>();
    private ArrayList<WrongItem> wrongs = new ArrayList<>();

    public ArrayList<QuestionItem> getQuestions() {
        return questions;
    }

    public ArrayList<TypeStat> getTypeStats() {
        return typeStats;
    }

    public ArrayList<WrongItem> getWrongs() {
        return wrongs;
    }

    public void setQuestions(ArrayList<QuestionItem> questions) {
        this.questions = questions;
    }

    public void setTypeStats(ArrayList<TypeStat> typeStats) {
        this.typeStats = typeStats;
    }

    public void setWrongs(ArrayList<WrongItem> wrongs) {
        this.wrongs = wrongs;
    }
}
