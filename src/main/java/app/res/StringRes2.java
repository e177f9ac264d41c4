/*
 * Exposes a single string resource id as a constant set in a static initializer.
 */
package app.res;

public final class StringRes2  {

    /** 资源 ID（在静态块中赋值）。 */
    public static final int stringId;

    static {
        stringId = 2131821090;
    }

}
