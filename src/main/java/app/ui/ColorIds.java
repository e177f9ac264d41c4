/*
 * One fixed integer color resource ID, kept as a compile-time constant.
 */
package app.ui;

public final class ColorIds {

    public static final int primaryColor = 2130968576;

}
