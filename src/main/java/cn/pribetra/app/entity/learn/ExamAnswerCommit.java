/*
 * Outgoing payload for an exam submission, built through setters. It takes exam, user and attempt
 * ids, a question count, one FullAnswer per question and an errorWQuestionDTO list of question-id
 * and answer pairs. Only errorWQuestionDTO and FullAnswer.isRight can be read back; every other
 * value is write-only, so the object is assembled for serialization rather than for inspection.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;
import java.util.List;

public class ExamAnswerCommit implements Serializable {
    private List<ErrorWQuestion> errorWQuestionDTO;
    private String examId;
    private List<FullAnswer> fullAnswers;
    /**
     * Held as a String, so the caller formats the number itself; for example, 20 is passed as
     * "20".
     */
    private String questionCount;
    private String userExamId;
    private String userId;

    public List<ErrorWQuestion> getErrorWQuestionDTO() {
        return errorWQuestionDTO;
    }

    public void setErrorWQuestionDTO(List<ErrorWQuestion> errorWQuestionDTO) {
        this.errorWQuestionDTO = errorWQuestionDTO;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setFullAnswers(List<FullAnswer> fullAnswers) {
        this.fullAnswers = fullAnswers;
    }

    public void setQuestionCount(String questionCount) {
        this.questionCount = questionCount;
    }

    public void setUserExamId(String userExamId) {
        this.userExamId = userExamId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public static class ErrorWQuestion implements Serializable {
        private String questionId;
        private String userAnswer;

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public void setUserAnswer(String userAnswer) {
            this.userAnswer = userAnswer;
        }
    }

    public static class FullAnswer implements Serializable {
        /**
         * isRight, isGuessed and viewAnalysis are int flags whose values this class does not
         * define. Only isRight has a getter, so callers can tally results from the list they
         * built.
         */
        private int isRight;
        /**
         * Held as a long. An int would top out at 2147483647 ms, about 24.8 days.
         */
        private long durationMs;
        private int isGuessed;
        private String questionId;
        private int rating;
        private String scenario;
        private String userAnswer;
        private int viewAnalysis;

        public int getIsRight() {
            return isRight;
        }

        public void setDurationMs(long durationMs) {
            this.durationMs = durationMs;
        }

        public void setIsGuessed(int isGuessed) {
            this.isGuessed = isGuessed;
        }

        public void setIsRight(int isRight) {
            this.isRight = isRight;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public void setRating(int rating) {
            this.rating = rating;
        }

        public void setScenario(String scenario) {
            this.scenario = scenario;
        }

        public void setUserAnswer(String userAnswer) {
            this.userAnswer = userAnswer;
        }

        public void setViewAnalysis(int viewAnalysis) {
            this.viewAnalysis = viewAnalysis;
        }
    }
}
