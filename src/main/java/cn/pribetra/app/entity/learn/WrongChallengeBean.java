/*
 * Describes one question answered wrongly: the category and chapter it sits in, its content, when
 * it was last missed and how many times, with a derived flag for repeat misses.
 */
package cn.pribetra.app.entity.learn;

public class WrongChallengeBean {
    private String categoryName;
    private String chapterName;
    private String content;
    private String examId;
    /**
     * Time kept as a string; not parsed or compared here.
     */
    private String lastWrongAt;
    private String questionId;
    /**
     * Plain int, 0 until set; the setter accepts any value.
     */
    private int wrongCount;

    public String getCategoryName() {
        return this.categoryName;
    }

    public String getChapterName() {
        return this.chapterName;
    }

    public String getContent() {
        return this.content;
    }

    public String getExamId() {
        return this.examId;
    }

    public String getLastWrongAt() {
        return this.lastWrongAt;
    }

    public String getQuestionId() {
        return this.questionId;
    }

    public int getWrongCount() {
        return this.wrongCount;
    }

    /**
     * Computed from wrongCount on each call, with an inclusive threshold: 2 gives false, 3 gives
     * true, and a negative count gives false.
     */
    public boolean isFrequentWrong() {
        return this.wrongCount >= 3;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setLastWrongAt(String lastWrongAt) {
        this.lastWrongAt = lastWrongAt;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }
}
