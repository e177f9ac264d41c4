/*
 * Holds one layout resource identifier as a constant set once in a static initializer.
 */
package res;

public final class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131493126;
    }
}
