/*
 * Serializable submission of a practice session: exam id, scenario and user id, plus a list of
 * per-question answers. Both the outer class and the nested answer class fix serialVersionUID at
 * 1L, so Java serialization will not reject a stored stream just because the class shape changed;
 * field changes have to stay compatible by hand.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;
import java.util.List;

public class PracticeSubmitBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static nested class, so it serializes without a hidden reference to an outer instance. It
     * must implement Serializable itself, or serializing the answers list would fail.
     */
    public static class FullAnswer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * scenario exists both here and on the outer object as separate fields; neither is copied
         * to the other.
         */
        private String questionId, userAnswer, scenario, userAnswerId;
        /**
         * Boxed Integers, so each can be null, telling an omitted value apart from 0; unboxing one
         * without a check throws NullPointerException.
         */
        private Integer viewAnalysis,durationMs,isGuessed,isRight,rating;//Integer code字段可以空

        public Integer getDurationMs() {
            return durationMs;
        }

        public Integer getIsGuessed() {
            return isGuessed;
        }

        public Integer getIsRight() {
            return isRight;
        }

        public String getQuestionId() {
            return questionId;
        }

        public Integer getRating() {
            return rating;
        }

        public String getScenario() {
            return scenario;
        }

        public String getUserAnswer() {
            return userAnswer;
        }

        public String getUserAnswerId() {
            return userAnswerId;
        }

        public Integer getViewAnalysis() {
            return viewAnalysis;
        }

        public void setDurationMs(Integer durationMs) {
            this.durationMs = durationMs;
        }

        public void setIsGuessed(Integer isGuessed) {
            this.isGuessed = isGuessed;
        }

        public void setIsRight(Integer isRight) {
            this.isRight = isRight;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public void setRating(Integer rating) {
            this.rating = rating;
        }

        public void setScenario(String scenario) {
            this.scenario = scenario;
        }

        public void setUserAnswer(String userAnswer) {
            this.userAnswer = userAnswer;
        }

        public void setUserAnswerId(String userAnswerId) {
            this.userAnswerId = userAnswerId;
        }

        public void setViewAnalysis(Integer viewAnalysis) {
            this.viewAnalysis = viewAnalysis;
        }
    }

    /**
     * Declared as List, so serialization only succeeds if the concrete list passed to setAnswers
     * is itself serializable.
     */
    private List<FullAnswer> answers;
    private String examId, scenario, userId;

    public List<FullAnswer> getAnswers() {
        return answers;
    }

    public String getExamId() {
        return examId;
    }

    public String getScenario() {
        return scenario;
    }

    public String getUserId() {
        return userId;
    }

    public void setAnswers(List<FullAnswer> answers) {
        this.answers = answers;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
