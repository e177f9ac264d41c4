package app.model2;

/**
 * Posted by the web page's comment_list callback: the article page switches to its comments.
 */
public class CommentListEvent {
}
