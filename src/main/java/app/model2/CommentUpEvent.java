package app.model2;

/**
 * A like on a comment from the web page; upFlag is the page's is_cancel value.
 */
public class CommentUpEvent {
    String commentId;
    String upFlag;

    public CommentUpEvent(String commentId, String upFlag) {
        this.commentId = commentId;
        this.upFlag = upFlag;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getUpFlag() {
        return upFlag;
    }
}
