/*
 * Supplies the full_width_row dimensions: 48dp rows with 2dp gaps, no vertical item padding, an
 * 8dp radius and no shadow, plus its layout resource; LayoutDensity creates and holds the instance
 * that of("full_width_row") returns.
 */
package cn.pribetra.app.container.layout;

import cn.pribetra.app.R;

public final class FullWidthRowDensity extends LayoutDensity {
    /**
     * Package-private, so outside code uses the instance held by LayoutDensity.
     */
    FullWidthRowDensity() {
    }

    @Override
    public String code() {
        return CODE_FULL_WIDTH_ROW;
    }

    @Override
    public int itemMinHeightDp() {
        return 48;
    }

    @Override
    public int itemGapDp() {
        return 2;
    }

    @Override
    public int itemPaddingHDp() {
        return 12;
    }

    @Override
    public int itemPaddingVDp() {
        return 0;
    }

    @Override
    public int containerPaddingDp() {
        return 12;
    }

    @Override
    public int defaultCardRadiusDp() {
        return 8;
    }

    @Override
    public CardShadow defaultCardShadow() {
        return CardShadow.NONE;
    }

    @Override
    public int defaultButtonHeightDp() {
        return 40;
    }

    @Override
    public int layoutRes() {
        return R.layout.ops_layout_full_width_row;
    }
}
