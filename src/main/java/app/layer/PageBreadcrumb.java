package app.layer;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer pages the user has walked through, oldest first.
 */
public final class PageBreadcrumb {

    private static final List<String> PATH = new ArrayList<>();

    private PageBreadcrumb() { }

    /** Appends a page code; the same code twice in a row is kept once. */
    public static synchronized void push(String pageCode) {
        if (pageCode == null || pageCode.trim().isEmpty()) return;
        String code = pageCode.trim();
        if (!PATH.isEmpty() && PATH.get(PATH.size() - 1).equals(code)) return;
        PATH.add(code);
    }

    /** Removes the last code only when it is the given one. */
    public static synchronized void popIfLast(String pageCode) {
        if (pageCode == null || PATH.isEmpty()) return;
        if (PATH.get(PATH.size() - 1).equals(pageCode.trim())) PATH.remove(PATH.size() - 1);
    }

    public static void enter(String pageCode) {
        push(pageCode);
    }

    public static void leave(String pageCode) {
        popIfLast(pageCode);
    }

    public static synchronized void clear() {
        PATH.clear();
    }

    /** The path by the pages' names (a code LayerRegistry doesn't know as itself), as "a > b > c", or "" when empty. */
    public static synchronized String describePath() {
        StringBuilder sb = new StringBuilder();
        for (String code : PATH) {
            if (sb.length() > 0) sb.append(" > ");
            AxisSystem layer = LayerRegistry.findLayer(code);
            sb.append(layer == LayerRegistry.unknownLayer ? code : layer.getName());
        }
        return sb.toString();
    }
}
