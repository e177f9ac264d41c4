/*
 * Fixed integer resource IDs for two views, as compile-time constants.
 */
package app.res2;

/**
 * 用于存储资源ID
 */
public final class ViewIdsL {

    public static final int firstViewId = 2131299404;
    public static final int secondViewId = 2131299405;

}
