/*
 * Builds and splits entity keys of the form system.coordinate#id. SYSTEM_CODES and TOTAL_LAYERS
 * are taken from the catalog once, when this class initializes, so later catalog refreshes do not
 * reach them.
 */
package app.layer;

import java.util.Locale;

/**
 * 实体键工具：实体键形如 {@code 体系码.层坐标#id}。
 */
public final class AxisKeys {

    /** 类加载时的体系代码清单。 */
    public static final String[] SYSTEM_CODES = AxisCatalog.getSystemCodes();

    /** 类加载时的总层数。 */
    public static final int TOTAL_LAYERS = AxisCatalog.getTotalLayers();

    /**
     * 从实体键取出层坐标：去掉第一个 '.' 及之前的体系段和 '#' 起的部分；
     * 没有 '.' 或 '.' 在末尾时返回空串。
     */
    public static String layerOf(String key) {
        if (key == null) return "";
        int dot = key.indexOf('.');
        if (dot < 0 || dot + 1 >= key.length()) return "";
        String tail = key.substring(dot + 1);
        int h = tail.indexOf('#');
        // Example: "physical.m-2#7" → tail "m-2#7" → "m-2"; "physical." returns "" because the dot
        // is the last character.
        return h >= 0 ? tail.substring(0, h) : tail;
    }

    /** 拼体系码（转小写）与层坐标为实体键，如 {@code physical.m-2}；任一为空返回 "unknown"。 */
    public static String makeKey(String sysCode, String localPart) {
        if (sysCode == null || localPart == null) return "unknown";
        // Only the system code is lower-cased; the coordinate keeps its case.
        String c = sysCode.trim().toLowerCase(Locale.ROOT);
        String coord = localPart.trim();
        if (c.isEmpty() || coord.isEmpty()) return "unknown";
        return c + '.' + coord;
    }

    /** 取体系前缀（见 {@link AxisCatalog#getPrefix}）。 */
    public static String getPrefix(String sysCode) {
        return AxisCatalog.getPrefix(sysCode);
    }

    /**
     * 取实体键的体系码（第一个 '.' 之前的部分）；没有则返回 "unknown"。
     */
    public static String systemOf(String key) {
        if (key == null) return "unknown";
        int dot = key.indexOf('.');
        // A leading dot at position 0 also counts as having no system: ".x" gives "unknown".
        return dot > 0 ? key.substring(0, dot) : "unknown";
    }
}
