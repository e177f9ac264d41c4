/*
 * A mutable holder for one public int value, zero by default.
 */
package app.model2;

public class IntBox {
    public int value;
}
