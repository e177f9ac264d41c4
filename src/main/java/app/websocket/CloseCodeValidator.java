/*
 * Checks a close code: closeCodeMessage returns an error text or null, and checkCloseCode turns
 * any text into an IllegalArgumentException.
 */
package app.websocket;

public final class CloseCodeValidator {
    static String closeCodeMessage(int code) {
        if (code < 1000 || code >= 5000) {
            return "Code must be in range [1000,5000): " + code;
        } else if ((code >= 1004 && code <= 1006) || (code >= 1012 && code <= 2999)) {
            return "Code " + code + " is reserved and may not be used.";
        } else {
            return null;
        }
    }

    static void checkCloseCode(int code) {
        String message = closeCodeMessage(code);
        if (message != null) {
            throw new IllegalArgumentException(message);
        }
    }
}
