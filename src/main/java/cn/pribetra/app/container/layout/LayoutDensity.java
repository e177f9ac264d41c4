/*
 * Defines the item layout contract and its registry: each subclass returns fixed dp values and a
 * layout resource, and the static part holds one instance of each so code lookups return shared
 * objects. of() trims and matches case-insensitively, and firstScreenItems combines a subclass's
 * minimum height and gap.
 */
package cn.pribetra.app.container.layout;

public abstract class LayoutDensity {

    public static final String CODE_CARD_HERO = "card_hero";

    public static final String CODE_FULL_WIDTH_ROW = "full_width_row";

    private static final LayoutDensity CARD_HERO = new CardHeroDensity();
    private static final LayoutDensity FULL_WIDTH_ROW = new FullWidthRowDensity();
    /**
     * This order sets the order of all() and codes(), with card_hero first.
     */
    private static final LayoutDensity[] ALL = {CARD_HERO, FULL_WIDTH_ROW};

    public static LayoutDensity[] all() {
        // Returns a copy so callers cannot reorder or replace registry entries.
        return ALL.clone();
    }

    public static String[] codes() {
        String[] codes = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            codes[i] = ALL[i].code();
        }
        return codes;
    }

    /**
     * Returns null for null, blank or unknown codes; " Card_Hero " resolves to the card_hero
     * instance.
     */
    public static LayoutDensity of(String code) {
        if (code == null) {
            return null;
        }
        String t = code.trim();
        if (t.isEmpty()) {
            return null;
        }
        for (LayoutDensity d : ALL) {
            if (d.code().equalsIgnoreCase(t)) {
                return d;
            }
        }
        return null;
    }

    public abstract String code();

    public abstract int itemMinHeightDp();

    public abstract int itemGapDp();

    public abstract int itemPaddingHDp();

    public abstract int itemPaddingVDp();

    public abstract int containerPaddingDp();

    public abstract int defaultCardRadiusDp();

    public abstract CardShadow defaultCardShadow();

    public abstract int defaultButtonHeightDp();

    public abstract int layoutRes();

    /**
     * 首屏可见条数估算：{@code (availHeightDp + gap) / (minHeight + gap)}，使用本布局的
     * {@link #itemMinHeightDp} / {@link #itemGapDp}；可用高度或最小高度 ≤ 0 时返回 0。
     */
    public int firstScreenItems(int availHeightDp) {
        int minHeightDp = itemMinHeightDp();
        int gapDp = itemGapDp();
        if (availHeightDp <= 0 || minHeightDp <= 0) {
            return 0;
        }
        // n items need n × min + (n − 1) × gap, hence the extra gap; card_hero at 600dp gives
        // 612/180 = 3, and full_width_row gives 602/50 = 12.
        return (availHeightDp + gapDp) / (minHeightDp + gapDp);
    }
}
