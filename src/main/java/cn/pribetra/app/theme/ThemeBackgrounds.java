/*
 * Builds a rounded-rectangle background whose stroke uses the brand color and whose fill uses the
 * background color. The colors are resolved again on every draw for ThemeManager's current night
 * mode, so the drawable follows theme changes without being recreated. ThemeColors values win when
 * present, and resource colors serve as the fallback. The last applied colors are cached so
 * setStroke and setColor run only when a color changes.
 */
package cn.pribetra.app.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ThemeManager;

public final class ThemeBackgrounds {

    private static final class ThemedGradientDrawable extends GradientDrawable {
        private final Context context;
        private final int strokeWidth;
        /**
         * Sentinel values so the first draw normally applies both colors.
         */
        private int lastStrokeColor = Integer.MIN_VALUE;
        private int lastFillColor = Integer.MIN_VALUE;

        ThemedGradientDrawable(Context context) {
            this.context = context;
            setShape(GradientDrawable.RECTANGLE);
            if (context != null) {
                float radius = context.getResources().getDimension(R.dimen.radius_m);
                setCornerRadius(radius);
                // Stroke is about one density-independent pixel but never under 1px; density 2.75
                // gives 3px.
                strokeWidth = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
            } else {
                strokeWidth = 1;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (context != null) {
                boolean night = ThemeManager.isNight(context);
                Integer brand = ThemeColors.resolveColor(R.color.color_brand, night);
                Integer bg = ThemeColors.resolveColor(R.color.color_bg, night);
                int brandClr = brand != null ? brand : context.getResources().getColor(R.color.color_brand);
                int bgClr = bg != null ? bg : context.getResources().getColor(R.color.color_bg);
                if (brandClr != lastStrokeColor) {
                    setStroke(strokeWidth, brandClr);
                    lastStrokeColor = brandClr;
                }
                if (bgClr != lastFillColor) {
                    setColor(bgClr);
                    lastFillColor = bgClr;
                }
            }
            super.draw(canvas);
        }
    }

    public static GradientDrawable createThemedBackground(Context ctx) {
        // The application context is stored, and a null ctx yields a plain rectangle with no
        // radius, stroke or fill updates.
        Context app = ctx != null ? ctx.getApplicationContext() : null;
        return new ThemedGradientDrawable(app);
    }
}
