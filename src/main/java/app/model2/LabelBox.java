/*
 * Wraps one label string, set once by the constructor.
 */
package app.model2;

public class LabelBox {

    String label;

    public LabelBox(String label) {
        this.label = label;
    }
}
