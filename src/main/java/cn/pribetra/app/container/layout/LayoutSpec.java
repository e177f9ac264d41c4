/*
 * Holds one layout configuration from the server, where UNSET, UNSET_F or null marks a field that
 * was not sent. Presence checks report what arrived. The effective getters either return the raw
 * value or fill a gap from a density tier: card radius, shadow and button height use the spec's
 * own density, while the container and grid item getters take a fallback density from the caller.
 * The string map extra carries further keys such as line metrics; they are read as numbers with
 * NaN or UNSET marking absent or unparseable text. Instances are immutable once built.
 */
package cn.pribetra.app.container.layout;

import cn.pribetra.app.container.icon.IconStyle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 综合布局规格。
 * <p>
 * 各字段为服务器下发值；{@link #UNSET} / {@link #UNSET_F} / null 哨兵表示未下发，
 * 此时部分字段跟密度档默认，其余由调用方留用代码默认。
 */
public final class LayoutSpec {
    /** 整数字段未下发哨兵。 */
    public static final int UNSET = -1;
    /** 浮点字段未下发哨兵。 */
    public static final float UNSET_F = Float.NaN;

    /**
     * Every field is unset and both collections are empty, so isEmpty() is true and
     * hasDensity()/hasComponent() are false.
     */
    public static final LayoutSpec EMPTY = new LayoutSpec(
            // 密度档
            null, UNSET, null, UNSET, null, UNSET,
            // 组件
            Collections.<String>emptyList(), null, UNSET, UNSET, UNSET, UNSET, UNSET,
            // 容器块通用
            UNSET, UNSET, UNSET, UNSET, UNSET,
            // extra
            Collections.<String, String>emptyMap()
    );

    // ── 密度档 ──
    /** 密度档，null=未下发。 */
    public final LayoutDensity density;
    /** 卡片圆角，未下发为 UNSET。 */
    public final int cardRadiusDp;
    /** 阴影，null=未下发。 */
    public final CardShadow cardShadow;
    /** 卡片间距，未下发为 UNSET。 */
    public final int cardGapDp;
    /** 卡型，null=未下发。 */
    public final CardSurface cardSurface;
    /** 按钮高度，未下发为 UNSET。 */
    public final int buttonHeightDp;

    // ── 组件 ──
    /** 被拒绝的项（null 视作空列表）。 */
    public final List<String> rejected;
    /** 图标样式，null=未下发。 */
    public final IconStyle iconStyle;
    /** 图标砖尺寸 dp，未下发为 UNSET。 */
    public final int tileDp;
    /** 格子内边距 dp，未下发为 UNSET。 */
    public final int tilePaddingDp;
    /** 卡片内边距 dp，未下发为 UNSET。 */
    public final int cardPaddingDp;
    /** icon 与标题间距 dp，未下发为 UNSET。 */
    public final int labelGapDp;
    /** 条目卡高度 dp，未下发为 UNSET。 */
    public final int cardItemHDp;

    // ── 容器块通用 ──
    /** 容器块内边距 dp，未下发为 UNSET。 */
    public final int containerPaddingDp;
    /** grid 项最小高度 dp。 */
    public final int itemMinHDp;
    /** grid 项间距 dp。 */
    public final int itemGapDp;
    /** grid 项 inset 水平 dp。 */
    public final int itemPadHDp;
    /** grid 项 inset 垂直 dp。 */
    public final int itemPadVDp;

    // ── 通用扩展（line.* 行距/字距 及其他 key）──
    public final Map<String, String> extra;

    /**
     * Package-private. Only the rejected list and the extra map are normalized, with null becoming
     * an empty collection; every other value, UNSET included, is stored as given.
     */
    LayoutSpec(
            LayoutDensity density,
            int cardRadiusDp,
            CardShadow cardShadow,
            int cardGapDp,
            CardSurface cardSurface,
            int buttonHeightDp,
            List<String> rejected,
            IconStyle iconStyle,
            int tileDp,
            int tilePaddingDp,
            int cardPaddingDp,
            int labelGapDp,
            int cardItemHDp,
            int containerPaddingDp,
            int itemMinHDp,
            int itemGapDp,
            int itemPadHDp,
            int itemPadVDp,
            Map<String, String> extra
    ) {
        this.density = density;
        this.cardRadiusDp = cardRadiusDp;
        this.cardShadow = cardShadow;
        this.cardGapDp = cardGapDp;
        this.cardSurface = cardSurface;
        this.buttonHeightDp = buttonHeightDp;
        this.rejected = rejected == null ? Collections.<String>emptyList() : rejected;
        this.iconStyle = iconStyle;
        this.tileDp = tileDp;
        this.tilePaddingDp = tilePaddingDp;
        this.cardPaddingDp = cardPaddingDp;
        this.labelGapDp = labelGapDp;
        this.cardItemHDp = cardItemHDp;
        this.containerPaddingDp = containerPaddingDp;
        this.itemMinHDp = itemMinHDp;
        this.itemGapDp = itemGapDp;
        this.itemPadHDp = itemPadHDp;
        this.itemPadVDp = itemPadVDp;
        // Because extra is never null after this, hasExtra, extraNum and describe can read it
        // without checks.
        this.extra = extra == null ? Collections.<String, String>emptyMap() : extra;
    }

    /** 是否下发了密度档。 */
    public boolean hasDensity() {
        return density != null;
    }

    /** 是否下发了任一组件/容器字段或扩展字段。 */
    public boolean hasComponent() {
        // Density and the rejected list are not counted here, so a spec that sent only a density
        // tier reports no component fields.
        return cardRadiusDp != UNSET || cardShadow != null || cardGapDp != UNSET
                || cardSurface != null || buttonHeightDp != UNSET || iconStyle != null
                || tileDp != UNSET || tilePaddingDp != UNSET
                || cardPaddingDp != UNSET || labelGapDp != UNSET || cardItemHDp != UNSET
                || containerPaddingDp != UNSET || itemMinHDp != UNSET || itemGapDp != UNSET
                || itemPadHDp != UNSET || itemPadVDp != UNSET || hasExtra();
    }

    /** 是否有扩展字段。 */
    public boolean hasExtra() {
        return !extra.isEmpty();
    }

    /** 什么都没下发。 */
    public boolean isEmpty() {
        // The rejected list is not checked, so a spec carrying only rejected items still counts as
        // empty.
        return density == null && cardRadiusDp == UNSET && cardShadow == null
                && cardGapDp == UNSET && cardSurface == null && buttonHeightDp == UNSET
                && iconStyle == null && cardPaddingDp == UNSET && labelGapDp == UNSET
                && tileDp == UNSET && tilePaddingDp == UNSET
                && cardItemHDp == UNSET && containerPaddingDp == UNSET && itemMinHDp == UNSET
                && itemGapDp == UNSET && itemPadHDp == UNSET && itemPadVDp == UNSET
                && extra.isEmpty();
    }

    // ── 有效值解析：部分字段未下发时跟密度档默认 ──

    public int effectiveCardRadiusDp() {
        // A sent value wins; otherwise the density tier's default is used, and without a density
        // the result stays UNSET.
        if (cardRadiusDp != UNSET) {
            return cardRadiusDp;
        }
        return density == null ? UNSET : density.defaultCardRadiusDp();
    }

    public CardShadow effectiveCardShadow() {
        if (cardShadow != null) {
            return cardShadow;
        }
        return density == null ? null : density.defaultCardShadow();
    }

    public int effectiveCardGapDp() {
        // No density fallback: gap, surface, tile, paddings, label gap and item height return the
        // raw value, UNSET or null when not sent.
        return cardGapDp;
    }

    public int effectiveButtonHeightDp() {
        if (buttonHeightDp != UNSET) {
            return buttonHeightDp;
        }
        return density == null ? UNSET : density.defaultButtonHeightDp();
    }

    public CardSurface effectiveCardSurface() {
        return cardSurface;
    }

    public int effectiveTileDp() {
        return tileDp;
    }

    public int effectiveTilePaddingDp() {
        return tilePaddingDp;
    }

    public int effectiveCardPaddingDp() {
        return cardPaddingDp;
    }

    public int effectiveLabelGapDp() {
        return labelGapDp;
    }

    public int effectiveCardItemHDp() {
        return cardItemHDp;
    }

    public int effectiveContainerPaddingDp(LayoutDensity fallbackDensity) {
        // The density passed in is used, not this spec's own density field, so the caller decides
        // which tier fills the gap.
        if (containerPaddingDp != UNSET) {
            return containerPaddingDp;
        }
        return fallbackDensity == null ? UNSET : fallbackDensity.containerPaddingDp();
    }

    public int effectiveItemMinHeightDp(LayoutDensity fallbackDensity) {
        if (itemMinHDp != UNSET) {
            return itemMinHDp;
        }
        return fallbackDensity == null ? UNSET : fallbackDensity.itemMinHeightDp();
    }

    public int effectiveItemGapDp(LayoutDensity fallbackDensity) {
        if (itemGapDp != UNSET) {
            return itemGapDp;
        }
        return fallbackDensity == null ? UNSET : fallbackDensity.itemGapDp();
    }

    public int effectiveItemPaddingHDp(LayoutDensity fallbackDensity) {
        if (itemPadHDp != UNSET) {
            return itemPadHDp;
        }
        return fallbackDensity == null ? UNSET : fallbackDensity.itemPaddingHDp();
    }

    public int effectiveItemPaddingVDp(LayoutDensity fallbackDensity) {
        if (itemPadVDp != UNSET) {
            return itemPadVDp;
        }
        return fallbackDensity == null ? UNSET : fallbackDensity.itemPaddingVDp();
    }

    public int firstScreenItems(int maxAllowed) {
        // Without a density tier this is 0 whatever maxAllowed is; otherwise the tier decides.
        return density == null ? 0 : density.firstScreenItems(maxAllowed);
    }

    /**
     * 按角色（title/display/aux，其余按 body）取 extra 中的 line.height_* 行距覆盖。
     * NaN = 未下发或 role 为 null。
     */
    public float effectiveLineHeight(String role) {
        if (role == null) return Float.NaN;
        String key;
        // Example: "display" reads line.height_title, while an unknown role such as "caption"
        // falls to line.height_body.
        switch (role) {
            case "title":
            case "display": key = "line.height_title"; break;
            case "aux": key = "line.height_aux"; break;
            case "body":
            default: key = "line.height_body"; break;
        }
        // A missing key or unparseable text gives NaN, and the float cast keeps it NaN for callers
        // that test with isNaN.
        return (float) extraNum(key);
    }

    /** 是否下发了任一 line.* 行距/字距字段。 */
    public boolean hasLineMetrics() {
        // Only presence is checked, so a key whose text does not parse still counts as sent.
        return extra.containsKey("line.height_title") || extra.containsKey("line.height_aux")
                || extra.containsKey("line.height_body") || extra.containsKey("line.letter_spacing");
    }

    /** 字距覆盖；NaN = 未下发。 */
    public float effectiveLetterSpacing() {
        return (float) extraNum("line.letter_spacing");
    }

    // ── 扩展字段访问 ──

    public String extraStr(String key) {
        return extra.get(key);
    }

    public double extraNum(String key) {
        String raw = extra.get(key);
        if (raw == null) return Double.NaN;
        try {
            // Any text parseDouble accepts counts, including "NaN", which then reads the same as
            // an absent key.
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /** extra 数值取整；未下发或不可解析 = UNSET。 */
    public int extraInt(String key) {
        double v = extraNum(key);
        // Rounds half up: "12.5" gives 13 and "-2.5" gives -2. Absent or unparseable text gives
        // UNSET, so a sent "-1" cannot be told apart from one not sent.
        return Double.isNaN(v) ? UNSET : (int) Math.round(v);
    }

    // ── 观测 ──

    /** 一行摘要，供日志/自测。 */
    public String describe() {
        // Card fields are printed through the effective getters, but the container and grid fields
        // print raw values, because their fallbacks need a density the caller supplies.
        return "density=" + (density == null ? "unset" : density.code())
                + " r=" + effectiveCardRadiusDp()
                + " shadow=" + (effectiveCardShadow() == null ? "unset" : effectiveCardShadow().code)
                + " gap=" + effectiveCardGapDp()
                + " surface=" + (cardSurface == null ? "unset" : cardSurface.code)
                + " btnH=" + effectiveButtonHeightDp()
                + " icon=" + (iconStyle == null ? "unset" : iconStyle.style)
                + " pad=" + effectiveCardPaddingDp()
                + " labelGap=" + effectiveLabelGapDp()
                + " itemH=" + effectiveCardItemHDp()
                + " blkPad=" + containerPaddingDp
                + " gridMinH=" + itemMinHDp
                + " gridGap=" + itemGapDp
                + " gridPadH=" + itemPadHDp
                + " gridPadV=" + itemPadVDp
                + " extra=" + extra.size()
                + " rejected=" + rejected.size();
    }

}
