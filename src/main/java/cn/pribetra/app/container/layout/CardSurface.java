/*
 * Maps the two card surface styles to lowercase codes; codes() lists them in declaration order,
 * and of() trims the input, matches case-insensitively and returns null for null, blank or unknown
 * codes, e.g. " GLASS " resolves to GLASS.
 */
package cn.pribetra.app.container.layout;

/**
 * 卡片表面风格：{@code asset} 或 {@code glass}。
 */
public enum CardSurface {

    /** 资源驱动的表面。 */
    ASSET("asset"),
    /** 玻璃表面。 */
    GLASS("glass");

    public final String code;

    CardSurface(String code) {
        this.code = code;
    }

    /** 所有取值 code。 */
    public static String[] codes() {
        CardSurface[] all = values();
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) out[i] = all[i].code;
        return out;
    }

    /** 按 code 解析（忽略大小写与首尾空白），未知返回 null。 */
    public static CardSurface of(String code) {
        if (code == null) return null;
        String t = code.trim();
        if (t.isEmpty()) return null;
        for (CardSurface s : values()) {
            if (s.code.equalsIgnoreCase(t)) return s;
        }
        return null;
    }
}
