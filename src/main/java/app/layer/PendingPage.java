package app.layer;

/**
 * The question a layer page is opened for: set where the question is shown, read when its
 * related page opens, cleared on logout.
 */
public final class PendingPage {

    private static volatile String pending;

    private PendingPage() { }

    public static void setPending(String questionId) {
        pending = questionId;
    }

    public static String getPending() {
        return pending;
    }

    public static void clearPending() {
        pending = null;
    }
}
