package app.model2;

/**
 * Posted after a comment was sent: the article page reloads its comments.
 */
public class CommentPostedEvent {
}
