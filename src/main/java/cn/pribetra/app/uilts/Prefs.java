/*
 * Returns the shared AppPreferences instance under another class name.
 */
package cn.pribetra.app.uilts;

/**
 * The app's preferences, {@link AppPreferences}, under the name part of the code uses.
 */
public final class Prefs {

    private Prefs() {
    }

    public static AppPreferences getInstance() {
        return AppPreferences.getInstance();
    }
}
