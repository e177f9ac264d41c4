/*
 * Holds one string fixed at construction and read through getValue.
 */
package app.model2;

public class ValueHolder {
    private final String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
