package alert;

/**
 * The alert_window object of a BEAN response; no caller reads its contents.
 */
public class AlertWindow {
}
