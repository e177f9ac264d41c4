/*
 * Holds two strings, set together by the constructor.
 */
package app.model2;

public class StringPair {
    String first;
    String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
