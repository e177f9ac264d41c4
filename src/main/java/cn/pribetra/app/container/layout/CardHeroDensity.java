/*
 * Supplies the fixed card_hero dimensions (168dp minimum item height, 12dp gaps, 16dp radius, soft
 * shadow) and its layout resource through the LayoutDensity getters; LayoutDensity creates and
 * holds the instance that of("card_hero") returns.
 */
package cn.pribetra.app.container.layout;

import cn.pribetra.app.R;

public final class CardHeroDensity extends LayoutDensity {
    /**
     * Package-private, so code outside this package reaches the instance only through
     * LayoutDensity.all() or of().
     */
    CardHeroDensity() {
    }

    @Override
    public String code() {
        return CODE_CARD_HERO;
    }

    @Override
    public int itemMinHeightDp() {
        return 168;
    }

    @Override
    public int itemGapDp() {
        return 12;
    }

    @Override
    public int itemPaddingHDp() {
        return 16;
    }

    @Override
    public int itemPaddingVDp() {
        return 14;
    }

    @Override
    public int containerPaddingDp() {
        return 16;
    }

    @Override
    public int defaultCardRadiusDp() {
        return 16;
    }

    @Override
    public CardShadow defaultCardShadow() {
        return CardShadow.SOFT;
    }

    @Override
    public int defaultButtonHeightDp() {
        return 44;
    }

    @Override
    public int layoutRes() {
        return R.layout.ops_layout_card_hero;
    }
}
