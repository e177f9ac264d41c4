/*
 * Holds one text string, set by the constructor and read through getText.
 */
package app.model2;

public class TextHolder {
    private String text;

    public TextHolder(String text) {
        this.text=text;
    }

    public String getText() {
        return text;
    }

}
