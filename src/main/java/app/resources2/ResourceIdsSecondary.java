/*
 * Holds one fixed int ID constant for use by other code.
 */
package app.resources2;

public final class ResourceIdsSecondary {
    public static final int idSingle = 2131298138;
}
