/*
 * Sorts layout style names into the GRID, LIST or PAPER families that the native container can
 * render, and NONE for anything else. kindOf matches a trimmed, case-sensitive name against the
 * family arrays, and supported is true for any kind other than NONE. UNSUPPORTED_CONTAINERS is
 * only a published list that kindOf never consults, so any unknown name is NONE as well.
 */
package cn.pribetra.app.container;

/**
 * 原生容器可承载的布局样式清单与分类。
 */
public final class StyleCapability {

    private StyleCapability() {
    }

    /** 网格体系。 */
    private static final String[] GRID = {"portal"};
    /** 论文体系。 */
    private static final String[] PAPER = {"paper"};
    /** 列表体系。 */
    private static final String[] LIST = new String[]{
            "list", "detail", "banner", "course", "msg", "activity",
            "invite", "ai-explain", "ai-card", "search", "relate", "feedback"
    };
    /** 容器可承载的体系全集。 */
    public static final String[] SUPPORTED_CONTAINERS = concat(GRID, LIST, PAPER);
    /** 暂不支持的体系。 */
    public static final String[] UNSUPPORTED_CONTAINERS = {
            "tree", "exam", "graph", "data", "task", "member", "coin", "biz", "generic",
            "custom", "profile", "report", "order", "package", "achievement", "rank",
            "note-paper", "note-text", "note-graphic", "note-prop"
    };

    public enum Kind {
        GRID,
        LIST,
        PAPER,
        NONE
    }

    /**
     * 列数不在 2~5 时归一到 3。
     */
    public static int columnsOf(int raw) {
        // Examples: 4 stays 4, while 0, 1 and 6 all become 3.
        return raw >= 2 && raw <= 5 ? raw : 3;
    }

    private static String[] concat(final String[]... parts) {
        int n = 0;
        for (final String[] part : parts) n += part.length;
        final String[] out = new String[n];
        int i = 0;
        for (final String[] part : parts) {
            for (final String s : part) out[i++] = s;
        }
        return out;
    }

    private static boolean contains(final String[] arr, final String value) {
        for (final String s : arr) {
            if (s.equals(value)) return true;
        }
        return false;
    }

    /**
     * Example: " list " trims to "list" and gives LIST. "List" gives NONE because the comparison
     * is case-sensitive, and null or blank input also gives NONE.
     */
    public static Kind kindOf(final String style) {
        final String s = style == null ? "" : style.trim();
        if (s.isEmpty()) return Kind.NONE;
        if (contains(GRID, s)) return Kind.GRID;
        if (contains(PAPER, s)) return Kind.PAPER;
        if (contains(LIST, s)) return Kind.LIST;
        return Kind.NONE;
    }

    public static boolean supported(final String style) {
        return kindOf(style) != Kind.NONE;
    }
}
