/*
 * Holds four fixed int ID constants together for use by other code.
 */
package app.resources2;

public final class ResourceIdsPrimary {
    public static final int idFirst = 2131165390;
    public static final int idSecond = 2131165391;
    public static final int idThird = 2131165392;
    public static final int idFourth = 2131165432;
}
