package app.model2;

/**
 * Posted when a list item starts loading; the list screen shows its progress dialog.
 */
public class ShowProgressEvent {
}
