package app.model2;

/**
 * A reply requested from the web page: the article, the comment replied to and its author.
 */
public class CommentEvent {
    String articleId;
    String commentId;
    String nickname;

    public CommentEvent(String articleId, String commentId, String nickname) {
        this.articleId = articleId;
        this.commentId = commentId;
        this.nickname = nickname;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getNickname() {
        return nickname;
    }
}
