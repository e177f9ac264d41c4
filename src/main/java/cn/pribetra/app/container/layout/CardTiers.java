/*
 * Holds the standard corner radius tiers and snaps a measured width to the nearest one: targetFor
 * picks the closest tier in ALL, then derived scales the caller's base radius by that tier's ratio
 * to 16.
 */
package cn.pribetra.app.container.layout;

/**
 * 标准化圆角档（16 / 12 / 10 dp）。
 */
public final class CardTiers {

    /** 基准档：16dp。 */
    public static final int BASE = 16;
    /** 卡片档：16dp。 */
    public static final int CARD = 16;
    /** 中档：12dp。 */
    public static final int BLOCK = 12;
    /** 小档：10dp。 */
    public static final int ICON_BASE = 10;
    /** 「是否吸附到该档」的判定容差（dp）。 */
    static final int TOLERANCE_DP = 2;

    /**
     * BASE is left out because it equals CARD; the order decides ties, since only a strictly
     * smaller difference replaces the current best.
     */
    private static final int[] ALL = {CARD, BLOCK, ICON_BASE};

    private CardTiers() {}

    /** 全部圆角档（副本）。 */
    public static int[] all() {
        return ALL.clone();
    }

    /** 按档位相对基准档（16）的比例缩放 {@code base}；基准档直接返回 {@code base}。 */
    public static int derived(int tier, int base) {
        if (tier == CARD) return base;
        // Example: derived(12, 20) = round(20 × 12/16) = 15, and derived(10, 16) = 10.
        return Math.round(base * (tier / (float) CARD));
    }

    /**
     * 找出与 {@code widthDp} 最接近的档；差距不超过 {@link #TOLERANCE_DP} 时返回该档的派生圆角，
     * 否则（或任一参数 ≤ 0）返回 {@code -1}。
     */
    public static int targetFor(int widthDp, int base) {
        if (widthDp <= 0 || base <= 0) return -1;
        int bestTier = -1;
        int bestDiff = Integer.MAX_VALUE;
        for (int t : ALL) {
            int diff = Math.abs(widthDp - t);
            // Example: widthDp 14 is 2 away from both 16 and 12, so 16 stays chosen and the base
            // comes back unchanged.
            if (diff < bestDiff) {
                bestDiff = diff;
                bestTier = t;
            }
        }
        // Example: widthDp 13 with base 20 picks 12 (diff 1) and returns 15; widthDp 20 is 4 from
        // 16 and returns -1.
        if (bestTier == -1 || bestDiff > TOLERANCE_DP) return -1;
        return derived(bestTier, base);
    }
}
