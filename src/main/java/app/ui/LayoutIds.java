/*
 * One fixed integer layout resource ID, kept as a compile-time constant.
 */
package app.ui;

/**
 * 用于存储资源ID
 */
public final class LayoutIds {

    public static final int mainLayout = 2131493370;

}
