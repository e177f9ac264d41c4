package cn.pribetra.app.container.layout;

/**
 * 卡片阴影档位：{@code none / soft / strong}，每档对应一个 elevation（dp）。
 */
public enum CardShadow {

    /**
     * Each elevationDp must stay equal to its TIER_* constant below, because isCardTier reads
     * TIER_CARD and not SOFT.elevationDp.
     */
    NONE("none", 0),
    SOFT("soft", 2),
    STRONG("strong", 6);

    /** {@code none} 档对应阴影 elevation = 0（扁平）。 */
    public static final int TIER_FLAT = 0;
    /** {@code soft} 档对应的阴影 elevation。 */
    public static final int TIER_CARD = 2;
    /** {@code strong} 档对应的阴影 elevation。 */
    public static final int TIER_OVERLAY = 6;

    /** 「是否落在 soft 档」的判定容差（dp）。 */
    static final int TOLERANCE_DP = 1;

    public final String code;
    /** 该档对应的 elevation（dp）。 */
    public final int elevationDp;

    CardShadow(String code, int elevationDp) {
        this.code = code;
        this.elevationDp = elevationDp;
    }

    /** 所有取值 code。 */
    public static String[] codes() {
        CardShadow[] all = values();
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) out[i] = all[i].code;
        return out;
    }

    /** 按 code 解析（忽略大小写与首尾空白），未知返回 null。 */
    public static CardShadow of(String code) {
        if (code == null) return null;
        String t = code.trim();
        if (t.isEmpty()) return null;
        for (CardShadow c : values()) {
            // Codes are distinct, so at most one constant matches; blank or unknown input gives
            // null, never a default.
            if (c.code.equalsIgnoreCase(t)) return c;
        }
        return null;
    }

    /** 是否落在「卡片层级」档（soft，{@link #TIER_CARD} ± {@link #TOLERANCE_DP}）。 */
    public static boolean isCardTier(int elevationDp) {
        // With tolerance 1, elevations 1, 2 and 3 count as the soft tier; 0 and 4 do not.
        return Math.abs(elevationDp - TIER_CARD) <= TOLERANCE_DP;
    }
}
