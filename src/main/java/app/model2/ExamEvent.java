package app.model2;

/**
 * An exam opened from the web page (event_exam callback).
 */
public class ExamEvent {
    String id;
    String examUri;
    String title;
    String desc;
    String examTime;
    String questionNum;
    String examTitle;
    String examId;
    String eventId;

    public ExamEvent(String id, String examUri, String title, String desc, String examTime,
                     String questionNum, String examTitle, String examId, String eventId) {
        this.id = id;
        this.examUri = examUri;
        this.title = title;
        this.desc = desc;
        this.examTime = examTime;
        this.questionNum = questionNum;
        this.examTitle = examTitle;
        this.examId = examId;
        this.eventId = eventId;
    }
}
