/*
 * Wraps one text string given to the constructor.
 */
package app.model2;

public class TextBox {

    String text;

    public TextBox(String text) {
        this.text = text;
    }

}
