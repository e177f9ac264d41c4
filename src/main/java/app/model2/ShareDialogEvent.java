package app.model2;

/**
 * Asks the article page to share; the page's subscriber handles every ShareEvent through this type.
 */
public class ShareDialogEvent {
}
