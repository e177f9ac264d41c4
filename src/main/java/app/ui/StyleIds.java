/*
 * One fixed integer style resource ID, kept as a compile-time constant.
 */
package app.ui;

public final class StyleIds {

    public static final int mainStyle = 2131820812;

}
