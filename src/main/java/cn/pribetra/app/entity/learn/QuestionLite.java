/*
 * Read-only short form of a question: its content, its type, and the id and title of the exam it
 * belongs to.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class QuestionLite implements Serializable {
    private String content;
    private String examId;
    private String examTitle;
    private String type;

    public String getContent() {
        return content;
    }

    public String getExamId() {
        return examId;
    }

    public String getExamTitle() {
        return examTitle;
    }

    public String getType() {
        return type;
    }
}
