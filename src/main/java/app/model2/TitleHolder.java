/*
 * Exposes a package-visible title field through getTitle; it starts null.
 */
package app.model2;

public class TitleHolder {
    String title;

    public String getTitle() {
        return title;
    }
}
