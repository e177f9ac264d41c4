/*
 * Both methods read the skin's brand color for day or night from ThemeColors. applyToView recolors
 * only an ImageView whose tint is exactly the built-in colorPrimary, leaving untinted views, other
 * tints and views already in the brand color untouched. applyBrandTint tints a drawable outright
 * whenever the skin has a brand color.
 */
package cn.pribetra.app.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ThemeManager;

/**
 * 品牌色着色：图片着色为内置品牌色（colorPrimary）的 ImageView 与远程图标，改用皮肤的品牌色。
 */
public final class ThemeTint {

    private ThemeTint() {
    }

    /** 皮肤品牌色；皮肤没有配置时为 null */
    private static Integer brandColor(boolean night) {
        return ThemeColors.resolveColor(R.color.colorPrimary, night);
    }

    /** 单个 View：图片着色为内置品牌色时换成皮肤品牌色，换了返回 true */
    public static boolean applyToView(View view, boolean night, int generation) {
        if (!(view instanceof ImageView)) return false;
        ImageView iv = (ImageView) view;
        ColorStateList tint = iv.getImageTintList();
        if (tint == null) return false;
        Integer brand = brandColor(night);
        int builtIn = view.getResources().getColor(R.color.colorPrimary);
        int current = tint.getDefaultColor();
        // Returns false, meaning no change, when the skin has no brand color, when the tint
        // already equals it, or when the tint is some color other than the built-in one.
        if (brand == null || current == brand || current != builtIn) return false;
        // Replaces the whole tint list with a single color, so any state-specific tint colors are
        // dropped.
        iv.setImageTintList(ColorStateList.valueOf(brand));
        return true;
    }

    /** 远程图标：按当前日夜模式着皮肤品牌色（没有皮肤品牌色时不动） */
    public static void applyBrandTint(Drawable drawable, View view) {
        if (drawable == null || view == null) return;
        Integer brand = brandColor(ThemeManager.isNight(view.getContext()));
        // Without a skin brand color the drawable keeps whatever tint it had.
        if (brand != null) drawable.setTint(brand);
    }
}
