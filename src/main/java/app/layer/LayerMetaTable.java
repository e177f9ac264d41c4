package app.layer;

/**
 * Which screen group a layer session belongs to, and its index in that group. Group 2 is the
 * member line: product.P7, vip.V2, V3, V4, V5, V7, V8 in that order. Unknown sessions give -1.
 */
public final class LayerMetaTable {

    private static final String[][] GROUPS = {
            {},
            {},
            {"product.P7", "vip.V2", "vip.V3", "vip.V4", "vip.V5", "vip.V7", "vip.V8"},
    };

    private LayerMetaTable() { }

    /** The session's layer code: a leading "layer_page." and a "#..." suffix are dropped. */
    private static String codeOf(String sessionId) {
        if (sessionId == null) return "";
        String code = sessionId.trim();
        if (code.startsWith("layer_page.")) code = code.substring("layer_page.".length());
        int hash = code.indexOf('#');
        return hash < 0 ? code : code.substring(0, hash);
    }

    public static int getGroup(String sessionId) {
        String code = codeOf(sessionId);
        for (int g = 0; g < GROUPS.length; g++) {
            for (String c : GROUPS[g]) if (c.equals(code)) return g;
        }
        return -1;
    }

    public static int getIndex(String sessionId) {
        String code = codeOf(sessionId);
        for (String[] group : GROUPS) {
            for (int i = 0; i < group.length; i++) if (group[i].equals(code)) return i;
        }
        return -1;
    }
}
