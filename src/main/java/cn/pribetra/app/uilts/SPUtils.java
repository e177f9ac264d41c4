/*
 * Returns the shared AppPreferences instance under two method names, getInstance and getIntance,
 * which behave identically.
 */
package cn.pribetra.app.uilts;

/**
 * The app's preferences, {@link AppPreferences}, under the name part of the code uses.
 */
public final class SPUtils {

    private SPUtils() {
    }

    public static AppPreferences getInstance() {
        return AppPreferences.getInstance();
    }

    public static AppPreferences getIntance() {
        return AppPreferences.getInstance();
    }
}
