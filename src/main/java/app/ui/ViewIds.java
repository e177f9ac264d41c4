/*
 * Fixed integer resource IDs for three views, as compile-time constants.
 */
package app.ui;

/**
 * 用于存储资源ID
 */
public final class ViewIds {

    public static final int firstView = 2131231717;
    public static final int secondView = 2131231718;
    public static final int thirdView = 2131231719;

}
